/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

/** Display name and lore, the meta the stand-in keeps. */
final class SimpleItemMeta implements ItemMeta {
    /**
     * Only a display name and lore are kept, unlike Bukkit's real item meta, which also holds
     * enchantments, item flags and other data.
     */
    private String displayName;
    private List<String> lore;

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    boolean isEmpty() {
        return displayName == null && !hasLore();
    }

    @Override
    public SimpleItemMeta clone() {
        SimpleItemMeta copy = new SimpleItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SimpleItemMeta that && Objects.equals(displayName, that.displayName)
                && Objects.equals(hasLore() ? lore : null, that.hasLore() ? that.lore : null);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, hasLore() ? lore : null);
    }
}
