/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** Two inventories seen by one player; raw slots count the top one first. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    ItemStack getCursor();

    /** The inventory a raw slot lies in, or null outside both. */
    Inventory getInventory(int rawSlot);

    /** The slot number inside the inventory that the raw slot lies in. */
    int convertSlot(int rawSlot);

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    int countSlots();
}
