// Stand-in for Bukkit's CommandSender: the console (an op, holding every permission) or a player.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CommandSender {

    public final List<String> messages = new ArrayList<>();
    private final boolean op;
    private final Set<String> permissions;

    public CommandSender(boolean op, String... permissions) {
        this.op          = op;
        this.permissions = Set.of(permissions);
    }

    public boolean hasPermission(String name) {
        return op || permissions.contains(name);
    }

    public void sendMessage(String message) {
        messages.add(message);
    }
}
