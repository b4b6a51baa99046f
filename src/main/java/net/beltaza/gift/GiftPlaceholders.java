/*
 * Exposes a player's waiting gift count to PlaceholderAPI under the identifier skgift; register
 * builds and registers the single instance, and onRequest asks plugin.gifts().waitingFor on every
 * request.
 */
package net.beltaza.gift;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI-Expansion "skgift": %skgift_waiting% und %skgift_has_gifts%.
 */
final class GiftPlaceholders extends PlaceholderExpansion {

    private final GiftPlugin plugin;

    private GiftPlaceholders(GiftPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registriert die Expansion bei PlaceholderAPI. */
    static boolean register(GiftPlugin plugin) {
        return new GiftPlaceholders(plugin).register();
    }

    @Override public String getIdentifier() {
        return "skgift";
    }

    @Override public String getAuthor() {
        return "Example Author";
    }

    @Override public String getVersion() {
        // Follows the plugin's own declared version.
        return plugin.getDescription().getVersion();
    }

    /** Damit PAPI die Expansion ueber einen PAPI-Reload haelt. */
    @Override public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Without a player or parameter an empty string is returned.
        if (player == null || params == null) return "";
        if (params.equalsIgnoreCase("waiting")) return String.valueOf(plugin.gifts().waitingFor(player.getUniqueId()));
        if (params.equalsIgnoreCase("has_gifts")) {
            // "yes" when at least one gift is waiting, otherwise "no".
            return plugin.gifts().waitingFor(player.getUniqueId()) > 0 ? "yes" : "no";
        }
        // null tells PlaceholderAPI the parameter is unknown, so the placeholder stays unreplaced.
        return null;
    }
}
