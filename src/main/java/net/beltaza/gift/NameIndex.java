/*
 * Keeps a two-way map between player UUIDs and their last known names, backed by the store's
 * gift-players namespace. load fills both maps from storage, remember updates them and writes
 * changes in the background through store.later, and find resolves a typed name by checking online
 * players, then the index, then the server's offline player list.
 */
package net.beltaza.gift;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Merkt sich, unter welchem Namen eine UUID bekannt war - damit auch Offline-Spieler
 * per Name gefunden werden, ohne dass eine UUID erraten wird.
 */
final class NameIndex {

    /** Namensraum im Speicher fuer die gemerkten Spielernamen. */
    static final String NS = "gift-players";

    private final GiftStore store;
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    /**
     * Keys are lower-cased with Locale.ROOT so lookups ignore case; this map must stay in step
     * with names.
     */
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();

    NameIndex(GiftStore store) {
        this.store = store;
    }

    /** Liest alle gespeicherten Namen neu ein. */
    void load() {
        names.clear();
        byName.clear();

        for (Map.Entry<String, Map<String, String>> entry : store.storage().readAll(NS).entrySet()) {
            try {
                // An entry whose key is not a valid UUID throws IllegalArgumentException and is
                // skipped.
                UUID uuid = UUID.fromString(entry.getKey());
                String name = entry.getValue().get("name");
                if (name == null || name.isEmpty()) continue;

                names.put(uuid, name);
                byName.put(name.toLowerCase(Locale.ROOT), uuid);
            } catch (IllegalArgumentException ignored) { }
        }
    }

    /** Wie viele Namen bekannt sind. */
    int size() {
        return names.size();
    }

    /**
     * Merkt sich einen Spieler und speichert den Namen, wenn er neu ist oder sich
     * geaendert hat.
     */
    void remember(UUID uuid, String name) {
        String old = names.put(uuid, name);
        // An unchanged name returns here, so repeated calls cost no storage write.
        if (name.equals(old)) return;

        // Two-argument remove drops the old name only while it still points to this UUID, so
        // another player now using that name keeps the entry.
        if (old != null) byName.remove(old.toLowerCase(Locale.ROOT), uuid);
        byName.put(name.toLowerCase(Locale.ROOT), uuid);

        store.later(() -> {
            try {
                store.storage().write(NS, uuid.toString(), Map.of("name", name));
                store.storage().flush();
            } catch (RuntimeException e) {
                Bukkit.getLogger().warning("[SKGift] Could not save the name of " + uuid + ": " + e);
            }
        });
    }

    /** Der zuletzt gesehene Name, mit UUID-Fragment als Notloesung. */
    String name(UUID uuid) {
        String name = names.get(uuid);
        // Unknown UUIDs fall back to their first eight characters, the first group of the standard
        // UUID text.
        return name != null ? name : uuid.toString().substring(0, 8);
    }


    record Target(UUID id, String name) { }

    /**
     * Der Spieler hinter einem Namen - oder {@code null}.
     *
     * <p>Zuerst online, dann im Index, zuletzt unter den Spielern, die schon einmal
     * auf dem Server waren.
     */
    Target find(String name) {
        if (name == null || name.isEmpty()) return null;

        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return new Target(online.getUniqueId(), online.getName());

        UUID known = byName.get(name.toLowerCase(Locale.ROOT));
        if (known != null) return new Target(known, names.getOrDefault(known, name));

        try {
            for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
                String candidate = offline.getName();
                if (candidate != null && candidate.equalsIgnoreCase(name) && offline.hasPlayedBefore()) {
                    // Remembering the match means the next lookup of this name is answered from
                    // the index.
                    remember(offline.getUniqueId(), candidate);
                    return new Target(offline.getUniqueId(), candidate);
                }
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }
}
