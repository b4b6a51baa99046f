/*
 * The layout of a menu file: a title, 1 to 6 rows of 9 symbols, a filler symbol and the items
 * under "items", each standing where its symbol stands (an item without a symbol is a template
 * that the menu builds itself). Layout problems are logged as warnings and never thrown.
 */
package net.beltaza.gift.lib.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;

/**
 * Titel, Layout und Gegenstaende eines Menues.
 */
public final class MenuConfig {

    private final String title;
    private final char fillerSymbol;
    private final Layout layout;
    private final Map<String, ItemSpec> items;

    private MenuConfig(String title, char fillerSymbol, Layout layout, Map<String, ItemSpec> items) {
        this.title = title;
        this.fillerSymbol = fillerSymbol;
        this.layout = layout;
        this.items = items;
    }

    /** Die Slots des Menues, Zeile fuer Zeile, als Symbole. */
    public static final class Layout {
        private final List<String> rows;

        Layout(List<String> rows) {
            this.rows = rows;
        }

        char symbolAt(int slot) {
            return slot < 0 || slot >= rows.size() * 9 ? ' ' : rows.get(slot / 9).charAt(slot % 9);
        }

        /** Die Slots, in Reihenfolge, an denen das Symbol steht. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < rows.size() * 9; slot++) {
                if (symbolAt(slot) == symbol) slots.add(slot);
            }
            return slots;
        }
    }

    /**
     * Liest das Menue: das Layout unter {@code layoutPath}, Titel, Fuell- und Inhaltssymbol daneben,
     * die Gegenstaende unter "items".
     */
    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger logger) {
        int dot = layoutPath.lastIndexOf('.');
        String base = dot < 0 ? "" : layoutPath.substring(0, dot + 1);
        String title = yaml.getString(base + "title", "");
        String filler = yaml.getString(base + "filler-symbol", "#");
        char fillerSymbol = filler == null || filler.isEmpty() ? '#' : filler.charAt(0);

        List<String> rows = new ArrayList<>();
        for (String row : yaml.getStringList(layoutPath)) {
            if (row.length() != 9) {
                logger.warning(layoutPath + ": row \"" + row + "\" is not 9 symbols wide - padded or cut.");
                row = (row + String.valueOf(fillerSymbol).repeat(9)).substring(0, 9);
            }
            rows.add(row);
        }
        if (rows.size() > 6) {
            logger.warning(layoutPath + ": more than 6 rows - only the first 6 are used.");
            rows = new ArrayList<>(rows.subList(0, 6));
        }
        if (rows.isEmpty()) {
            logger.warning(layoutPath + ": no layout - one empty row is used.");
            rows.add(String.valueOf(fillerSymbol).repeat(9));
        }

        Map<String, ItemSpec> items = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("items");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                ConfigurationSection item = section.getConfigurationSection(name);
                if (item == null) continue;
                String materialName = item.getString("material", "");
                Material material = Material.matchMaterial(materialName);
                if (material == null) {
                    logger.warning("items." + name + ": unknown material '" + materialName + "' - item left out.");
                    continue;
                }
                String symbol = item.getString("symbol", "");
                items.put(name, new ItemSpec(symbol.isEmpty() ? null : symbol.charAt(0), material,
                        item.getString("name"), item.getStringList("lore"), item.getString("action")));
            }
        }

        MenuConfig config = new MenuConfig(title, fillerSymbol, new Layout(rows), items);
        String content = yaml.getString(base + "content-symbol", "");
        Set<Character> unnamed = new LinkedHashSet<>();
        for (String row : rows) {
            for (char symbol : row.toCharArray()) {
                if (symbol != ' ' && content.indexOf(symbol) != 0 && config.itemFor(symbol) == null) unnamed.add(symbol);
            }
        }
        for (char symbol : unnamed) logger.warning(layoutPath + ": no item has the symbol '" + symbol + "'.");
        return config;
    }

    private ItemSpec itemFor(char symbol) {
        for (ItemSpec item : items.values()) {
            if (item.symbol() != null && item.symbol() == symbol) return item;
        }
        return null;
    }

    public String title() {
        return title;
    }

    /** Zeilen des Layouts, 1 bis 6. */
    public int rows() {
        return layout.rows.size();
    }

    public char fillerSymbol() {
        return fillerSymbol;
    }

    public Layout layout() {
        return layout;
    }

    /** Jeder Slot, dessen Symbol einen Gegenstand nennt, bekommt ihn; Inhaltsslots bleiben, wie sie sind. */
    public void render(Inventory inventory, Map<String, String> values, char contentSymbol) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            char symbol = layout.symbolAt(slot);
            if (symbol == contentSymbol) continue;
            ItemSpec item = itemFor(symbol);
            if (item != null) inventory.setItem(slot, item.build(values));
        }
    }

    /** Die Aktion des Gegenstands an diesem Slot, oder null. */
    public String actionAt(int slot) {
        ItemSpec item = itemFor(layout.symbolAt(slot));
        return item == null ? null : item.action();
    }

    /** Der Gegenstand dieses Namens, oder null. */
    public ItemSpec item(String name) {
        return items.get(name);
    }

    /** "previous" zeigt auf der ersten Seite das Fuellstueck, "next" auf der letzten. */
    public void paging(Inventory inventory, int page, int pages) {
        if (page <= 0) fill(inventory, "previous");
        if (page >= pages - 1) fill(inventory, "next");
    }

    /** Jeder Slot mit dieser Aktion zeigt das Fuellstueck. */
    public void fill(Inventory inventory, String action) {
        ItemSpec filler = itemFor(fillerSymbol);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (action.equals(actionAt(slot))) {
                inventory.setItem(slot, filler == null ? null : Menu.displayOnly(filler.build(Map.of())));
            }
        }
    }
}
