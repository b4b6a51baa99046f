/*
 * The yaml storage: one YAML file per namespace in the plugin's data folder, kept in memory and
 * written on flush and close. Every method is synchronized, so the plugin's writer thread and the
 * main thread can share it.
 */
package net.beltaza.gift.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Eine YAML-Datei je Namensraum.
 */
final class YamlStorage implements Storage {

    private final File folder;
    private final Map<String, YamlConfiguration> files = new LinkedHashMap<>();
    private final Set<String> dirty = new HashSet<>();

    YamlStorage(File folder) {
        this.folder = folder;
    }

    private File file(String namespace) {
        return new File(folder, namespace + ".yml");
    }

    private YamlConfiguration yaml(String namespace) {
        return files.computeIfAbsent(namespace, ns -> file(ns).exists()
                ? YamlConfiguration.loadConfiguration(file(ns)) : new YamlConfiguration());
    }

    private static Map<String, String> fields(ConfigurationSection section) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : section.getKeys(false)) fields.put(field, section.getString(field, ""));
        return fields;
    }

    @Override
    public synchronized Map<String, String> read(String namespace, String key) {
        ConfigurationSection section = yaml(namespace).getConfigurationSection(key);
        return section == null ? null : fields(section);
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        YamlConfiguration yaml = yaml(namespace);
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(key);
            if (section != null) all.put(key, fields(section));
        }
        return all;
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        YamlConfiguration yaml = yaml(namespace);
        yaml.set(key, null);
        ConfigurationSection section = yaml.createSection(key);
        fields.forEach(section::set);
        dirty.add(namespace);
    }

    @Override
    public synchronized void delete(String namespace, String key) {
        yaml(namespace).set(key, null);
        dirty.add(namespace);
    }

    @Override
    public synchronized void flush() {
        for (String namespace : Set.copyOf(dirty)) {
            try {
                yaml(namespace).save(file(namespace));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not write " + file(namespace), e);
            }
            dirty.remove(namespace);
        }
    }

    @Override
    public synchronized void close() {
        flush();
    }
}
