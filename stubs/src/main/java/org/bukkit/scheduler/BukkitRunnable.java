// Stand-in for Bukkit's BukkitRunnable: a task for the server's ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    /**
     * Unlike Bukkit, this never throws when already scheduled.
     */
    public void runTask(JavaPlugin plugin) {
        plugin.getServer().schedule(this, 1);
    }

    public void runTaskLater(JavaPlugin plugin, long delay) {
        plugin.getServer().schedule(this, delay);
    }
}
