// Stand-in for the Minecraft server that hosts Bukkit plugins: it loads a plugin by its plugin.yml,
// holds one world, its players and the console, plays joins, block breaks and commands to the plugins,
// and runs scheduled tasks as the caller advances its ticks.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    public final World world = new World();
    public final CommandSender console = new CommandSender(true);
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Player> onlinePlayers = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private record Task(long tick, Runnable runnable) {}

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    // Loads and enables the plugin in a jar file or a classes folder; its data folder is <plugins folder>/<name>/.
    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), loader);
        for (Object command : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet())
            commands.put((String) command, new Command());
        pluginManager.register(name, plugin);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public List<Player> getOnlinePlayers() { return onlinePlayers; }

    public Command getCommand(String name) { return commands.get(name); }

    public void join(Player player) throws Exception {
        onlinePlayers.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        // An unknown command throws here; Bukkit's dispatchCommand returns false.
        return commands.get(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // As a server does: unless a plugin cancels the break, the block drops its items and becomes AIR.
    public void breakBlock(Player player, Block block) throws Exception {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        // The tool takes no damage here, unlike a real break with an axe.
        for (ItemStack drop : block.getDrops(player.getInventory().getItemInMainHand()))
            world.dropItemNaturally(block.getLocation(), drop);
        block.setType(Material.AIR);
    }

    public void schedule(Runnable runnable, long delay) {
        tasks.add(new Task(currentTick + delay, runnable));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            List<Task> due = tasks.stream().filter(task -> task.tick() <= currentTick).toList();
            tasks.removeAll(due);
            due.forEach(task -> task.runnable().run());
        }
    }
}
