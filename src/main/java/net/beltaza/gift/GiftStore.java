/*
 * Stores gifts in one key-value storage namespace, with keys "playerUUID/giftId" and each gift
 * saved as a flat map of string fields. Every read and write runs on a single-thread executor, so
 * operations for all players run one at a time in the order they were submitted, and results reach
 * the caller's Consumer on that thread. Once the executor is shut down, count, add, peek and
 * remove answer at once with -1, false or null, while putBack and later run their work on the
 * calling thread. shutdown drains the queue for up to 10 seconds, runs a final hook and closes the
 * storage last.
 */
package net.beltaza.gift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.beltaza.gift.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Geschenke-Speicher im Namespace "gift-mailbox": ein Eintrag pro Geschenk unter "Spieler-UUID/Geschenk-ID".
 *
 * Gelesen und geschrieben wird auf dem Single-Thread-Writer dieser Klasse; die Ergebnisse gehen an den
 * übergebenen Consumer.
 */
final class GiftStore {
    static final String NS = "gift-mailbox";

    private static final String F_FROM = "from";
    private static final String F_FROM_NAME = "from-name";
    private static final String F_MESSAGE = "message";
    private static final String F_SENT = "sent";
    private static final String F_ITEMS = "items";

    private final Plugin plugin;
    private final Storage storage;
    /**
     * The single thread is what keeps a remove and a later putBack or add for the same player from
     * interleaving.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "SKGift-Save"));

    GiftStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    Storage storage() {
        return storage;
    }

    ExecutorService writer() {
        return writer;
    }

    /**
     * Ein Geschenk: eine Gruppe von Gegenständen mit Absender, Nachricht und Sendezeit.
     */
    record Gift(String id, UUID from, String fromName, String message, long sent, List<String> items) {
        /**
         * The compact constructor turns null values into an empty list, an empty message and "?",
         * and stores items as an immutable copy.
         */
        Gift {
            items = items == null ? List.of() : List.copyOf(items);
            message = message == null ? "" : message;
            fromName = fromName == null ? "?" : fromName;
        }

        Map<String, String> fields() {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put(F_FROM, String.valueOf(from));
            fields.put(F_FROM_NAME, fromName);
            fields.put(F_MESSAGE, message);
            fields.put(F_SENT, String.valueOf(sent));
            // Items are joined with commas and of() splits on commas, so a single stack string
            // must not contain a comma.
            fields.put(F_ITEMS, String.join(",", items));
            return fields;
        }

        Gift withItems(List<String> newItems) {
            return new Gift(id, from, fromName, message, sent, newItems);
        }

        /**
         * Returns null for a missing map, empty items, no non-empty stacks or an unparsable
         * sender; a bad or missing "sent" becomes 0. Example: items ",a,,b" gives [a, b], while
         * ",," gives null.
         */
        static Gift of(String id, Map<String, String> fields) {
            if (fields == null || fields.isEmpty()) {
                return null;
            }
            String items = fields.get(F_ITEMS);
            if (items == null || items.isEmpty()) {
                return null;
            }
            UUID from;
            try {
                // A missing "from" field becomes the string "null", which fromString rejects, so
                // the entry counts as unreadable.
                from = UUID.fromString(String.valueOf(fields.get(F_FROM)));
            } catch (IllegalArgumentException invalid) {
                return null;
            }
            long sent;
            try {
                sent = Long.parseLong(fields.getOrDefault(F_SENT, "0"));
            } catch (NumberFormatException invalid) {
                sent = 0;
            }
            List<String> stacks = new ArrayList<>();
            for (String stack : items.split(",")) {
                if (!stack.isEmpty()) {
                    stacks.add(stack);
                }
            }
            if (stacks.isEmpty()) {
                return null;
            }
            return new Gift(id, from, fields.getOrDefault(F_FROM_NAME, "?"), fields.getOrDefault(F_MESSAGE, ""), sent, stacks);
        }
    }

    private static String key(UUID player, String giftId) {
        // The slash separator lets mine select one player's keys by the prefix "uuid/".
        return player + "/" + giftId;
    }

