/* Stand-in Bukkit server (stubs/, not the real Minecraft server): does the host's part for SKGift, plainly. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The start: runs the server in the working folder, 20 ticks a second, and takes lines from standard input. */
public final class Console {
    private final StandInServer server;
    private long resumeAt;

    private Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.start(false);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        Console console = new Console(server);
        long next = System.nanoTime();
        while (true) {
            String line;
            while (server.currentTick() >= console.resumeAt && (line = lines.poll()) != null) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                try {
                    console.handle(line);
                } catch (NumberFormatException notANumber) {
                    server.print("Not a number in: " + line.strip());
                }
            }
            server.tick(1);
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }

    void handle(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        // Only lines starting with a slash reach the command dispatcher; a bare line such as
        // "stop" is a command on a real server console, but here bare lines are the script verbs
        // below.
        if (trimmed.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), trimmed.substring(1));
            return;
        }
        String[] words = trimmed.split(" +");
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (verb.equals("wait")) {
            resumeAt = server.currentTick() + (words.length > 1 ? Long.parseLong(words[1]) : 20);
            return;
        }
        if (words.length < 2) {
            server.print("Unknown line: " + trimmed);
            return;
        }
        if (verb.equals("join")) {
            server.join(words[1]);
            return;
        }
        StandInPlayer player = (StandInPlayer) server.getPlayerExact(words[1]);
        if (player == null) {
            server.print("No player " + words[1] + " is online");
            return;
        }
        switch (verb) {
            case "quit" -> server.quit(player.getName());
            case "op" -> player.setOp(true);
            case "perm" -> {
                if (words.length < 4) server.print("Unknown line: " + trimmed);
                else player.setPermission(words[2], Boolean.parseBoolean(words[3]));
            }
            case "mode" -> player.setGameMode(words.length > 2 && words[2].equalsIgnoreCase("creative")
                    ? GameMode.CREATIVE : GameMode.SURVIVAL);
            case "give" -> give(player, words);
            case "as", "tab" -> {
                int start = line.indexOf('/');
                if (start < 0) {
                    server.print("Unknown line: " + trimmed);
                } else if (verb.equals("as")) {
                    player.performCommand(line.substring(start + 1).strip());
                } else {
                    player.see("completions: " + String.join(", ",
                            server.tabComplete(player, line.substring(start + 1).stripLeading())));
                }
            }
            case "click" -> click(player, words);
            case "close" -> player.closeInventory();
            case "look" -> look(player);
            case "papi" -> player.see("papi: " + PlaceholderAPI.setPlaceholders(player,
                    trimmed.substring(trimmed.indexOf(words[1]) + words[1].length()).strip()));
            default -> server.print("Unknown line: " + trimmed);
        }
    }

    private void give(StandInPlayer player, String[] words) {
        Material material = words.length > 2 ? Material.matchMaterial(words[2]) : null;
        if (material == null || material.isAir()) {
            server.print("Unknown material: " + (words.length > 2 ? words[2] : ""));
            return;
        }
        int amount = words.length > 3 ? Integer.parseInt(words[3]) : 1;
        for (ItemStack over : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), over);
        }
    }

    private void click(StandInPlayer player, String[] words) {
        String how = words.length > 3 ? words[3].toLowerCase(Locale.ROOT) : "left";
        ClickType type = switch (how) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "double" -> ClickType.DOUBLE_CLICK;
            default -> how.matches("key[1-9]") ? ClickType.NUMBER_KEY : null;
        };
        if (words.length < 3 || type == null) {
            server.print("Unknown click: " + String.join(" ", words));
            return;
        }
        player.click(Integer.parseInt(words[2]), type, type == ClickType.NUMBER_KEY ? how.charAt(3) - '1' : -1);
    }

    private void look(StandInPlayer player) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        player.see("view: \"" + org.bukkit.ChatColor.stripColor(view.getTitle()) + "\" (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (top.getItem(slot) != null) player.see("  " + slot + ": " + StandInServer.describe(top.getItem(slot)));
        }
        Inventory own = player.getInventory();
        for (int slot = 0; slot < own.getSize(); slot++) {
            if (own.getItem(slot) != null) {
                player.see("  inventory " + slot + " (raw " + (top.getSize() + (slot < 9 ? slot + 27 : slot - 9))
                        + "): " + StandInServer.describe(own.getItem(slot)));
            }
        }
        player.see("  cursor: " + StandInServer.describe(player.getItemOnCursor()));
    }
}
