/*
 * Handles /gift and /gifts plus their tab completion. /gift passes fixed checks in order: reload
 * (also from the console), player-only, admin view of another player's gifts, permissions, the
 * gifts.enabled switch, target lookup, self-send refusal, message validation and
 * plugin.gifts().maySend; then it either opens a GiftBoxMenu or sends the main-hand stack through
 * a Gifts.Source. /gifts opens the pickup menu or, with "open" or "claim", delivers directly.
 * Every path returns true, so the platform never prints its own usage text.
 */
package net.beltaza.gift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.gift.lib.platform.Players;
import net.beltaza.gift.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Alle Wege in die Geschenkbox. "/gift Spieler [Botschaft]" legt ein Geschenk ein
 * (GUI), "/gift hand Spieler" verschickt das Item in der Hand, "/gifts" im Plural
 * oeffnet die Abholung.
 */
final class GiftCommand implements CommandExecutor, TabCompleter {

    private final GiftPlugin plugin;

    GiftCommand(GiftPlugin plugin) {
        this.plugin = plugin;
    }

    // ---- Versand: "/gift Spieler [Botschaft] | hand Spieler [Botschaft] | admin Spieler | reload" ----

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both commands share this executor; /gifts is recognised by its registered name rather
        // than the label, which also covers aliases.
        if (command.getName().equalsIgnoreCase("gifts")) return gifts(sender, args);

