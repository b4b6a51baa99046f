/*
 * Base of a chest menu: the menu holds its own inventory, builds it from title(), rows() and
 * draw() when opened, and receives the clicks and the close of its view through MenuListener.
 * Clicks are cancelled before onClick unless cancelByDefault() says otherwise.
 */
package net.beltaza.gift.lib.gui;

import net.beltaza.gift.lib.platform.Scheduler;
import net.beltaza.gift.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Ein Kisten-Menue fuer einen Spieler.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    /** Das Plugin, dessen Klassen dieses Menue stellen. */
    private final Plugin plugin;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
        this.plugin = JavaPlugin.getProvidingPlugin(getClass());
    }

    protected abstract String title();

    protected abstract int rows();

    protected abstract void draw();

    protected void onClick(InventoryClickEvent event) {
    }

    protected void onClose(InventoryCloseEvent event) {
    }

    /** Ob Klicks vor onClick gesperrt werden. */
    protected boolean cancelByDefault() {
        return true;
    }

    /** Baut das Inventar neu und oeffnet es dem Betrachter. */
    public void open() {
        inventory = Bukkit.createInventory(this, Math.max(1, Math.min(6, rows())) * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Eine Kopie des Gegenstands, nur zur Anzeige. */
    public static ItemStack displayOnly(ItemStack item) {
        return item == null ? null : item.clone();
    }

    /**
     * Fuehrt die Aufgabe einen Tick spaeter auf dem Scheduler des Betrachters aus - Bukkit erlaubt
     * kein Oeffnen oder Schliessen im Klick-Handler.
     */
    protected void spaeter(Runnable task) {
        Scheduler.atEntity(plugin, viewer, task);
    }

    /** Ob der Klick die Slots dieses Menues selbst getroffen hat. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return event.getRawSlot() >= 0 && event.getRawSlot() < event.getView().getTopInventory().getSize();
    }

    /** Ob das Menue zu diesem Plugin gehoert. */
    public boolean isOwnedBy(Plugin owner) {
        return plugin == owner;
    }
}
