/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private SimpleItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta; changes count only after setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta == null ? new SimpleItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Only this stub's own meta passes the cast, and success is always reported; Bukkit
        // returns false for meta that does not suit the item.
        meta = itemMeta == null ? null : (SimpleItemMeta) itemMeta.clone();
        return true;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.type && hasItemMeta() == stack.hasItemMeta()
                && (!hasItemMeta() || meta.equals(stack.meta));
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.getDisplayName() : "") + "}";
    }

    @Override
    public Map<String, Object> serialize() {
        // Name and lore become top-level keys and no data version is written; Bukkit writes a "v"
        // version and a nested "meta" entry.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("type", type.name());
        if (amount != 1) values.put("amount", amount);
        if (meta != null && meta.hasDisplayName()) values.put("name", meta.getDisplayName());
        if (meta != null && meta.hasLore()) values.put("lore", meta.getLore());
        return values;
    }

    /** The reverse of serialize. */
    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.matchMaterial(String.valueOf(args.get("type")));
        if (type == null) throw new IllegalArgumentException("Unknown material " + args.get("type"));
        ItemStack stack = new ItemStack(type, args.get("amount") instanceof Number n ? n.intValue() : 1);
        if (args.containsKey("name") || args.containsKey("lore")) {
            SimpleItemMeta meta = new SimpleItemMeta();
            meta.setDisplayName((String) args.get("name"));
            meta.setLore((List<String>) args.get("lore"));
            stack.meta = meta;
        }
        return stack;
    }
}
