// Stand-in for Bukkit's Location: a block position in a world.
package org.bukkit;

/**
 * Integer coordinates, no yaw or pitch, unlike Bukkit.
 */
public record Location(World world, int x, int y, int z) {
}
