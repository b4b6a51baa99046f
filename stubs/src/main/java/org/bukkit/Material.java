/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit;

import java.util.Locale;

/** The materials that SKGift's menu files, settings and tests name, with their stack sizes. */
public enum Material {
    AIR(64),
    STONE(64),
    DIAMOND(64),
    DIAMOND_SWORD(1),
    ENDER_PEARL(16),
    BEDROCK(64),
    BARRIER(64),
    CHEST(64),
    PAPER(64),
    ARROW(64),
    HOPPER(64),
    LIME_DYE(64),
    GRAY_STAINED_GLASS_PANE(64),
    BLACK_STAINED_GLASS_PANE(64);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** By name or key, ignoring case: "diamond", "minecraft:diamond"; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring(10);
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
