/* Stand-in Bukkit server (stubs/, not the real Minecraft server): does the host's part for SKGift, plainly. */
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A row of slots; setItem keeps a copy, getItem hands out the stack that lies there. */
class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    final String title;
    final ItemStack[] items;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = empty(item) ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int rest = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < items.length && rest > 0; slot++) {
                ItemStack there = items[slot];
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int moved = Math.min(rest, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    rest -= moved;
                }
            }
            for (int slot = 0; slot < items.length && rest > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(rest, max));
                    items[slot] = put;
                    rest -= put.getAmount();
                }
            }
            if (rest > 0) {
                // The leftover is a fresh copy and the argument keeps its amount; Bukkit says some
                // implementations instead set the argument's amount to what was not placed.
                ItemStack over = item.clone();
                over.setAmount(rest);
                left.put(i, over);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        return Arrays.copyOf(items, items.length);
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Too many items");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
