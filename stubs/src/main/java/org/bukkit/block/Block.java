// Stand-in for Bukkit's Block: a position in a World, equal to any other Block at the same place.
package org.bukkit.block;

import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public record Block(World world, int x, int y, int z) {

    public Material getType() {
        return world.blocks.getOrDefault(this, Material.AIR);
    }

    public void setType(Material type) {
        world.blocks.put(this, type);
    }

    // The stand-in's block data is the block's material.
    public Material getBlockData() {
        return getType();
    }

    public Block getRelative(int x, int y, int z) {
        return world.getBlockAt(this.x + x, this.y + y, this.z + z);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Collection<ItemStack> getDrops(ItemStack tool) {
        // The tool is ignored; Bukkit's drops depend on it.
        return getType() == Material.AIR ? List.of() : List.of(new ItemStack(getType()));
    }
}
