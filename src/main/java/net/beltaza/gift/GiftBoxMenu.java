/*
 * A chest menu in which a player lays items into configured content slots and sends them to one
 * recipient by clicking a slot whose action is "send". Clicks are allowed by default; onClick,
 * backed up by GiftListener.onClickFinal, cancels anything touching display slots, blocked items
 * or a frozen box. Sending goes through plugin.gifts().send with a Gifts.Source: valid and peek
 * let the sender inspect the slots, take empties them and marks the box sent, released ends the
 * pending state. Closing, or a "shutdown" call to returnItems, hands unsent items back, and the
 * sent and returned flags let items leave the box only once.
 */
package net.beltaza.gift;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.gift.lib.gui.Menu;
import net.beltaza.gift.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Die Geschenkbox: in die Content-Slots werden Items gelegt, der Knopf mit der
 * Aktion "send" verschickt sie. Schliessen ohne Versand gibt alles zurueck; der
 * Versand nimmt die Items erst in take() aus der Box.
 */
public final class GiftBoxMenu extends Menu {

    private final GiftPlugin plugin;
    private final MenuFile file;
    private final UUID to;
    private final String toName;
    private final String message;

    /** Ein Versand laeuft - ein zweiter Klick auf den Knopf wird ignoriert. */
    private boolean pending;
    /** Nach erfolgreichem Versand gesetzt - damit das spaetere Schliessen (onClose)
     *  die verschickten Items nicht ein zweites Mal zurueckgibt. */
    private boolean sent;
    /** Rueckgabe lief schon. */
    private boolean returned;
    /** Close-Event war da. */
    private boolean closed;

    public GiftBoxMenu(Player viewer, GiftPlugin plugin, UUID to, String toName, String message) {
        super(viewer);
        this.plugin = plugin;
        this.file = plugin.boxMenu();
        this.to = to;
        this.toName = toName == null ? "?" : toName;
        this.message = message == null ? "" : message;
    }

    String viewerName() {
        return viewer.getName();
    }

    /**
     * Placeholder values for title and layout: the recipient name, the message or the menu file's
     * "no-message" line when none was given, and the number of content slots.
     */
    private Map<String, String> values() {
        var values = new HashMap<String, String>();
        values.put("player", toName);
        values.put("message", message.isEmpty() ? file.line("no-message") : message);
        values.put("slots", String.valueOf(file.contentSlots().size()));
        return values;
    }

    @Override
    protected String title() {
        return Text.apply(file.config().title(), values());
    }

    @Override
    protected int rows() {
        return file.config().rows();
    }

    /** Klicks bleiben grundsaetzlich erlaubt; onClick sperrt alles ausser den Content-Slots. */
    @Override
    protected boolean cancelByDefault() {
        return false;
    }

    @Override
    public void open() {
        // Vor dem Oeffnen registrieren.
        plugin.openBoxes().add(this);
        // The box stays listed in openBoxes until take() or onClose removes it.
        super.open();
    }

    @Override
    protected void draw() {
        Inventory inv = getInventory();
        // Renders first, then turns every non-content slot into a display-only item, so only
        // content slots can hold real items.
        file.config().render(inv, values(), file.contentSymbol());
        // Alles ausserhalb der Content-Slots wird zum reinen Anzeige-Item;
        // leere Slots bekommen eine Fuellscheibe.
        List<Integer> content = file.contentSlots();
        for (int i = 0; i < inv.getSize(); i++) {
            if (content.contains(i)) continue;
            ItemStack shown = inv.getItem(i);
            if (shown == null || shown.getType().isAir()) {
                inv.setItem(i, Menu.displayOnly(fillerFallback()));
                continue;
            }
            inv.setItem(i, Menu.displayOnly(shown));
        }
    }

