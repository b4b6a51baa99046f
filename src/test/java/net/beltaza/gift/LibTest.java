/*
 * The lib's own rules: completing config files, placeholders, menu layouts, the yaml storage and
 * a start that fails on an unknown storage type.
 */
package net.beltaza.gift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.beltaza.gift.lib.gui.MenuConfig;
import net.beltaza.gift.lib.storage.Storage;
import net.beltaza.gift.lib.storage.StorageFactory;
import net.beltaza.gift.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class LibTest extends ServerTest {

    /**
     * Resolves a name inside the plugin's data folder, under the per-test temporary folder, where
     * the running plugin keeps settings.yml and its menu files.
     */
    private File data(String file) {
        return new File(folder, "plugins/SKGift/" + file);
    }

    /**
     * Loads the file, parses the given YAML text into that configuration and saves it back, so a
     * test can set a file's keys from literal text.
     */
    private void edit(String file, String text) throws Exception {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(data(file));
        yaml.loadFromString(text);
        yaml.save(data(file));
    }

    @Test
    void configFilesGetMissingKeysBackButNotInsideOwnSections() throws Exception {
        // Three kinds of user edits come before the reload: a top-level key is removed and another
        // changed in settings.yml, a key inside the menu's own items.send section is removed and
        // the whole lines section dropped, and menu-preview.yml is cut down to a lone title.
        YamlConfiguration settings = YamlConfiguration.loadConfiguration(data("settings.yml"));
        settings.set("gifts.max-waiting", null);
        settings.set("prefix", "[mine] ");
        settings.save(data("settings.yml"));
        YamlConfiguration box = YamlConfiguration.loadConfiguration(data("menu-box.yml"));
        box.set("items.send.name", null);
        box.set("lines", null);
        box.save(data("menu-box.yml"));
        edit("menu-preview.yml", "menu:\n  title: mine\n");

        // reload re-reads the files and puts back missing defaults, and the assertions below pin
        // what is restored and what is left as the user wrote it.
        plugin.reload();

        settings = YamlConfiguration.loadConfiguration(data("settings.yml"));
        // The removed key returns with its default of 27, while the changed prefix is kept; the 0
        // fallback would show if the key had not come back.
        assertEquals(27, settings.getInt("gifts.max-waiting", 0));
        assertEquals("[mine] ", settings.getString("prefix"));
        box = YamlConfiguration.loadConfiguration(data("menu-box.yml"));
        // A key removed inside an item's own section is not restored, but the lines section,
        // missing as a whole, comes back with its default text.
        assertFalse(box.contains("items.send.name"));
        assertEquals("&7(no message)", box.getString("lines.no-message"));
        YamlConfiguration preview = YamlConfiguration.loadConfiguration(data("menu-preview.yml"));
        assertEquals("mine", preview.getString("menu.title"));
        // The missing items section returns even though menu.title keeps the user's value "mine".
        assertEquals("open", preview.getString("items.open.action"));
    }

    @Test
    void placeholdersAreFilledByName() {
        // Each %name% is replaced from the map, and %c% has no entry, so it stays as written.
        assertEquals("1 and 2 %c%", Text.apply("%a% and %b% %c%", Map.of("a", "1", "b", "2")));
        // A null text yields an empty string rather than null.
        assertEquals("", Text.apply(null, Map.of()));
        // chat turns the & codes into colour codes and strip removes them again, so "&ahel&llo"
        // comes back as "hello".
        assertEquals("hello", Text.strip(Text.chat("&ahel&llo")));
    }

    @Test
    void menuLayoutsNameActionsPageAndFill() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        // The layout has seven rows and a three-character second row. The symbols a and b have no
        // usable item, and broken names a material that does not exist. The logger below collects
        // the warnings these produce.
        yaml.loadFromString("""
                menu:
                  title: t
                  filler-symbol: "#"
                  content-symbol: c
                  layout: ["#p#ccc#n#", "abc", "#########", "#########", "#########", "#########", "#########"]
                items:
                  filler: {symbol: "#", material: GRAY_STAINED_GLASS_PANE}
                  previous: {symbol: p, material: ARROW, name: "&eback to %page%", action: previous}
                  next: {symbol: n, material: ARROW, action: next}
                  broken: {symbol: b, material: NOPE}
                """);
        List<String> warnings = new ArrayList<>();
        // With parent handlers off, this anonymous logger sends each record only to the list, so
        // the warnings from load can be counted without reaching the console.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        MenuConfig config = MenuConfig.load(yaml, "menu.layout", logger);
        // Exactly five warnings are expected, and the list is printed if the count differs.
        assertEquals(5, warnings.size(), warnings.toString());
        // The seven layout rows are cut to six, the most a 54-slot inventory holds.
        assertEquals(6, config.rows());
        // Slots count nine per row: c sits at 3, 4 and 5 in row 0 and at index 2 of row 1, which
        // gives 9 + 2 = 11.
        assertEquals(List.of(3, 4, 5, 11), config.layout().slotsOf('c'));
        // Slot 1 holds p, whose item has the action previous. Slot 0 holds filler, which has no
        // action.
        assertEquals("previous", config.actionAt(1));
        assertNull(config.actionAt(0));
        // An item whose material cannot be found is not loaded.
        assertNull(config.item("broken"));

        Inventory inventory = Bukkit.createInventory(null, 54);
        // render fills the name placeholders, giving "back to 2", and leaves content slots such as
        // 3 empty.
        config.render(inventory, Map.of("page", "2"), 'c');
        assertEquals("§eback to 2", inventory.getItem(1).getItemMeta().getDisplayName());
        assertNull(inventory.getItem(3));
        // Page index 1 of 2 is the last page, so previous stays an arrow and next, at slot 7,
        // becomes filler.
        config.paging(inventory, 1, 2);
        assertEquals(Material.ARROW, inventory.getItem(1).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, inventory.getItem(7).getType());
        // Page index 0 is the first page, so nothing comes before it and slot 1 turns to filler.
        config.paging(inventory, 0, 2);
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, inventory.getItem(1).getType());
        config.render(inventory, Map.of(), 'c');
        // fill covers only the named item's slots with filler, so previous keeps its arrow at slot
        // 1.
        config.fill(inventory, "next");
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, inventory.getItem(7).getType());
        assertEquals(Material.ARROW, inventory.getItem(1).getType());
    }

    @Test
    void yamlStorageKeepsEntriesAcrossCloseAndReopen() {
        YamlConfiguration section = new YamlConfiguration();
        // An empty section has no type key, and this test shows it gives the yaml storage. The
        // same section is reused, so the reopened storage reads what the first one left.
        Storage storage = StorageFactory.baue(plugin, section);
        storage.write("test-ns", "one", Map.of("a", "1", "b", "x y"));
        storage.write("test-ns", "two", Map.of("a", "2"));
        // Deleting two before close means the reopened storage finds only one entry in the
        // namespace.
        storage.delete("test-ns", "two");
        storage.close();
        Storage reopened = StorageFactory.baue(plugin, section);
        assertEquals(Map.of("a", "1", "b", "x y"), reopened.read("test-ns", "one"));
        assertNull(reopened.read("test-ns", "two"));
        assertEquals(1, reopened.readAll("test-ns").size());

        // An unknown type is refused with an IllegalArgumentException whose message names the bad
        // value.
        section.set("type", "nonsense");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> StorageFactory.baue(plugin, section))
                .getMessage().contains("nonsense"));
    }

    @Test
    void anUnknownStorageTypeFailsTheStart() throws Exception {
        // The server is stopped first so that settings.yml can be edited on disk before the next
        // start reads it.
        stop();
        File settings = data("settings.yml");
        // The text is replaced directly rather than loaded and saved as YAML, so the rest of the
        // file stays as written. If "type: yaml" is absent, nothing changes and the assertions
        // below fail.
        Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("type: yaml", "type: nonsense"));
        start();
        assertTrue(logged("Startup failed - check plugins/SKGift/settings.yml"));
        assertFalse(plugin.isEnabled());
        // With the plugin disabled its command is not available, so the server answers Unknown
        // command.
        server.join("Alice").performCommand("gift");
        assertTrue(logged("[Alice] chat: Unknown command."));
    }
}
