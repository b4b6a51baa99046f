/* Stand-in Bukkit server (stubs/, not the real Minecraft server): does the host's part for SKGift, plainly. */
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The top inventory's raw slots first, then the player's: 27 storage slots (9-35), then the hotbar (0-8). */
final class StandInView implements InventoryView {
    private final StandInPlayer player;
    private final StandInInventory top;

    StandInView(StandInPlayer player, StandInInventory top) {
        this.player = player;
        this.top = top;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return top.title;
    }

    @Override
    public ItemStack getCursor() {
        return player.cursor;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }

    @Override
    public int countSlots() {
        // Bukkit's own crafting view also counts armour and off-hand slots; this stub adds only
        // the 36 storage and hotbar slots to any top inventory.
        return top.getSize() + 36;
    }
}
