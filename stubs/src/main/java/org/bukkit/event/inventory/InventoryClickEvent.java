/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click into an open view; the server applies it only when no handler cancelled it. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, int key) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.hotbarKey = key;
    }

    public HumanEntity getWhoClicked() {
        return transaction.getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot number inside the clicked inventory. */
    public int getSlot() {
        return transaction.convertSlot(rawSlot);
    }

    public ItemStack getCurrentItem() {
        return transaction.getItem(rawSlot);
    }

    public ItemStack getCursor() {
        return transaction.getCursor();
    }

    public InventoryAction getAction() {
        return action;
    }

    public int getHotbarButton() {
        return hotbarKey;
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
