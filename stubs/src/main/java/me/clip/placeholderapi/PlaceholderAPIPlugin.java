/* Stand-in for PlaceholderAPI (stubs/, not the real plug-in): only the members SKGift calls. */
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in named "PlaceholderAPI" that the stand-in server always has; holds the registered expansions. */
public final class PlaceholderAPIPlugin extends JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public Map<String, PlaceholderExpansion> expansions() {
        return expansions;
    }
}