    /** Neue Geschenk-ID: zuerst der Zeitstempel. */
    static String newId() {
        // IDs start with "g" and the current millis, so the string sort in mine follows send order
        // as long as the millis have the same digit count; the 8 random characters keep two gifts
        // sent in the same millisecond apart.
        return "g" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Anzahl wartender Geschenke (-1 bei Fehler). */
    void count(UUID player, Consumer<Integer> then) {
        // The consumer gets -1 both when the read fails and when the writer is already closed.
        run(() -> {
            int count;
            try {
                count = mine(player).size();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not read the gifts of " + player, exception);
                count = -1;
            }
            then.accept(count);
        }, () -> then.accept(-1));
    }

    /** Legt ein neues Geschenk ab; true bei Erfolg. */
    void add(UUID player, Gift gift, Consumer<Boolean> then) {
        run(() -> {
            boolean done;
            try {
                storage.write(NS, key(player, gift.id()), gift.fields());
                // Flushing right after the write means true is reported only once the gift has
                // been flushed.
                storage.flush();
                done = true;
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not save a gift for " + player, exception);
                done = false;
            }
            then.accept(done);
        }, () -> then.accept(false));
    }

    /**
     * Liest die wartenden Geschenke für {@code then}, ohne sie zu entfernen, nach ID sortiert
     * ({@code null} bei Fehler).
     */
    void peek(UUID player, Consumer<List<Gift>> then) {
        run(() -> {
            List<Gift> gifts;
            try {
                gifts = mine(player);
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not read the gifts of " + player, exception);
                gifts = null;
            }
            then.accept(gifts);
        }, () -> then.accept(null));
    }

    private List<Gift> mine(UUID player) {
        String prefix = player + "/";
        // Reads the whole namespace and filters by prefix, so each call costs as much as all
        // stored gifts of all players, not just this player's.
        Map<String, Map<String, String>> all = storage.readAll(NS);
        List<String> keys = new ArrayList<>();
        for (String key : all.keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        // Sorting keys that share one prefix sorts by gift ID, which with newId means roughly
        // oldest first.
        keys.sort(String::compareTo);
        List<Gift> gifts = new ArrayList<>(keys.size());
        for (String key : keys) {
            Gift gift = Gift.of(key.substring(prefix.length()), all.get(key));
            if (gift == null) {
                // Unreadable entries are left out of the result but never deleted, so they stay in
                // storage.
                plugin.getLogger().warning("Gift " + key + " is unreadable and stays where it is.");
            } else {
                gifts.add(gift);
            }
        }
        return gifts;
    }

    /**
     * Entfernt Geschenke, deren IDs {@code ids} entsprechen, und liefert die tatsächlich entfernten.
     * {@code null} bei Fehler. IDs ohne bestehendes Geschenk werden ignoriert.
     */
    void remove(UUID player, Set<String> ids, Consumer<List<Gift>> then) {
        run(() -> {
            List<Gift> removed = new ArrayList<>();
            try {
                for (String id : ids) {
                    // Each ID is read before it is deleted; unknown or unreadable IDs are skipped
                    // and left untouched.
                    Gift gift = Gift.of(id, storage.read(NS, key(player, id)));
                    if (gift != null) {
                        storage.delete(NS, key(player, id));
                        removed.add(gift);
                    }
                }
                if (!removed.isEmpty()) {
                    // Flushes only when something was deleted, so a call that matched nothing
                    // writes nothing.
                    storage.flush();
                }
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not take gifts of " + player + " out of the store - nothing was handed over", exception);
                if (!removed.isEmpty()) {
                    // Bereits entfernte Geschenke wieder zurückschreiben.
                    putBackNow(player, removed);
                }
                then.accept(null);
                return;
            }
            then.accept(removed);
        }, () -> then.accept(null));
    }

    /**
     * Schreibt nicht ausgelieferte Geschenke auf dem Writer-Thread zurück; ist der Writer geschlossen, sofort.
     */
    void putBack(UUID player, List<Gift> gifts) {
        if (gifts.isEmpty()) {
            return;
        }
        Runnable rueck = () -> putBackNow(player, gifts);
        try {
            // Queued behind the writes that are already pending; once the writer is closed, the
            // write runs at once on the calling thread.
            writer.execute(rueck);
        } catch (RejectedExecutionException closed) {
            rueck.run();
        }
    }

    /**
     * Runs on the current thread and never throws: on failure it logs each key, sender and item
     * list so the gifts can be restored by hand.
     */
    void putBackNow(UUID player, List<Gift> gifts) {
        try {
            for (Gift gift : gifts) {
                storage.write(NS, key(player, gift.id()), gift.fields());
            }
            storage.flush();
        } catch (RuntimeException exception) {
            // Schlägt das Zurückschreiben fehl, werden die Geschenke zur Wiederherstellung von Hand geloggt.
            StringBuilder lines = new StringBuilder();
            for (Gift gift : gifts) {
                lines.append("\n  ").append(key(player, gift.id())).append(" from ").append(gift.fromName())
                        .append(": ").append(Arrays.toString(gift.items().toArray()));
            }
            plugin.getLogger().log(Level.SEVERE,
                    "Could not put gifts for " + player + " back into the store. Restore them by hand from these lines:" + lines, exception);
        }
    }

    /** Führt {@code task} nach den laufenden Schreibvorgängen auf dem Writer-Thread aus; ist er geschlossen, sofort. */
    void later(Runnable task) {
        try {
            writer.execute(task);
        } catch (RejectedExecutionException closed) {
            task.run();
        }
    }

    /**
     * Unlike later and putBack, a closed writer does not run the work; onClosed supplies the
     * failure value instead.
     */
    private void run(Runnable work, Runnable onClosed) {
        try {
            writer.execute(work);
        } catch (RejectedExecutionException closed) {
            onClosed.run();
        }
    }

    void shutdown(Runnable afterDrain) {
        // shutdown stops new tasks, but queued ones still run; after the 10 second timeout the
        // method continues even if a save is still running, and a lost interrupt flag is restored.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("A pending save did not finish within 10s.");
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        if (afterDrain != null) {
            try {
                afterDrain.run();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not finish the gift store on shutdown", exception);
            }
        }
        // The storage closes only after afterDrain, so that hook can still write; putBack calls
        // made now run at once, because the writer rejects them.
        storage.close();
    }
}
