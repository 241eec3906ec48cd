// Stand-in for Bukkit's YamlConfiguration: YAML read by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Map<?, ?> root) {
        super(root);
    }

    /**
     * Bad YAML throws; Bukkit instead logs, returning empty.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        Map<?, ?> root = new Yaml().load(reader);
        return new YamlConfiguration(root == null ? Map.of() : root);
    }
}
