/*
 * Plays the gift-opening feedback for one player from the settings' "animation" section: a title
 * and subtitle filled with the sender name and count, the plugin's "opened" sound, and a burst of
 * particles above the player. play reads the section again on every call, so a reload takes effect
 * without rebuilding this object. lookup turns the configured particle string into a Particle,
 * trying the registry key before the enum name.
 */
package net.beltaza.gift;

import java.util.Locale;
import java.util.Map;

import net.beltaza.gift.lib.text.Text;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Die Animation beim Oeffnen von Geschenken: Titel und Untertitel aus dem Abschnitt
 * "animation" der settings, der Klang "opened" und ein paar Partikel ueber dem Spieler.
 */
final class Effects {

    private final GiftPlugin plugin;

    Effects(GiftPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Spielt die Animation ab. {@code sender} null = mehrere Geschenke auf einmal,
     * dann gilt der Untertitel "subtitle-many".
     */
    void play(Player player, String sender, int count) {
        ConfigurationSection effect = plugin.settings().getConfigurationSection("animation");
        // A missing section or enabled: false skips everything, the sound included.
        if (effect == null || !effect.getBoolean("enabled", true)) return;
        try {
            // With sender null the player tag is empty, so a title that uses it shows nothing in
            // its place.
            var tags = Map.of("player", sender == null ? "" : sender, "count", String.valueOf(count));
            String title = effect.getString("title", "");
            String subtitle = sender != null
                    ? effect.getString("subtitle", "")
                    : effect.getString("subtitle-many", "");
            // The title is sent if at least one of the two lines has text; negative timings are
            // raised to 0.
            if ((title != null && !title.isEmpty()) || (subtitle != null && !subtitle.isEmpty())) {
                player.sendTitle(Text.chat(Text.apply(title, tags)), Text.chat(Text.apply(subtitle, tags)),
                        Math.max(0, effect.getInt("fade-in", 5)),
                        Math.max(0, effect.getInt("stay", 40)),
                        Math.max(0, effect.getInt("fade-out", 10)));
            }
            plugin.sound(player, "opened");
            Particle particle = lookup(effect.getString("particle", "totem_of_undying"));
            // The count is clamped to 0..200, e.g. 500 becomes 200 and -5 becomes 0, which skips
            // spawning.
            int amount = Math.max(0, Math.min(200, effect.getInt("particle-count", 40)));
            // Only particles whose data type is Void are spawned, because spawnParticle is called
            // here without a data argument.
            if (particle != null && amount > 0 && particle.getDataType() == Void.class) {
                Location at = player.getLocation().add(0, 1, 0);
                player.getWorld().spawnParticle(particle, at, amount, 0.4, 0.6, 0.4, 0.2);
            }
        } catch (RuntimeException e) {
            // Animation darf nie ein Geschenk kippen.
            plugin.getLogger().fine("Gift animation skipped: " + e);
        }
    }

    /** Partikeltyp aus dem Config-String: erst ueber den Registry-Schluessel
     *  ("totem_of_undying" oder "namespace:name"), danach ueber den Enum-Namen.
     *  Unbekanntes ergibt null. */
    static Particle lookup(String name) {
        if (name == null || name.isBlank()) return null;
        // Trimmed and lower-cased, so " Totem_Of_Undying " resolves to minecraft:totem_of_undying;
        // a name without a colon always gets the minecraft namespace.
        String key = name.trim().toLowerCase(Locale.ROOT);
        try {
            NamespacedKey namespaced = key.contains(":")
                    ? NamespacedKey.fromString(key) : NamespacedKey.minecraft(key);
            if (namespaced != null) {
                Particle particle = Registry.PARTICLE_TYPE.get(namespaced);
                if (particle != null) return particle;
            }
        } catch (RuntimeException ignored) {
            // kein gueltiger Schluessel - Enum-Weg
        }
        try {
            // Fallback for strings that are no valid key or are missing from the registry; the
            // trimmed name is upper-cased to match the enum constant.
            return Particle.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
