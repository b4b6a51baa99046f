/*
 * Moves item gifts between players and a persistent store, always acting on a player's own thread.
 * Sending checks the sender's game mode, cooldown and items, then the recipient's stored count.
 * Only then does it encode the items and take them from a Source and add the gift to the store. If
 * the store refuses, the items go back to the sender or are banked as a return gift. Claiming
 * reads the stored list, works out on a copy of the inventory which gifts fit, removes those from
 * the store and parks them in inFlight, then hands them over and puts back any overflow. The
 * delivering and again sets allow one claim per player at a time, and shutdown returns whatever is
 * still parked.
 */
package net.beltaza.gift;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.beltaza.gift.lib.platform.Scheduler;
import net.beltaza.gift.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * The mailbox: sending, delivering and the rules around both.
 *
 * <p>Gifts move between the store and the inventory one claim per player at a
 * time, against the inventory's real state at that moment.
 */
final class Gifts {

    private final GiftPlugin plugin;
    private final GiftStore store;

    /** Who is taking their mailbox out right now - one claim per player at a time. */
    private final Set<UUID> delivering = ConcurrentHashMap.newKeySet();
    /** Claims asked for while one was already running. */
    private final Set<UUID> again = ConcurrentHashMap.newKeySet();
    /** Gifts taken from the store and not yet handed over, so shutdown can put them back. */
    private final Map<UUID, List<GiftStore.Gift>> inFlight = new ConcurrentHashMap<>();
    /** When each player may send again. */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /** How many gifts each player is known to be holding. */
    private final Map<UUID, Integer> waiting = new ConcurrentHashMap<>();

