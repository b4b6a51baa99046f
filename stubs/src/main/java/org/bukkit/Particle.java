/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit;

import org.bukkit.inventory.ItemStack;

/** The particles that SKGift's settings and tests name. */
public enum Particle implements Keyed {
    TOTEM_OF_UNDYING(Void.class),
    HAPPY_VILLAGER(Void.class),
    ITEM(ItemStack.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.of(this);
    }
}
