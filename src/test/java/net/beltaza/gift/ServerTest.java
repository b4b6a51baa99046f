/*
 * Test base: the stand-in server from stubs/ loads SKGift from the plugin.yml on the class path,
 * in a fresh folder per test, and stops it afterwards.
 */
package net.beltaza.gift;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

abstract class ServerTest {

    @TempDir
    File folder;
    StandInServer server;
    GiftPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(folder, null);
        server.start(true);
        plugin = (GiftPlugin) server.getPluginManager().getPlugin("SKGift");
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        server = null;
    }

    void restart() throws Exception {
        stop();
        start();
    }

    /** Lets the store's writer and the server's ticks take turns until both are done. */
    void settle(int ticks) {
        for (int i = 0; i < ticks; i++) {
            try {
                plugin.store().writer().submit(() -> { }).get();
            } catch (RejectedExecutionException | java.util.concurrent.ExecutionException | InterruptedException closed) {
                // stopped: only ticks are left
            }
            server.tick(1);
        }
    }

    StandInPlayer join(String name) {
        StandInPlayer player = server.join(name);
        settle(50);
        return player;
    }

    void run(StandInPlayer player, String command) {
        player.performCommand(command);
        settle(20);
    }

    void click(StandInPlayer player, int raw, ClickType type) {
        player.click(raw, type, -1);
        settle(20);
    }

    static boolean saw(StandInPlayer player, String text) {
        return player.seen().stream().anyMatch(line -> line.contains(text));
    }

    boolean logged(String text) {
        return server.output().stream().anyMatch(line -> line.contains(text));
    }

    static void give(StandInPlayer player, Material material, int amount) {
        player.getInventory().addItem(new ItemStack(material, amount));
    }

    static int count(StandInPlayer player, Material material) {
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) total += item.getAmount();
        }
        return total;
    }

    /** The gifts waiting in the store for the player. */
    List<GiftStore.Gift> gifts(StandInPlayer player) {
        CompletableFuture<List<GiftStore.Gift>> found = new CompletableFuture<>();
        plugin.store().peek(player.getUniqueId(), found::complete);
        return new ArrayList<>(found.join());
    }

    /** Sends what is put into the sender's main hand with /gift hand. */
    void sendHand(StandInPlayer from, String to, Material material, int amount, String message) {
        from.getInventory().setItemInMainHand(new ItemStack(material, amount));
        from.setPermission("skgift.bypass.cooldown", true);
        run(from, "gift hand " + to + (message.isEmpty() ? "" : " " + message));
    }
}
