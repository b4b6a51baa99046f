/*
 * One YAML file in the plugin's data folder, backed by the file of the same name bundled in the
 * jar. load copies the bundled file when the data file is missing and reads it; with complete it
 * adds every key the bundled file has and the data file lacks, except below the own sections,
 * which belong to the user once present, and saves the file only when it added something.
 */
package net.beltaza.gift.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Eine Konfigurationsdatei im Datenordner des Plugins, mit der mitgelieferten Datei als Vorlage.
 */
public final class ConfigFile {

    private final Plugin plugin;
    private final String file;
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String file) {
        this.plugin = plugin;
        this.file = file;
    }

    /**
     * Liest die Datei (und legt sie aus der Vorlage an, wenn sie fehlt). Mit {@code complete}
     * werden fehlende Schluessel aus der Vorlage ergaenzt, ausser unterhalb von {@code ownSections}.
     */
    public ConfigFile load(boolean complete, String... ownSections) {
        File target = new File(plugin.getDataFolder(), file);
        if (!target.exists()) copyBundled(target);
        yaml = YamlConfiguration.loadConfiguration(target);
        if (complete) complete(target, ownSections);
        return this;
    }

    private void copyBundled(File target) {
        try (InputStream in = plugin.getResource(file)) {
            if (in == null) return;
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not create " + realPath() + ": " + e);
        }
    }

    private void complete(File target, String... ownSections) {
        YamlConfiguration bundled;
        try (InputStream in = plugin.getResource(file)) {
            if (in == null) return;
            bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        boolean added = false;
        for (String key : bundled.getKeys(true)) {
            // Sections come along with their keys; only values are copied.
            if (bundled.isConfigurationSection(key) || yaml.contains(key) || ownedByUser(key, ownSections)) continue;
            yaml.set(key, bundled.get(key));
            added = true;
        }
        if (!added) return;
        try {
            yaml.save(target);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save " + realPath() + ": " + e);
        }
    }

    /** Below an own section that the data file already has, nothing is added. */
    private boolean ownedByUser(String key, String... ownSections) {
        for (String section : ownSections) {
            if (key.startsWith(section + ".") && yaml.contains(section)) return true;
        }
        return false;
    }

    /** Die gelesene Datei. */
    public YamlConfiguration yaml() {
        return yaml;
    }

    /** Der Pfad der Datei innerhalb des Datenordners. */
    public String realPath() {
        return file;
    }
}
