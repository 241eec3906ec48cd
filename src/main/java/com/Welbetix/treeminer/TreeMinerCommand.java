/*
 * Serves the treeminer command: reload, for senders holding treeminer.reload, rereads the plugin
 * config; otherwise a player holding treeminer.use has their UUID flipped in the set from
 * getEnabledPlayers and is told the new state.
 */
package com.Welbetix.treeminer;

import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TreeMinerCommand implements CommandExecutor {

    private final TreeMiner plugin;

    public TreeMinerCommand(TreeMiner plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Reload is tested before the Player check so the console can use it; any other first
        // argument falls through to the toggle.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("treeminer.reload")) {
                sender.sendMessage(plugin.getMessage("no-permission"));
                return true;
            }
            plugin.loadConfig();
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aTreeMiner config reloaded."));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessage("player-only"));
            return true;
        }
        if (!player.hasPermission("treeminer.use")) {
            player.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }

        Set<UUID> enabled = plugin.getEnabledPlayers();
        // remove is true only when the UUID was there, so one call both tests and clears it.
        if (enabled.remove(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("disabled"));
        } else {
            enabled.add(player.getUniqueId());
            player.sendMessage(plugin.getMessage("enabled"));
        }
        return true;
    }
}