    /** Neutrale Fuellscheibe ohne Namen. */
    private ItemStack fillerFallback() {
        var glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        var meta = glass.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            glass.setItemMeta(meta);
        }
        return glass;
    }

    boolean isContent(int slot) {
        // Bounds-checked so raw slots of the player's own inventory, numbered from the box size
        // upward, never count as content.
        return slot >= 0 && slot < getInventory().getSize() && file.contentSlots().contains(slot);
    }

    /** Die Box ist gesperrt, solange ein Versand laeuft, sowie nach Versand,
     *  Rueckgabe oder Schliessen. */
    boolean frozen() {
        return pending || sent || returned || closed;
    }

    @Override
    protected void onClick(InventoryClickEvent e) {
        if (frozen()) {
            e.setCancelled(true);
            return;
        }
        // Doppelklick-Sammeln wuerde auch aus den Anzeige-Slots ziehen.
        InventoryAction action = e.getAction();
        // UNKNOWN actions are refused too, since their effect on the slots cannot be checked.
        if (action == InventoryAction.COLLECT_TO_CURSOR || action == InventoryAction.UNKNOWN) {
            e.setCancelled(true);
            return;
        }
        int raw = e.getRawSlot();
        int topSize = getInventory().getSize();        // Slots 0..topSize-1 = die Box selbst
        if (raw >= 0 && raw < topSize) {
            // Every non-content slot of the box is cancelled; if its configured action is "send",
            // the click starts a send instead.
            if (!isContent(raw)) {
                e.setCancelled(true);
                if ("send".equals(file.config().actionAt(raw))) trySend();
                return;
            }
            // Beim Hotbar-Tausch kommt das Item aus der Hotbar, nicht vom Cursor.
            ItemStack incoming = e.getCursor();
            if (action == InventoryAction.HOTBAR_SWAP && e.getHotbarButton() >= 0) {
                incoming = viewer.getInventory().getItem(e.getHotbarButton());
            }
            // A content-slot click goes through unless the arriving item is blocked; with an empty
            // cursor the check passes.
            if (refuseBlocked(incoming)) e.setCancelled(true);
            return;
        }
        // Unten (Spielerinventar): nur das Schieben in die Box wird geprueft.
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY && refuseBlocked(e.getCurrentItem())) {
            e.setCancelled(true);
        }
    }

    /** Gesperrte Items duerfen nicht in die Box; der Spieler bekommt eine Meldung. */
    private boolean refuseBlocked(ItemStack item) {
        // Null or air never counts as blocked; the refusal message names the item.
        if (item == null || item.getType().isAir() || !plugin.gifts().blocked(item.getType())) return false;
        plugin.refuse(viewer, "send-blocked", Map.of("item", Gifts.name(item)));
        return true;
    }

    /** Versand des aktuellen Box-Inhalts; die Items werden erst in take() entfernt. */
    private void trySend() {
        // pending stays true until released() is called, so repeated clicks before the send
        // finishes start no second send.
        if (pending) return;
        pending = true;
        plugin.gifts().send(viewer, new NameIndex.Target(to, toName), message, new Gifts.Source() {
            /** Nur gueltig, solange genau diese Box noch offen ist. */
            @Override
            public boolean valid() {
                // False once the box was closed, returned or sent, or when the viewer's top
                // inventory is no longer this box.
                return !closed && !returned && !sent
                        && viewer.getOpenInventory().getTopInventory().getHolder() == GiftBoxMenu.this;
            }

            /** Kopien der Items, die gerade in den Content-Slots liegen. */
            @Override
            public List<ItemStack> peek() {
                List<ItemStack> result = new ArrayList<>();
                for (int slot : file.contentSlots()) {
                    ItemStack item = getInventory().getItem(slot);
                    if (item != null && !item.getType().isAir() && item.getAmount() > 0) result.add(item.clone());
                }
                return result;
            }

            /** Leert die Content-Slots und schliesst die Box einen Tick spaeter. */
            @Override
            public void take() {
                for (int slot : file.contentSlots()) getInventory().setItem(slot, null);
                // Set right after the slots are emptied, so the onClose caused by the delayed
                // close finds sent true and returnItems hands nothing back.
                sent = true;
                plugin.openBoxes().remove(GiftBoxMenu.this);
                spaeter(() -> {
                    // Checked again when the task runs, so another inventory the viewer opened
                    // meanwhile is left open.
                    if (viewer.getOpenInventory().getTopInventory().getHolder() == GiftBoxMenu.this) {
                        viewer.closeInventory();
                    }
                });
            }

            @Override
            public void released() {
                pending = false;
            }
        });
    }

    @Override
    protected void onClose(InventoryCloseEvent e) {
        // closed freezes the box, so a send still pending sees valid() return false.
        closed = true;
        plugin.openBoxes().remove(this);
        returnItems("close");
    }

    /** Rueckgabe der eingelegten Items: ins Inventar, was passt; der Rest wird fuer
     *  den Besitzer aufbewahrt. Bei "shutdown" wird alles direkt aufbewahrt. */
    void returnItems(String cause) {
        // Runs at most once and never after a send; the content slots are emptied before anything
        // is handed out.
        if (returned || sent) return;
        returned = true;
        List<ItemStack> left = new ArrayList<>();
        Inventory inv = getInventory();
        for (int slot : file.contentSlots()) {
            ItemStack item = inv.getItem(slot);
            if (item != null && !item.getType().isAir()) left.add(item);
            inv.setItem(slot, null);
        }
        if (left.isEmpty()) return;
        // On shutdown nothing goes into the inventory; all items are stored for the viewer.
        if ("shutdown".equals(cause)) {
            plugin.gifts().keepForOwner(viewer.getUniqueId(), viewer.getName(), left);
            return;
        }
        List<ItemStack> rest = new ArrayList<>();
        // addItem returns the parts that did not fit; e.g. a full stack plus a stack that fits
        // only partly leave one remainder stack.
        for (ItemStack item : left) rest.addAll(viewer.getInventory().addItem(item).values());
        if (rest.isEmpty()) return;
        plugin.gifts().keepForOwner(viewer.getUniqueId(), viewer.getName(), rest);
        if (!"shutdown".equals(cause)) {
            // count is the number of leftover stacks, not the total number of items.
            plugin.message(viewer, "box-kept", Map.of("count", String.valueOf(rest.size())));
        }
    }
}
