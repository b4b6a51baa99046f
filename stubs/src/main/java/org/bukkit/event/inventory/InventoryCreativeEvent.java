/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** A click in the creative inventory. */
public class InventoryCreativeEvent extends InventoryClickEvent {
    public InventoryCreativeEvent(InventoryView view, int rawSlot) {
        super(view, rawSlot, ClickType.LEFT, InventoryAction.PLACE_ALL, -1);
    }
}
