// Stand-in for Bukkit's FileConfiguration: every section and value by its dotted path, in file order.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileConfiguration {

    private final Map<String, Object> values = new LinkedHashMap<>();

    protected FileConfiguration(Map<?, ?> root) {
        add("", root);
    }

    private void add(String prefix, Map<?, ?> section) {
        for (Map.Entry<?, ?> entry : section.entrySet()) {
            String path = prefix + entry.getKey();
            values.put(path, entry.getValue());
            if (entry.getValue() instanceof Map<?, ?> child) add(path + ".", child);
        }
    }

    // Deep keys only: TreeMiner asks for no others.
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    public boolean isConfigurationSection(String path) { return values.get(path) instanceof Map; }

    /**
     * A null-valued key counts here; Bukkit drops null values, so contains gives false.
     */
    public boolean contains(String path) { return values.containsKey(path); }

    public Object get(String path) { return values.get(path); }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : String.valueOf(value);
    }

    /**
     * Stringifies every element; Bukkit keeps only strings and primitive wrappers.
     */
    public List<String> getStringList(String path) {
        return values.get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
