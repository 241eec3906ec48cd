// Stand-in for Bukkit's PlayerInventory: the main hand only; an empty hand holds AIR.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {

    private ItemStack itemInMainHand = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() {
        return itemInMainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        itemInMainHand = item == null ? new ItemStack(Material.AIR) : item;
    }
}
