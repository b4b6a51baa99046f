/*
 * Operations over the menus open on the server.
 */
package net.beltaza.gift.lib.gui;

import java.util.function.Predicate;

import net.beltaza.gift.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Offene Menues.
 */
public final class Menus {

    private Menus() {
    }

    /**
     * Schliesst die Ansicht jedes Spielers, dessen oberes Inventar einem Halter gehoert, den der
     * Filter annimmt. Auf Folia auf dem Thread des Spielers.
     */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> filter) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!filter.test(player.getOpenInventory().getTopInventory().getHolder())) continue;
            if (Scheduler.folia()) Scheduler.atEntity(plugin, player, player::closeInventory);
            else player.closeInventory();
        }
    }
}
