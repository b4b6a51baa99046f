/*
 * One item of a menu file: where it stands, what it looks like and which action a click runs.
 */
package net.beltaza.gift.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.gift.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Ein Gegenstand aus einer Menue-Datei.
 */
public final class ItemSpec {

    private final Character symbol;
    private final Material material;
    private final String name;
    private final List<String> lore;
    private final String action;

    ItemSpec(Character symbol, Material material, String name, List<String> lore, String action) {
        this.symbol = symbol;
        this.material = material;
        this.name = name;
        this.lore = List.copyOf(lore);
        this.action = action;
    }

    Character symbol() {
        return symbol;
    }

    String action() {
        return action;
    }

    /** Der Gegenstand mit gefaerbtem Namen und Lore, Platzhalter ersetzt. */
    public ItemStack build(Map<String, String> values) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        if (name != null) meta.setDisplayName(Text.chat(Text.apply(name, values)));
        if (!lore.isEmpty()) {
            List<String> lines = new ArrayList<>();
            for (String line : lore) lines.add(Text.chat(Text.apply(line, values)));
            meta.setLore(lines);
        }
        item.setItemMeta(meta);
        return item;
    }
}
