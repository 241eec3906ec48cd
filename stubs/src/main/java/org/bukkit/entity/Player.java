// Stand-in for Bukkit's Player: made by the caller with a name, a UUID and permissions.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender {

    public final List<Location> blockChanges = new ArrayList<>();
    private final World world;
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean sneaking;

    public Player(World world, String name, UUID uniqueId, String... permissions) {
        super(false, permissions);
        this.world    = world;
        this.name     = name;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return uniqueId; }

    public World getWorld() { return world; }

    public PlayerInventory getInventory() { return inventory; }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    /**
     * Records only the location and ignores the data; Bukkit's Player shows the client that block
     * without changing the world.
     */
    public void sendBlockChange(Location location, Material data) {
        blockChanges.add(location);
    }
}
