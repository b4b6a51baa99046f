/*
 * Starts and stops the gift feature and holds the shared objects that the other classes reach
 * through the package-private accessors. start builds these in dependency order: sounds, then menu
 * files, then the store over the configured storage, then the name index and the Gifts service on
 * top of it. After that it registers the listeners, the gift and gifts commands and an optional
 * PlaceholderAPI expansion. stop tears down in reverse: open gift boxes hand back their items,
 * plugin menus close, and the store drains its writer, runs gifts::shutdown and closes the
 * storage. reload rereads only the config, the sounds and the menu files, and keeps the store, the
 * index and the listeners.
 */
package net.beltaza.gift;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.gift.lib.gui.Menu;
import net.beltaza.gift.lib.gui.MenuListener;
import net.beltaza.gift.lib.gui.Menus;
import net.beltaza.gift.lib.platform.Scheduler;
import net.beltaza.gift.lib.sound.Sounds;
import net.beltaza.gift.lib.storage.StorageFactory;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * SKGift - Geschenkbox. Spieler schicken sich Items mit /gift zu; der Empfänger sieht die Items mit Absender
 * und nimmt sie an.
 *
 * Geschenke liegen im Storage-Namespace "gift-mailbox".
 */
public final class GiftPlugin extends GiftBase {

    private GiftStore store;
    private NameIndex names;
    private Gifts gifts;
    private Effects effects;
    private Sounds sounds;
    /**
     * Volatile because reload replaces these instances, and readers on other threads must see the
     * new objects without locking.
     */
    private volatile MenuFile boxMenu;
    private volatile MenuFile giftsMenu;
    private volatile MenuFile previewMenu;
    /**
     * Concurrent key set so it can be changed from several threads; stop iterates over a copy, so
     * changes made while items are returned do not disturb the loop.
     */
    private final Set<GiftBoxMenu> openBoxes = ConcurrentHashMap.newKeySet();

    /**
     * Hochfahren: Sounds, Menüs, Speicher und Namensindex, danach Listener, Befehle und PlaceholderAPI.
     */
    @Override
    protected void start() {
        sounds = new Sounds(settings().getConfigurationSection("sounds"));
        MenuListener.useSounds(this, sounds);
        loadMenus();
        // NameIndex and Gifts both take the store, so it must be built before them, from the
        // "storage" section of the config.
        store = new GiftStore(this, StorageFactory.baue(this, settings().getConfigurationSection("storage")));
        names = new NameIndex(store);
        names.load();
        gifts = new Gifts(this, store);
        effects = new Effects(this);
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        getServer().getPluginManager().registerEvents(new GiftListener(this), this);
        GiftCommand executor = new GiftCommand(this);
        // Both command names share one executor for running and tab completion. A name missing
        // from plugin.yml aborts start with an exception instead of leaving a command unbound.
        for (String name : List.of("gift", "gifts")) {
            PluginCommand command = getCommand(name);
            if (command == null) {
                throw new IllegalStateException("Command /" + name + " is missing from plugin.yml.");
            }
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
        // The expansion is registered only when the PlaceholderAPI plugin is present; a refused
        // registration only logs a warning and start continues.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (GiftPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skgift_waiting% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }
        // Spieler, die schon vor dem Start online waren (z. B. nach einem Reload), gleich erfassen.
        for (Player online : Bukkit.getOnlinePlayers()) {
            names.remember(online.getUniqueId(), online.getName());
            gifts.onJoin(online);
        }
        getLogger().info("Gifts ready - " + names.size() + " known player(s)"
                + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    /**
     * Herunterfahren: offene Geschenkboxen geben ihre Items zurück, danach werden die Menüs geschlossen und der
     * Speicher beendet.
     */
    @Override
    protected void stop() {
        // Each box is guarded on its own, so one failing returnItems does not stop the other boxes
        // from returning their items.
        for (GiftBoxMenu box : List.copyOf(openBoxes)) {
            try {
                box.returnItems("shutdown");
            } catch (RuntimeException exception) {
                getLogger().severe("Could not return a gift box of " + box.viewerName() + ": " + exception);
            }
        }
        openBoxes.clear();
        try {
            // Only menus owned by this plugin are closed; a failure here is logged at fine level
            // and shutdown goes on.
            Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
        } catch (RuntimeException exception) {
            getLogger().fine("Could not close menus: " + exception);
        }
        // store is null when start failed before it was built, and gifts may likewise be null, in
        // which case no drain hook is passed.
        if (store != null) {
            // Wartende Schreibvorgänge abschließen, dann gifts::shutdown, dann den Speicher schließen.
            store.shutdown(gifts == null ? null : gifts::shutdown);
        }
        // Removes every listener registered for this plugin, including the menu and gift listeners
        // from start.
        HandlerList.unregisterAll(this);
    }

    void reload() {
        // Order matters: the config is reread first so that the sounds and menus are rebuilt from
        // the new sections.
        reloadConfigFile();
        sounds.reload(settings().getConfigurationSection("sounds"));
        loadMenus();
    }

    private void loadMenus() {
        boxMenu = new MenuFile(this, "menu-box.yml", "c");
        giftsMenu = new MenuFile(this, "menu-gifts.yml", "g");
        previewMenu = new MenuFile(this, "menu-preview.yml", "c");
    }

    // --- Zugriff für die übrigen Klassen ---

    YamlConfiguration settings() {
        return config().yaml();
    }

    GiftStore store() {
        return store;
    }

    NameIndex names() {
        return names;
    }

    Gifts gifts() {
        return gifts;
    }

    Effects effects() {
        return effects;
    }

    MenuFile boxMenu() {
        return boxMenu;
    }

    MenuFile giftsMenu() {
        return giftsMenu;
    }

    MenuFile previewMenu() {
        return previewMenu;
    }

    Set<GiftBoxMenu> openBoxes() {
        return openBoxes;
    }

    /**
     * On denial the viewer gets the "no-permission" message here, so callers only need to check
     * the result and return.
     */
    boolean allowed(CommandSender viewer, String permission) {
        if (viewer.hasPermission(permission)) {
            return true;
        }
        message(viewer, "no-permission", Map.of());
        return false;
    }

    void sound(Player player, String key) {
        // Fehler beim Abspielen werden ignoriert.
        try {
            sounds.play(player, key);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Verweigerung mit Nachricht; Spieler hören zusätzlich den Fehlerton.
     */
    void refuse(CommandSender viewer, String key, Map<String, String> values) {
        message(viewer, key, values);
        if (viewer instanceof Player player) {
            sound(player, "error");
        }
    }

    /**
     * Nachricht über den Scheduler des Spielers; Fehler beim Einplanen werden ignoriert.
     */
    void tell(Player player, String key, Map<String, String> values) {
        try {
            // The message runs on the player's scheduler, so callbacks arriving on other threads,
            // such as GiftStore results on its writer thread, can call this; a failure to schedule
            // drops the message silently.
            Scheduler.atEntity(this, player, () -> message(player, key, values));
        } catch (RuntimeException ignored) {
        }
    }

    void tellClickable(Player player, String key, Map<String, String> values, String command) {
        // Unlike tell, this calls clickable directly on the current thread without going through
        // the scheduler.
        clickable(player, key, values, command);
    }
}
