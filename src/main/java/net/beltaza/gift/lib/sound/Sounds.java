/*
 * The sounds of a module, from a "sounds" section that maps a key to "sound-name [volume [pitch]]",
 * e.g. "entity.experience_orb.pickup 1 1.2". An empty or missing key plays nothing.
 */
package net.beltaza.gift.lib.sound;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Klaenge nach Schluessel aus der Konfiguration.
 */
public final class Sounds {

    private record Sound(String name, float volume, float pitch) { }

    private final Map<String, Sound> sounds = new ConcurrentHashMap<>();

    public Sounds(ConfigurationSection section) {
        reload(section);
    }

    /** Liest die Klaenge neu aus dem Abschnitt. */
    public void reload(ConfigurationSection section) {
        sounds.clear();
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            String[] parts = section.getString(key, "").trim().split("\\s+");
            if (parts[0].isEmpty()) continue;
            sounds.put(key, new Sound(parts[0], number(parts, 1), number(parts, 2)));
        }
    }

    private static float number(String[] parts, int index) {
        try {
            return index < parts.length ? Float.parseFloat(parts[index]) : 1f;
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    /** Spielt den Klang am Spieler ab. */
    public void play(Player player, String key) {
        Sound sound = sounds.get(key);
        if (sound != null) player.playSound(player.getLocation(), sound.name(), sound.volume(), sound.pitch());
    }
}
