/* Stand-in Bukkit server (stubs/, not the real Minecraft server): does the host's part for SKGift, plainly. */
package standin;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 slots: 0-8 the hotbar, the main hand always slot 0. */
final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    StandInPlayerInventory(InventoryHolder holder) {
        super(holder, 36, "Inventory");
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack hand = getItem(0);
        return hand == null ? new ItemStack(org.bukkit.Material.AIR, 0) : hand;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
