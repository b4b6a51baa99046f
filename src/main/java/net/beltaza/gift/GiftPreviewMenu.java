/*
 * Shows the items of one gift for viewing only, using the preview menu layout, and lets the
 * recipient accept the gift. The constructor fixes whose gift it is and whether the viewer is only
 * looking in. draw renders the layout and then places the decoded items into the content slots.
 * onClick maps the action of the clicked slot to going back, accepting or closing. Accepting
 * passes the single gift ID to Gifts.deliver and, once that finishes, returns to the gift list if
 * the preview is still open.
 */
package net.beltaza.gift;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.beltaza.gift.lib.gui.Menu;
import net.beltaza.gift.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Vorschau eines einzelnen Geschenks. Layout aus menu-preview.yml (Bereich "c" = Inhalt); "open" nimmt das
 * Geschenk an, "back" führt zurück zur Geschenkliste, "close" schließt das Menü.
 *
 * Für andere als den Empfänger selbst ist die Vorschau nur ein Einblick: ansehen ja, annehmen nein.
 */
public final class GiftPreviewMenu extends Menu {

    private final GiftPlugin plugin;
    private final MenuFile file;
    private final GiftStore.Gift gift;
    private final UUID owner;
    private final String ownerName;
    private final boolean admin;
    private final int backPage;

    /** Ohne Besitzer zeigt das Menü die Geschenke des Betrachters selbst. */
    public GiftPreviewMenu(Player viewer, GiftPlugin plugin, GiftStore.Gift gift, UUID owner, String ownerName, int backPage) {
        super(viewer);
        this.plugin = plugin;
        file = plugin.previewMenu();
        this.gift = gift;
        this.owner = owner == null ? viewer.getUniqueId() : owner;
        this.ownerName = ownerName == null ? viewer.getName() : ownerName;
        // admin is true whenever the viewer is not the owner; with a null owner it is always
        // false, so the viewer may accept.
        admin = !this.owner.equals(viewer.getUniqueId());
        // A negative back page is clamped to 0 so the list always reopens on a valid page.
        this.backPage = Math.max(0, backPage);
    }

    private Map<String, String> values() {
        Map<String, String> values = new HashMap<>();
        values.put("player", ownerName);
        values.put("from", gift == null ? "?" : gift.fromName());
        String message = gift == null ? "" : gift.message();
        // Null or empty messages show the file's "no-message" line instead; "from" falls back to
        // "?" only when there is no gift at all.
        values.put("message", message == null || message.isEmpty() ? file.line("no-message") : message);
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

    @Override
    protected void draw() {
        Inventory inventory = getInventory();
        file.config().render(inventory, values(), file.contentSymbol());
        // Items nur zur Anzeige; überzählige Inhaltsslots bleiben leer.
        List<Integer> slots = file.contentSlots();
        // With no gift, items is null and every content slot is cleared. Example: 5 content slots
        // and 2 items fill slots 0 and 1 and set slots 2 to 4 to null.
        List<ItemStack> items = gift == null ? null : Gifts.decode(gift);
        for (int index = 0; index < slots.size(); index++) {
            ItemStack item = items == null || index >= items.size()
                    ? null
                    : Menu.displayOnly(items.get(index).clone());
            inventory.setItem(slots.get(index), item);
        }
        // When the viewer is only looking in, or there is no gift, the layout's fill is applied to
        // the "open" action.
        if (admin || items == null) {
            file.config().fill(inventory, "open");
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored; only the top menu has actions.
        if (!clickedTopInventory(event)) {
            return;
        }
        String action = file.config().actionAt(event.getSlot());
        if (action == null) {
            return;
        }
        switch (action) {
            case "back" -> GiftsMenu.show(plugin, viewer, owner, ownerName, backPage);
            case "open" -> {
                // This guard mirrors draw, so an insight view can never hand over another player's
                // gift even if an open slot is clicked.
                if (admin || gift == null) {
                    // Einblicke öffnen nichts.
                    return;
                }
                // The callback may run after the player has left or switched menus, so it reopens
                // the list only if the player is online and still has a preview open.
                plugin.gifts().deliver(viewer, Set.of(gift.id()), true, () -> {
                    if (viewer.isOnline()
                            && viewer.getOpenInventory().getTopInventory().getHolder() instanceof GiftPreviewMenu) {
                        GiftsMenu.show(plugin, viewer, owner, ownerName, backPage);
                    }
                });
            }
            case "close" -> spaeter(viewer::closeInventory);
            default -> {}
        }
    }
}
