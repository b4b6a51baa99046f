/*
 * Builds the storage that the "storage" section names; yaml is the default type.
 */
package net.beltaza.gift.lib.storage;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Baut den Speicher aus dem Abschnitt "storage".
 */
public final class StorageFactory {

    private StorageFactory() {
    }

    /** Ein unbekannter Typ wirft eine Ausnahme, die ihn nennt. */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String type = section == null ? "yaml" : section.getString("type", "yaml");
        if ("yaml".equals(type.trim().toLowerCase(Locale.ROOT))) return new YamlStorage(plugin.getDataFolder());
        throw new IllegalArgumentException("Unknown storage type '" + type + "' - known: yaml");
    }
}
