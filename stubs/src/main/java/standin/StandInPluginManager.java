/* Stand-in Bukkit server (stubs/, not the real Minecraft server): does the host's part for SKGift, plainly. */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginLoader;

/** The loaded plug-ins by name, in load order; events go through HandlerList. */
final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new java.util.LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    PluginLoader loader;

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(JavaPlugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
        permissionDefaults.putAll(plugin.getDescription().getPermissionDefaults());
    }

    /** true, false, op or not op, as plugin.yml declares; an undeclared permission is op-only. */
    boolean permissionDefault(String node, boolean op) {
        // Only these spellings are read, whereas Bukkit drops all but letters and '!' and also
        // accepts isop, operator, admin and negated forms such as notadmin, which this stub treats
        // as op-only.
        String value = permissionDefaults.getOrDefault(node, "op").toLowerCase().replace('_', ' ');
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    java.util.Collection<JavaPlugin> all() {
        return plugins.values();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here rather than IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        HandlerList.register(listener, plugin);
    }

    @Override
    public void callEvent(Event event) {
        HandlerList.call(event);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            loader.setEnabled((JavaPlugin) plugin, true);
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            loader.setEnabled((JavaPlugin) plugin, false);
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }
}