        // Only the first word is lower-cased for keyword matching; the player name and message
        // keep their case.
        String first = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        // Reload geht auch von der Konsole.
        if (first.equals("reload")) {
            if (plugin.allowed(sender, "skgift.admin")) {
                plugin.reload();
                plugin.message(sender, "reloaded", Map.of());
            }
            return true;
        }

        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only", Map.of());
            return true;
        }

        if (first.isEmpty()) {
            plugin.message(player, "usage", Map.of());
            return true;
        }

        // Admin-Einsicht "/gift admin Spieler": oeffnet die Geschenkliste des Spielers.
        if (first.equals("admin")) {
            if (!plugin.allowed(player, "skgift.admin")) return true;
            if (args.length < 2) {
                plugin.message(player, "usage-admin", Map.of());
                return true;
            }
            var holder = plugin.names().find(args[1]);
            if (holder == null) {
                plugin.refuse(player, "unknown-player", Map.of("player", args[1]));
                return true;
            }
            GiftsMenu.show(plugin, player, holder.id(), holder.name(), 0);
            return true;
        }

        // Sending needs both skgift.use and skgift.send.
        if (!plugin.allowed(player, "skgift.use") || !plugin.allowed(player, "skgift.send")) return true;

        if (!plugin.settings().getBoolean("gifts.enabled", true)) {
            plugin.refuse(player, "gifts-disabled", Map.of());
            return true;
        }

        boolean handMode = first.equals("hand");
        // In hand mode the player name is the second word: "/gift hand Name hi" targets Name with
        // message "hi", otherwise it is "/gift Name hi".
        int playerIndex = handMode ? 1 : 0;
        if (args.length <= playerIndex) {
            plugin.message(player, "usage", Map.of());
            return true;
        }

        var target = plugin.names().find(args[playerIndex]);
        if (target == null) {
            plugin.refuse(player, "unknown-player", Map.of("player", args[playerIndex]));
            return true;
        }
        // Compared by UUID, so one's own name in any spelling still counts as self.
        if (target.id().equals(player.getUniqueId())) {
            plugin.refuse(player, "send-self", Map.of());
            return true;
        }

        // Botschaft = alles hinter dem Spielernamen.
        String message = message(player, Arrays.copyOfRange(args, playerIndex + 1, args.length));
        if (message == null) return true; // schon gemeldet

        if (!plugin.gifts().maySend(player)) return true;

        // Hand mode takes the item straight from the main hand; otherwise the box GUI collects
        // items and sends on its button.
        if (handMode) hand(player, target, message);
        else new GiftBoxMenu(player, plugin, target.id(), target.name(), message).open();
        return true;
    }

    /** Botschaft normalisieren, pruefen, melden bei Verstoss (null). */
    private String message(Player player, String[] words) {
        // No words means no message and needs no permission.
        if (words.length == 0) return "";
        if (!player.hasPermission("skgift.message")) {
            plugin.refuse(player, "message-no-permission", Map.of());
            return null;
        }
        // Farbcodes zaehlen NICHT zur Laenge - sie werden entfernt, gemessen wird der reine Text.
        String clean = Text.strip(Text.chat(String.join(" ", words))).trim();
        // At least 1 even when configured as 0 or negative; with 80, an 81-character text is
        // refused.
        int max = Math.max(1, plugin.settings().getInt("gifts.message-max-length", 80));
        if (clean.length() > max) {
            plugin.refuse(player, "message-too-long", Map.of("max", String.valueOf(max)));
            return null;
        }
        return clean;
    }

    /** "/gift hand": verschickt den Stapel in der Haupthand. Entnommen wird erst in
     *  take(), und nur wenn noch ein gleicher Stapel in mindestens dieser Menge in der
     *  Hand liegt. */
    private void hand(Player player, NameIndex.Target target, String message) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir() || held.getAmount() <= 0) {
            plugin.refuse(player, "send-nothing-hand", Map.of());
            return;
        }
        // Snapshot taken now; valid() later requires a similar stack of at least this amount, so
        // swapping the held item in between cancels the send.
        ItemStack expected = held.clone();
        plugin.gifts().send(player, target, message, new Gifts.Source() {
            @Override
            public boolean valid() {
                ItemStack now = player.getInventory().getItemInMainHand();
                return now != null && now.isSimilar(expected) && now.getAmount() >= expected.getAmount();
            }

            @Override
            public List<ItemStack> peek() {
                return List.of(expected.clone());
            }

            @Override
            public void take() {
                ItemStack now = player.getInventory().getItemInMainHand();
                // Only the snapshot amount is removed: holding 20 with a snapshot of 16 leaves 4;
                // equal amounts empty the hand. Assumes valid() still holds.
                int rest = now.getAmount() - expected.getAmount();
                if (rest > 0) {
                    ItemStack shrunk = now.clone();
                    shrunk.setAmount(rest);
                    player.getInventory().setItemInMainHand(shrunk);
                } else {
                    player.getInventory().setItemInMainHand(null);
                }
            }

            @Override
            public void released() {
            }
        });
    }

    // ---- Abholung: "/gifts" ----

    private boolean gifts(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only", Map.of());
            return true;
        }
        if (!plugin.allowed(player, "skgift.use")) return true;

        // "open" or "claim" call deliver directly instead of showing the menu.
        if (args.length > 0 && (args[0].equalsIgnoreCase("open") || args[0].equalsIgnoreCase("claim"))) {
            plugin.gifts().deliver(player, null, true, null);
            return true;
        }
        GiftsMenu.show(plugin, player);
        return true;
    }

    // ---- Tab ----

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("gifts")) {
            // Only "open" is suggested, although "claim" is accepted as well.
            return args.length == 1 ? filter(List.of("open"), args[0]) : List.of();
        }
        // Spielernamen + Schluesselwoerter; admin/reload nur mit Admin-Recht.
        if (args.length == 1) {
            // online returns a fresh mutable list, so the keywords can be appended.
            var names = online(sender);
            names.add("hand");
            if (sender.hasPermission("skgift.admin")) {
                names.add("admin");
                names.add("reload");
            }
            return filter(names, args[0]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("hand") || args[0].equalsIgnoreCase("admin"))) {
            return filter(online(sender), args[1]);
        }
        return List.of();
    }

    private static List<String> online(CommandSender sender) {
        var names = new ArrayList<String>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            // The sender and players they cannot see are left out, so completion does not reveal
            // hidden players.
            if (!other.equals(sender) && Players.canSee(sender, other)) {
                names.add(other.getName());
            }
        }
        return names;
    }

    private static List<String> filter(List<String> hits, String typed) {
        // Case-insensitive prefix match that keeps the original spelling; empty input matches
        // every entry.
        String lower = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String hit : hits) {
            if (hit.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(hit);
        }
        return out;
    }
}
