/*
 * Keeps the name index and gift manager informed of joins and quits and runs a last click check on
 * open gift boxes. onClickFinal repeats GiftBoxMenu's core rules at MONITOR priority, so a click
 * that another listener allowed again still cannot take from display slots or change a frozen box.
 */
package net.beltaza.gift;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Merkt sich Spielernamen beim Betreten, meldet Join/Quit an die Geschenkverwaltung
 * und sichert die Geschenkbox am Ende der Klick-Kette ab.
 */
final class GiftListener implements Listener {

    private final GiftPlugin plugin;

    GiftListener(GiftPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Name und UUID beim Betreten vermerken, damit der Spieler per Name auffindbar ist.
        plugin.names().remember(e.getPlayer().getUniqueId(), e.getPlayer().getName());
        plugin.gifts().onJoin(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        plugin.gifts().onQuit(e.getPlayer());
    }

    /**
     * Letzte Pruefung fuer Klicks in der Geschenkbox. MONITOR: ganz am Ende der Kette;
     * ein noch erlaubter Klick wird gesperrt, wenn die Box eingefroren ist, gesammelt
     * wird oder er einen Nicht-Content-Slot trifft.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onClickFinal(InventoryClickEvent e) {
        // Creative inventory events are skipped, and clicks already cancelled need nothing more.
        if (e instanceof InventoryCreativeEvent) return;
        if (e.isCancelled()) return;
        if (!(e.getView().getTopInventory().getHolder() instanceof GiftBoxMenu box)) return;

        int raw = e.getRawSlot();
        int top = e.getView().getTopInventory().getSize();
        boolean inside = raw >= 0 && raw < top;
        // Raw slots at or above the box size belong to the player's own inventory and stay free
        // unless the box is frozen or the click collects to the cursor.
        if (box.frozen() || e.getAction() == InventoryAction.COLLECT_TO_CURSOR || (inside && !box.isContent(raw))) {
            e.setCancelled(true);
        }
    }
}
