// Stand-in for Bukkit's JavaPlugin: what the Server hands a plugin it loads, and its config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

    private Server server;
    private String name;
    private File dataFolder;
    private URLClassLoader loader;
    private FileConfiguration config;

    public void init(Server server, String name, File dataFolder, URLClassLoader loader) {
        this.server     = server;
        this.name       = name;
        this.dataFolder = dataFolder;
        this.loader     = loader;
    }

    public void onEnable() {}

    public void onDisable() {}

    public Server getServer() { return server; }

    public Logger getLogger() { return Logger.getLogger(name); }

    public File getDataFolder() { return dataFolder; }

    public Command getCommand(String name) { return server.getCommand(name); }

    // Only from the plugin's own jar or folder.
    public InputStream getResource(String filename) {
        URL url = loader.findResource(filename);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getResource("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A missing file throws here, with no defaults; Bukkit yields an empty config defaulted from
     * the jar's config.yml.
     */
    public void reloadConfig() {
        try (Reader reader = Files.newBufferedReader(new File(dataFolder, "config.yml").toPath())) {
            config = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Null until reloadConfig runs here; Bukkit's getConfig loads the file itself on first call.
     */
    public FileConfiguration getConfig() { return config; }
}
