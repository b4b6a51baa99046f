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
import java.util.ArrayList;
import java.util.List;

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
        // Own sections count as the user's only when the data file had them before completing.
        List<String> owned = new ArrayList<>();
        for (String section : ownSections) {
            if (yaml.contains(section)) owned.add(section + ".");
        }
        boolean added = false;
        for (String key : bundled.getKeys(true)) {
            // Sections come along with their keys; only values are copied.
            if (bundled.isConfigurationSection(key) || yaml.contains(key) || owned.stream().anyMatch(key::startsWith)) continue;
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

    /** Die gelesene Datei. */
    public YamlConfiguration yaml() {
        return yaml;
    }

    /** Der Pfad der Datei innerhalb des Datenordners. */
    public String realPath() {
        return file;
    }
}
