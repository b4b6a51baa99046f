/*
 * Loads one menu's YAML file into a MenuConfig layout, a content symbol with the slots it marks,
 * and a map of named text lines. Everything is read once in the constructor; the accessors only
 * hand out the results, and layout problems are logged as warnings rather than failing.
 */
package net.beltaza.gift;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.gift.lib.config.ConfigFile;
import net.beltaza.gift.lib.gui.MenuConfig;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Ein Menue aus einer eigenen Datei: das Layout, das Zeichen fuer die Inhaltsslots
 * und die Textzeilen unter {@code lines}.
 */
public final class MenuFile {

    private final MenuConfig config;
    private final char contentSymbol;
    private final List<Integer> contentSlots;
    private final Map<String, String> lines = new HashMap<>();

    public MenuFile(Plugin plugin, String file, String defaultContentSymbol) {
        YamlConfiguration yaml = new ConfigFile(plugin, file).load(true, "items").yaml();

        this.config = MenuConfig.load(yaml, "menu.layout", plugin.getLogger());

        String symbol = yaml.getString("menu.content-symbol", defaultContentSymbol);
        // Only the first character counts, so a configured ab means a; the default must not be
        // empty, since its first character is the fallback.
        this.contentSymbol = symbol == null || symbol.isEmpty() ? defaultContentSymbol.charAt(0) : symbol.charAt(0);
        // Needs the layout loaded above; List.copyOf makes the result unmodifiable.
        this.contentSlots = List.copyOf(config.layout().slotsOf(contentSymbol));

        ConfigurationSection texts = yaml.getConfigurationSection("lines");
        if (texts != null) {
            // Only direct keys under lines are read; nested sections are not flattened.
            for (String key : texts.getKeys(false)) lines.put(key, texts.getString(key, ""));
        }

        if (contentSlots.isEmpty()) {
            plugin.getLogger().warning(file + ": the layout has no '" + contentSymbol
                    + "' slots - put the content symbol in the layout.");
        }
        if (contentSymbol == config.fillerSymbol()) {
            plugin.getLogger().warning(file + ": menu.content-symbol is the same character"
                    + " as menu.filler-symbol, so the whole background is content space.");
        }
    }

    public MenuConfig config() { return config; }

    /** Die Slots, in denen Inhalte erscheinen. */
    public List<Integer> contentSlots() {
        return contentSlots;
    }

    char contentSymbol() {
        return contentSymbol;
    }

    String line(String key) {
        String value = lines.get(key);
        // A missing line is an empty string, never null, so callers can test isEmpty.
        return value == null ? "" : value;
    }
}
