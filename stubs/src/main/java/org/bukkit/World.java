// Stand-in for a Minecraft world: the blocks that were set (AIR elsewhere) and the items dropped in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {

    public final Map<Block, Material> blocks = new HashMap<>();
    public final List<ItemStack> drops = new ArrayList<>();

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        // Ignores the location and spawns no item, unlike Bukkit.
        drops.add(item);
    }
}
