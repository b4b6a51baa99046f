/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base of a plug-in's main class; the server's loader sets it up before onEnable. */
public abstract class JavaPlugin implements Plugin {
    private static final Map<ClassLoader, JavaPlugin> BY_LOADER = new ConcurrentHashMap<>();

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    final void init(Server server, PluginDescriptionFile description, File dataFolder,
                    ClassLoader classLoader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
        // A plug-in set up without a class loader, as builtIn does, is never registered, so
        // getProvidingPlugin cannot find it.
        if (classLoader != null) BY_LOADER.put(classLoader, this);
        description.getCommands().forEach((name, values) -> {
            PluginCommand command = new PluginCommand(name, this);
            if (values.get("usage") != null) command.setUsage(String.valueOf(values.get("usage")));
            Object aliases = values.get("aliases");
            if (aliases instanceof List<?> list) command.setAliases(list.stream().map(String::valueOf).toList());
            else if (aliases != null) command.setAliases(List.of(String.valueOf(aliases)));
            commands.put(name.toLowerCase(), command);
        });
    }

    /** The plug-in whose class loader loaded the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        JavaPlugin plugin = BY_LOADER.get(clazz.getClassLoader());
        // Every miss throws IllegalArgumentException; Bukkit throws IllegalStateException instead
        // when the plug-in loader's plug-in is still being built.
        if (plugin == null) throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
        return plugin;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** The command of that name or alias that plugin.yml declares, or null. */
    public PluginCommand getCommand(String name) {
        // Only the bare name or an alias matches; Bukkit also accepts the plug-in-prefixed form,
        // name:command.
        PluginCommand command = commands.get(name.toLowerCase());
        if (command != null) return command;
        for (PluginCommand each : commands.values()) {
            if (each.getAliases().stream().anyMatch(name::equalsIgnoreCase)) return each;
        }
        return null;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Called by the server around onEnable and onDisable. */
    protected final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = (classLoader == null ? getClass().getClassLoader() : classLoader).getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException missing) {
            return null;
        }
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