    /**
     * Holds no state beyond the per-player maps, which start empty; nothing is read from the store
     * until a send, join or claim asks for it.
     */
    Gifts(GiftPlugin plugin, GiftStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /**
     * The recipient cap used by send, 27 by default; a zero or negative setting is raised to 1, so
     * at least one gift can always wait.
     */
    private int maxWaiting() { return Math.max(1, plugin.settings().getInt("gifts.max-waiting", 27)); }

    /**
     * A setting of 10 seconds gives 10000 ms, and a negative setting counts as 0; send still
     * stamps at least one second regardless.
     */
    private long cooldownMillis() {
        return Math.max(0, plugin.settings().getLong("gifts.cooldown-seconds", 10)) * 1000;
    }

    /** Whether a material is on the blocked list. */
    boolean blocked(Material material) {
        // The list is read again on every call; null entries are skipped, and matching ignores
        // case and surrounding spaces, so " diamond " blocks DIAMOND.
        for (String name : plugin.settings().getStringList("gifts.blocked-items")) {
            if (name != null && material.name().equalsIgnoreCase(name.trim())) return true;
        }
        return false;
    }

    /** How many gifts a player is known to be holding. */
    int waitingFor(UUID player) {
        // Returns the cached figure, 0 for a player never counted. It is refreshed by choose, give
        // and joined, bumped by take and keepForOwner, and cleared on quit, so it can trail the
        // store.
        Integer count = waiting.get(player);
        return count == null ? 0 : count;
    }

    // --- sending -------------------------------------------------------------

    /** Whether {@code sender} may send right now. Tells them why when not. */
    boolean maySend(Player sender) {
        // Game mode is checked before the cooldown, so a creative sender who is refused never sees
        // the cooldown message.
        if (!plugin.settings().getBoolean("gifts.allow-creative", false)
                && sender.getGameMode() == GameMode.CREATIVE) {
            plugin.refuse(sender, "send-creative", Map.of());
            return false;
        }
        long remaining = cooldownLeft(sender);
        if (remaining > 0) {
            // Rounds the remaining milliseconds up to whole seconds: 1500 ms gives (1500+999)/1000
            // = 2, and 1 ms still shows as 1, not 0.
            plugin.refuse(sender, "send-cooldown", Map.of("seconds", String.valueOf((remaining + 999) / 1000)));
            return false;
        }
        return true;
    }

    private long cooldownLeft(Player sender) {
        // Holders of the bypass permission always get zero here, though send still records a stamp
        // for them.
        if (sender.hasPermission("skgift.bypass.cooldown")) return 0;
        Long until = cooldowns.get(sender.getUniqueId());
        long now = System.currentTimeMillis();
        // An expired stamp counts the same as no stamp; old entries stay in the map until a
        // refused send removes them or the player quits.
        return until == null || until <= now ? 0 : until - now;
    }

    /**
     * Sends what {@code source} holds to the target.
     *
     * <p>The items are checked and the store counted before anything is taken, so
     * a full mailbox never costs the sender their items. Whenever the send does
     * not go ahead, the source is released without being touched.
     */
    void send(Player sender, NameIndex.Target target, String rawMessage, Source source) {
        // Every exit before take ends with released, so the source is never left held when the
        // send stops early.
        if (!maySend(sender)) {
            source.released();
            return;
        }
        // This first check runs before any asynchronous work; take repeats it, because the items
        // may change while the count is pending.
        if (!checkItems(sender, source.peek())) {
            source.released();
            return;
        }

        UUID senderId = sender.getUniqueId();
        // The stamp is set before the store is asked, and is at least one second out even with a
        // zero cooldown, so a second send cannot slip in while the count is pending. Each failure
        // path removes this exact stamp with remove(key, value), so a newer stamp is left alone.
        long stamp = System.currentTimeMillis() + Math.max(1_000, cooldownMillis());
        cooldowns.put(senderId, stamp);

        // The count comes back from the store and is passed onto the sender's thread; if the
        // sender has gone, the fallback removes the stamp and releases the source.
        store.count(target.id(), held -> toPlayer(sender, () -> {
            // A negative count is treated as a failed read of the recipient's store.
            if (held < 0) {
                cooldowns.remove(senderId, stamp);
                source.released();
                plugin.refuse(sender, "send-failed", Map.of());
                return;
            }
            // With the default cap of 27, a recipient already holding 27 gifts causes the 28th to
            // be refused and the source released untouched.
            if (held >= maxWaiting()) {
                cooldowns.remove(senderId, stamp);
                source.released();
                plugin.refuse(sender, "send-full", Map.of(
                        "player", target.name(), "max", String.valueOf(maxWaiting())));
                return;
            }
            // take runs on the sender's thread and checks everything again before removing any
            // items.
            take(sender, target, rawMessage, source, stamp);
        }, () -> {
            cooldowns.remove(senderId, stamp);
            source.released();
        }));
    }

    /** True when every item in the list may be sent to someone else. */
    private boolean checkItems(Player sender, List<ItemStack> items) {
        // A null list and an empty list both count as nothing to send.
        if (items == null || items.isEmpty()) {
            plugin.refuse(sender, "send-nothing", Map.of());
            return false;
        }
        for (ItemStack item : items) {
            // Stops at the first blocked item and names only that one in the refusal.
            if (blocked(item.getType())) {
                plugin.refuse(sender, "send-blocked", Map.of("item", name(item)));
                return false;
            }
        }
        return true;
    }

    private void take(Player sender, NameIndex.Target target, String message,
                      Source source, long stamp) {
        UUID senderId = sender.getUniqueId();
        // The send is cancelled if the sender has left or the source no longer holds the items;
        // the message goes out only if the sender is still online.
        if (!sender.isOnline() || !source.valid()) {
            cooldowns.remove(senderId, stamp);
            source.released();
            if (sender.isOnline()) plugin.refuse(sender, "send-cancelled", Map.of());
            return;
        }

        // The items are read again because they may have changed since send first looked; this
        // list is the one encoded, summarised and counted.
        List<ItemStack> items = source.peek();
        if (!checkItems(sender, items)) {
            cooldowns.remove(senderId, stamp);
            source.released();
            return;
        }
        // Encode before taking anything: an item that will not serialise gives the
        // sender their cooldown back, the way a blocked one does, and nothing is lost.
        List<String> held = new ArrayList<>(items.size());
        for (ItemStack item : items) {
            try {
                held.add(ItemCodec.encode(item));
            } catch (RuntimeException bad) {
                plugin.getLogger().warning("Could not encode " + item.getType() + " from "
                        + sender.getName() + ": " + bad);
                cooldowns.remove(senderId, stamp);
                source.released();
                plugin.refuse(sender, "send-failed", Map.of());
                return;
            }
        }
        // take is called only after every item has encoded, and the sender's data is saved
        // straight away.
        source.take();
        sender.saveData();

        String fromName = sender.getName();
        // The gift holds a fresh id, the sender's id and name, the message as given, the send time
        // and the encoded lines in item order.
        GiftStore.Gift gift = new GiftStore.Gift(GiftStore.newId(), senderId, fromName,
                message, System.currentTimeMillis(), held);
        // Summary and amount are worked out now from the live stacks, because the store callback
        // reports only whether the add succeeded.
        String summary = summary(items);
        int amount = count(items);

        // A false result sends the already-taken items through giveBack; true notifies both sides.
        store.add(target.id(), gift, saved -> {
            if (!saved) {
                // The store did not take the gift: give the items back.
                giveBack(senderId, fromName, items);
                return;
            }
            // Whether the recipient is online when the save completes decides between the online
            // and offline messages.
            Player targetPlayer = Bukkit.getPlayer(target.id());
            String template = targetPlayer != null ? "send-done" : "send-done-offline";
            toPlayer(sender, () -> {
                plugin.message(sender, template, Map.of(
                        "player", target.name(), "items", summary, "amount", String.valueOf(amount)));
                plugin.sound(sender, "sent");
            }, () -> {});
            if (targetPlayer != null) {
                // The cache is bumped only for an online recipient; an offline one is counted
                // afresh when they join.
                waiting.merge(target.id(), 1, Integer::sum);
                toPlayer(targetPlayer, () -> arrived(targetPlayer, fromName), () -> {});
            }
        });
    }

    /**
     * Gives back what a gift could not be banked for.
     *
     * <p>When the sender is offline, or for what does not fit, the items go into
     * their own store as one more gift.
     */
    private void giveBack(UUID senderId, String fromName, List<ItemStack> items) {
        // An online sender gets the items back in their own inventory on their own thread, and
        // addItem's leftovers are banked as a return gift. If they leave before the task runs, the
        // fallback banks everything.
        Player online = Bukkit.getPlayer(senderId);
        if (online != null) {
            toPlayer(online, () -> {
                List<ItemStack> left = new ArrayList<>();
                for (ItemStack item : items) left.addAll(online.getInventory().addItem(item.clone()).values());
                // keepForOwner returns at once on an empty list, so a full refund creates no
                // return gift.
                keepForOwner(senderId, online.getName(), left);
                online.saveData();
                plugin.refuse(online, "send-failed", Map.of());
            }, () -> keepForOwner(senderId, fromName, items));
        } else {
            keepForOwner(senderId, fromName, items);
        }
    }

    /** Banks items the owner could not take back themselves, as a single return gift. */
    void keepForOwner(UUID owner, String byName, List<ItemStack> items) {
        // Null and air entries are skipped. An entry that fails to encode is dropped at the
        // owner's location if they are online, instead of being banked.
        if (items == null || items.isEmpty()) return;
        List<String> leftovers = new ArrayList<>();
        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) continue;
            try {
                leftovers.add(ItemCodec.encode(item));
            } catch (RuntimeException bad) {
                // It cannot be stored: drop it at the owner's feet when they are online.
                plugin.getLogger().severe("Could not keep " + item + " for " + byName
                        + " in the mailbox - dropped at their feet instead: " + bad);
                Player here = Bukkit.getPlayer(owner);
                if (here != null) here.getWorld().dropItemNaturally(here.getLocation(), item);
            }
        }
        // If every entry was skipped or dropped, no gift is created.
        if (leftovers.isEmpty()) return;
        // The note comes from settings with a fallback; null becomes empty, so the return gift
        // never carries a null message.
        String note = plugin.settings().getString("gifts.returned-message", "Returned to you");
        // The owner is recorded as the sender of the return gift, so notifySender stays quiet when
        // it is opened.
        GiftStore.Gift returned = new GiftStore.Gift(GiftStore.newId(), owner, byName,
                note == null ? "" : note, System.currentTimeMillis(), leftovers);
        // putBack takes no callback, so the cache below is bumped without knowing whether the
        // write succeeded.
        store.putBack(owner, List.of(returned));
        if (Bukkit.getPlayer(owner) != null) waiting.merge(owner, 1, Integer::sum);
    }

    private void arrived(Player player, String fromName) {
        // A while-online mode of claim hands the gift over at once. Any other value, including the
        // default message, shows a clickable notice that runs /gifts.
        if ("claim".equalsIgnoreCase(plugin.settings().getString("delivery.while-online", "message"))) {
            deliver(player, null, false, null);
        } else {
            plugin.tellClickable(player, "gift-arrived", Map.of("player", fromName), "/gifts");
            plugin.sound(player, "arrived");
        }
    }

    // --- delivery ------------------------------------------------------------

    /**
     * Moves gifts from the store into the player's inventory.
     *
     * <p>{@code onlyIds} limits it to those gifts; null means everything. Safe to
     * call again while a claim is running - it will run once more afterwards, so
     * nothing that arrives mid-claim is left waiting.
     */
    void deliver(Player player, Set<String> onlyIds, boolean announce, Runnable whenDone) {
        // delivering acts as a per-player lock: add returns false while a claim runs. Any number
        // of requests during that claim collapse into one extra full pass, and their onlyIds and
        // announce are not kept.
        UUID uuid = player.getUniqueId();
        if (!delivering.add(uuid)) {
            again.add(uuid);
            // The claim is running now and will run once more, so the caller's
            // reaction may happen on its own schedule instead of being dropped.
            if (whenDone != null) toPlayer(player, whenDone, () -> {});
            return;
        }
        // If the player has left by the time the list comes back, the claim just ends.
        store.peek(uuid, gifts -> toPlayer(player,
                () -> choose(player, gifts, onlyIds, announce, whenDone),
                () -> finish(player, null)));
    }

    /**
     * The lock is released before whenDone and the re-run are scheduled, so the re-run's deliver
     * can take it again. again is cleared either way, but the re-run happens only if the player is
     * still online.
     */
    private void finish(Player player, Runnable whenDone) {
        UUID uuid = player.getUniqueId();
        delivering.remove(uuid);
        if (whenDone != null) toPlayer(player, whenDone, () -> {});
        if (again.remove(uuid) && player.isOnline()) {
            toPlayer(player, () -> deliver(player, null, false, null), () -> {});
        }
    }

    private void choose(Player player, List<GiftStore.Gift> gifts, Set<String> onlyIds,
                        boolean announce, Runnable whenDone) {
        UUID uuid = player.getUniqueId();
        // A successful read refreshes the cache with the full stored count, before any filtering
        // by onlyIds.
        if (gifts != null) waiting.put(uuid, gifts.size());

        List<GiftStore.Gift> candidates = new ArrayList<>();
        if (gifts != null) {
            for (GiftStore.Gift gift : gifts) {
                // onlyIds filters by gift id; ids that are not in the store simply match nothing.
                if (onlyIds == null || onlyIds.contains(gift.id())) candidates.add(gift);
            }
        }
        // With announce set, the message depends on why nothing was found: a null list gives
        // gifts-failed, ids that match nothing give gift-gone, and an empty mailbox gives
        // gifts-none.
        if (candidates.isEmpty()) {
            finish(player, whenDone);
            // A null list means the store could not be read.
            if (announce) plugin.message(player,
                    gifts == null ? "gifts-failed" : onlyIds != null ? "gift-gone" : "gifts-none", Map.of());
            return;
        }

        // Work out, against a copy of the inventory, exactly which gifts fit - so a
        // gift that will not fit stays behind while later ones that do are still taken.
        ItemStack[] mirror = copy(player.getInventory().getStorageContents());
        Set<String> taken = new LinkedHashSet<>();
        int unreadable = 0;
        for (GiftStore.Gift gift : candidates) {
            List<ItemStack> items = decode(gift);
            if (items == null) {
                // A plugin that stopped loading must not make a player's gifts vanish.
                unreadable++;
                continue;
            }
            // Each gift gets a fresh trial inventory built from the mirror, and the mirror moves
            // on only when every item fits. For example, with one free slot, a gift needing two
            // slots is skipped, while a later gift needing one slot is taken.
            Inventory trial = Bukkit.createInventory(null, 36);
            trial.setContents(copy(mirror));
            boolean fits = true;
            for (ItemStack item : items) {
                // addItem returns what did not fit; any leftover marks the gift as not fitting,
                // and the partly filled trial is thrown away.
                if (!trial.addItem(item.clone()).isEmpty()) { fits = false; break; }
            }
            if (fits) {
                mirror = copy(trial.getContents());
                taken.add(gift.id());
            }
        }
        if (unreadable > 0) plugin.getLogger().warning(unreadable + " gift(s) for "
                + player.getName() + " cannot be read on this server and stay in the store unchanged.");
        // Counts gifts that decoded but would not fit: 5 candidates, 2 taken and 1 unreadable
        // leave 2.
        int noRoom = candidates.size() - taken.size() - unreadable;

        // When nothing fits, the no-room message and error sound play even without announce;
        // otherwise gifts-none is shown only on request.
        if (taken.isEmpty()) {
            finish(player, whenDone);
            if (noRoom > 0) {
                plugin.message(player, "gifts-no-room", Map.of("count", String.valueOf(noRoom)));
                plugin.sound(player, "error");
            } else if (announce) {
                plugin.message(player, "gifts-none", Map.of());
            }
            return;
        }

        // Remove first, deliver second: a gift is only ever in one of the two places,
        // and each step either completes or puts back what it took.
        store.remove(uuid, taken, removed -> {
            // A null result means the removal failed and is reported; an empty result ends the
            // claim without a message.
            if (removed == null || removed.isEmpty()) {
                finish(player, whenDone);
                // Only a failed removal is reported.
                if (removed == null) toPlayer(player, () -> plugin.message(player, "gifts-failed", Map.of()), () -> {});
                return;
            }
            // The removed gifts are parked in inFlight before changing thread, so shutdown can
            // find them. If the player has gone, the fallback takes them back out and returns them
            // to the store. The per-player lock keeps this at one entry per player.
            inFlight.put(uuid, removed);
            toPlayer(player, () -> give(player, removed, noRoom, whenDone), () -> {
                List<GiftStore.Gift> stranded = inFlight.remove(uuid);
                if (stranded != null) store.putBack(uuid, stranded);
                finish(player, null);
            });
        });
    }

    private void give(Player player, List<GiftStore.Gift> taken, int noRoom, Runnable whenDone) {
        UUID uuid = player.getUniqueId();
        // give works from the inFlight entry, not its argument. Whichever of give, the gone
        // fallback or shutdown removes the entry first is responsible for the gifts; the others
        // see null.
        List<GiftStore.Gift> gifts = inFlight.remove(uuid);
        if (gifts == null) {
            // The shutdown sweep has these now, and will put them back.
            finish(player, whenDone);
            return;
        }

        List<GiftStore.Gift> remaining = new ArrayList<>();
        List<GiftStore.Gift> opened = new ArrayList<>();
        Map<GiftStore.Gift, List<ItemStack>> received = new LinkedHashMap<>();

        for (GiftStore.Gift gift : gifts) {
            // The gifts are decoded again from the removed copies, and handed over against the
            // live inventory, which may have changed since the fit check.
            List<ItemStack> items = decode(gift);
            if (items == null) {
                // Nothing is handed over: the gift cannot be read and must not vanish.
                remaining.add(gift);
                continue;
            }
            List<String> overflow = new ArrayList<>();
            List<ItemStack> took = new ArrayList<>();
            for (ItemStack item : items) {
                // addItem fills the real inventory, and its leftovers are encoded to go back into
                // the store.
                Map<Integer, ItemStack> left = player.getInventory().addItem(item.clone());
                // For a stack of 64 with 10 left over, 54 is recorded as delivered for the
                // messages.
                int remainder = item.getAmount();
                for (ItemStack stack : left.values()) {
                    remainder -= stack.getAmount();
                    try {
                        overflow.add(ItemCodec.encode(stack));
                    } catch (RuntimeException bad) {
                        // It will not serialise: drop it at their feet rather than lose it.
                        plugin.getLogger().severe("Could not put " + stack + " back for "
                                + player.getName() + " - dropped at their feet: " + bad);
                        player.getWorld().dropItemNaturally(player.getLocation(), stack);
                    }
                }
                // Nothing is recorded for an item that went entirely to overflow.
                if (remainder > 0) {
                    ItemStack delivered = item.clone();
                    delivered.setAmount(remainder);
                    took.add(delivered);
                }
            }
            // What did not fit goes back as part of the same gift.
            if (!overflow.isEmpty()) remaining.add(gift.withItems(overflow));
            // A gift counts as opened if any part of it was handed over, even when some of it went
            // back to the store.
            if (!took.isEmpty()) {
                opened.add(gift);
                received.put(gift, took);
            }
        }
        // All leftovers go back in a single putBack, and the player's data is saved whether or not
        // anything went back.
        if (!remaining.isEmpty()) store.putBack(uuid, remaining);
        player.saveData();

        // Gifts that would not fit in the check plus those put back now: noRoom 2 and one partly
        // delivered gift gives 3.
        int stillWaiting = noRoom + remaining.size();
        waiting.put(uuid, stillWaiting);

        // Each opened gift gets its own message, an extra note line only when its message is not
        // empty, and a notice to its sender.
        for (GiftStore.Gift gift : opened) {
            List<ItemStack> items = received.get(gift);
            Map<String, String> values = new HashMap<>();
            values.put("player", gift.fromName());
            values.put("items", summary(items));
            values.put("amount", String.valueOf(count(items)));
            values.put("message", gift.message());
            plugin.message(player, "gift-opened", values);
            if (!gift.message().isEmpty()) plugin.message(player, "gift-opened-note", values);
            notifySender(gift, player);
        }
        if (!opened.isEmpty()) {
            // The effect gets the sender's name only for a single opened gift, and null for
            // several.
            String from = opened.size() == 1 ? opened.get(0).fromName() : null;
            plugin.effects().play(player, from, opened.size());
        }
        if (stillWaiting > 0) {
            plugin.message(player, "gifts-no-room", Map.of("count", String.valueOf(stillWaiting)));
        }
        // finish runs last, after all messages, so a queued re-run starts only after this claim
        // has fully ended.
        finish(player, whenDone);
    }

    private void notifySender(GiftStore.Gift gift, Player recipient) {
        // A gift sent to oneself never triggers a notice, and that includes return gifts.
        if (gift.from().equals(recipient.getUniqueId())) return;
        Player sender = Bukkit.getPlayer(gift.from());
        // Only an online sender is told; nothing is kept for one who is offline.
        if (sender != null) plugin.tell(sender, "gift-was-opened", Map.of("player", recipient.getName()));
    }

    // --- join ----------------------------------------------------------------

    /** Called from the join event. */
    void onJoin(Player player) {
        // Waits at least one tick, 40 by default, which is two seconds at 20 ticks per second.
        long delay = Math.max(1, plugin.settings().getLong("delivery.join-delay-ticks", 40));
        Scheduler.later(plugin, () -> {
            // The player is looked up again by id, so someone who left during the delay is
            // skipped.
            Player current = Bukkit.getPlayer(player.getUniqueId());
            if (current != null) toPlayer(current, () -> joined(current), () -> {});
        }, delay);
    }

    void joined(Player player) {
        store.count(player.getUniqueId(), held -> toPlayer(player, () -> {
            // Zero or a negative count (a failed read) just sets the cache to 0, with no message.
            if (held <= 0) {
                waiting.put(player.getUniqueId(), Math.max(0, held));
                return;
            }
            waiting.put(player.getUniqueId(), held);
            // The on-join mode defaults to claim; menu opens the mailbox menu, and any other value
            // shows a clickable notice.
            String mode = plugin.settings().getString("delivery.on-join", "claim");
            if ("claim".equalsIgnoreCase(mode)) {
                plugin.message(player, "join-claiming", Map.of("count", String.valueOf(held)));
                deliver(player, null, false, null);
            } else if ("menu".equalsIgnoreCase(mode)) {
                plugin.message(player, "join-waiting", Map.of("count", String.valueOf(held)));
                plugin.sound(player, "arrived");
                GiftsMenu.show(plugin, player);
            } else {
                plugin.tellClickable(player, "join-waiting", Map.of("count", String.valueOf(held)), "/gifts");
                plugin.sound(player, "arrived");
            }
        }, () -> {}));
    }

    void onQuit(Player player) {
        // Only the cooldown and the cached count are dropped; a running claim's lock and inFlight
        // entry are handled by the claim's own fallback.
        cooldowns.remove(player.getUniqueId());
        waiting.remove(player.getUniqueId());
    }

    /**
     * Puts back any gift that had been taken from the store and not handed over.
     */
    void shutdown() {
        // Loops over a snapshot of the keys; removing each entry before the put-back means a give
        // still racing for it finds null.
        for (UUID owner : List.copyOf(inFlight.keySet())) {
            List<GiftStore.Gift> gifts = inFlight.remove(owner);
            if (gifts == null) continue;
            store.putBackNow(owner, gifts);
            plugin.getLogger().info("Returned " + gifts.size() + " gift(s) in transit for "
                    + owner + " to the store.");
        }
    }

    // --- helpers -------------------------------------------------------------

    /**
     * The items of a gift, or null when one of them cannot be read here.
     *
     * <p>One unreadable item makes the whole gift unreadable, so it stays in the
     * store whole rather than being handed over in part.
     */
    static List<ItemStack> decode(GiftStore.Gift gift) {
        // One null or air decode turns the whole gift into null, while a gift with no lines
        // decodes to an empty list, which always fits and hands over nothing.
        List<ItemStack> items = new ArrayList<>(gift.items().size());
        for (String line : gift.items()) {
            ItemStack item = ItemCodec.decode(line);
            if (item == null || item.getType().isAir()) return null;
            items.add(item);
        }
        return items;
    }

    /**
     * Runs on {@code player}'s thread, or on the fallback when the player is gone
     * or the task cannot be scheduled.
     */
    void toPlayer(Player player, Runnable run, Runnable ifGone) {
        // The Bukkit task checks isOnline when it actually runs. If scheduling throws, the
        // fallback runs at once on the caller's thread.
        if (!Scheduler.folia()) {
            try {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) run.run(); else ifGone.run();
                });
            } catch (RuntimeException gone) {
                ifGone.run();
            }
            return;
        }
        // Through the entity scheduler where the server has one - not as a Bukkit
        // task, which Folia does not take.
        try {
            // The entity scheduler is reached by reflection, and ifGone is passed as its retired
            // callback. A null result is treated as not scheduled, so the fallback runs.
            Object scheduler = player.getClass().getMethod("getScheduler").invoke(player);
            // The task argument the scheduler passes in is ignored.
            Consumer<Object> task = ignored -> run.run();
            Object scheduled = scheduler.getClass()
                    .getMethod("run", Plugin.class, Consumer.class, Runnable.class)
                    .invoke(scheduler, plugin, task, ifGone);
            if (scheduled == null) ifGone.run();
        } catch (ReflectiveOperationException | RuntimeException reflection) {
            // The entity scheduler could not be reached: fall back rather than throw.
            ifGone.run();
        }
    }

    private static ItemStack[] copy(ItemStack[] source) {
        // Always returns 36 slots: shorter sources are padded with nulls, longer ones cut off, and
        // a null source gives an empty array. Every stack is cloned so the fit check never touches
        // the live inventory.
        ItemStack[] out = new ItemStack[36];
        for (int i = 0; i < out.length; i++) {
            if (source == null || i >= source.length || source[i] == null) continue;
            out[i] = source[i].clone();
        }
        return out;
    }

    static String name(ItemStack item) {
        // A non-empty display name is used with Text.strip applied; otherwise the material name is
        // lower-cased with spaces, so DIAMOND_SWORD becomes "diamond sword".
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            String display = meta.getDisplayName();
            if (display != null && !display.isEmpty()) return Text.strip(display);
        }
        return item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /** "2x Diamond, 1x Stone", limited to the first four items. */
    String summary(List<ItemStack> items) {
        List<String> parts = new ArrayList<>();
        // Six items give four parts plus the configured suffix, with %count% replaced by 2.
        for (int i = 0; i < items.size() && i < 4; i++) {
            parts.add(items.get(i).getAmount() + "x " + name(items.get(i)));
        }
        String text = String.join(", ", parts);
        if (items.size() > 4) {
            text += plugin.settings().getString("lines.more", " +%count% more")
                    .replace("%count%", String.valueOf(items.size() - 4));
        }
        return text;
    }

    /**
     * Sums stack amounts across the list, so 2 diamonds and 1 stone count as 3.
     */
    static int count(List<ItemStack> items) {
        int total = 0;
        for (ItemStack stack : items) total += stack.getAmount();
        return total;
    }

    /**
     * Where a gift's items come from.
     */
    interface Source {
        /** Whether what is being claimed is still being claimed. */
        boolean valid();

        /** The items to send, as they are at this instant. */
        List<ItemStack> peek();

        /** Removes the items that were sent. */
        void take();

        /** Called when the hand-off is abandoned. */
        void released();
    }
}
