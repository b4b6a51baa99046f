/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in only: builds plug-ins from jars or from plugin.yml files on the class path. */
public final class PluginLoader {
    private final Server server;
    private final File pluginsFolder;
    private final java.util.function.Function<String, Logger> loggers;

    public PluginLoader(Server server, File pluginsFolder, java.util.function.Function<String, Logger> loggers) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
        this.loggers = loggers;
    }

    /** Every jar in the plugins folder, each in a class loader of its own. */
    public List<JavaPlugin> loadJars() throws IOException, ReflectiveOperationException {
        List<JavaPlugin> plugins = new ArrayList<>();
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return plugins;
        java.util.Arrays.sort(jars);
        for (File jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IOException(jar.getName() + " holds no plugin.yml");
            try (InputStream in = yml.openStream()) {
                plugins.add(create(new PluginDescriptionFile(in), loader));
            }
        }
        return plugins;
    }

    /** Every plugin.yml that the class loader sees (tests load the plug-in this way). */
    public List<JavaPlugin> loadClassPath(ClassLoader loader) throws IOException, ReflectiveOperationException {
        List<JavaPlugin> plugins = new ArrayList<>();
        Enumeration<URL> found = loader.getResources("plugin.yml");
        while (found.hasMoreElements()) {
            try (InputStream in = found.nextElement().openStream()) {
                plugins.add(create(new PluginDescriptionFile(in), loader));
            }
        }
        return plugins;
    }

    /** A plug-in that the server brings along itself. */
    public JavaPlugin builtIn(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(server, description, new File(pluginsFolder, description.getName()), null,
                loggers.apply(description.getName()));
        return plugin;
    }

    /** Turns the plug-in on (onEnable) or off (onDisable). */
    public void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }

    private JavaPlugin create(PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> main = Class.forName(description.getMain(), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()), loader,
                loggers.apply(description.getName()));
        return plugin;
    }
}
