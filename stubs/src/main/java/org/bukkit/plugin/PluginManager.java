// Stand-in for Bukkit's PluginManager: plugins by name, and @EventHandler methods called with their events.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Map<String, Object> plugins = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

    public Object getPlugin(String name) {
        return plugins.get(name);
    }

    public void register(String name, Object plugin) {
        plugins.put(name, plugin);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Scans public methods only; Bukkit also registers the listener class's own non-public
        // @EventHandler methods.
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(listener, method));
    }

    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Map.Entry<Listener, Method> handler : handlers)
            if (handler.getValue().getParameterTypes()[0].isInstance(event))
                handler.getValue().invoke(handler.getKey(), event);
    }
}
