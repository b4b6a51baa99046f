/* Stand-in Bukkit server (stubs/, not the real Minecraft server): does the host's part for SKGift, plainly. */
package standin;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: plug-ins from plugins/ (or plugin.yml on the class path), players, a
 * scheduler that tick() drives, and commands. Everything shown is printed and kept in output().
 */
public final class StandInServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager plugins = new StandInPluginManager(this);
    private final StandInWorld world = new StandInWorld(this);
    private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Logger logger = logger(null);
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] chat: " + ChatColor.stripColor(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Grants every node, even one a plugin.yml defaults to false, which Bukkit's console,
            // as an operator, would be refused.
            return true;
        }
    };

    /** A server whose plug-ins live in folder/plugins; out may be null (tests read output()). */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        plugins.loader = new PluginLoader(this, new File(folder, "plugins"), this::logger);
        plugins.add(plugins.loader.builtIn(new PlaceholderAPIPlugin(),
                new PluginDescriptionFile("PlaceholderAPI", "stand-in", PlaceholderAPIPlugin.class.getName())));
    }

    /** Loads the jars in plugins/, or, with fromClassPath, each plugin.yml on the class path; then enables all. */
    public void start(boolean fromClassPath) throws Exception {
        List<JavaPlugin> loaded = fromClassPath
                ? plugins.loader.loadClassPath(getClass().getClassLoader()) : plugins.loader.loadJars();
        for (JavaPlugin plugin : loaded) {
            logger.info("Loading " + plugin.getDescription().getFullName());
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins.all()) plugins.enablePlugin(plugin);
    }

    /** Plug-ins are disabled in reverse order while the players are still online; then they leave. */
    public void stop() {
        List<JavaPlugin> reverse = new ArrayList<>(plugins.all());
        java.util.Collections.reverse(reverse);
        for (JavaPlugin plugin : reverse) plugins.disablePlugin(plugin);
        for (StandInPlayer player : List.copyOf(online.values())) quit(player.getName());
        HandlerList.unregisterAll();
        logger.info("Stopped.");
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    public long currentTick() {
        return scheduler.currentTick();
    }

    public List<String> output() {
        return output;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    void print(String line) {
        output.add(line);
        if (out != null) out.println(line);
    }

    StandInWorld world() {
        return world;
    }

    boolean permissionDefault(String node, boolean op) {
        return plugins.permissionDefault(node, op);
    }

    /** A player joins with the UUID an offline-mode server gives that name. */
    public StandInPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (online.containsKey(id)) return online.get(id);
        StandInPlayer player = new StandInPlayer(this, name, id, known.get(id));
        online.put(id, player);
        known.put(id, player);
        print("[" + name + "] joined");
        plugins.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) return;
        player.left();
        plugins.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        print("[" + name + "] left");
    }

    /** Runs "name args..." (without the slash) for the sender; false when no such command ran. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException failure) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Completions for "name args..."; the last word (empty after a trailing space) is being completed. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        // With no space typed yet, Bukkit completes command names; here that case gives an empty
        // list.
        if (command == null || words.length < 2) return List.of();
        List<String> found = command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (found != null) return found;
        List<String> names = new ArrayList<>();
        for (Player player : online.values()) {
            if (player.getName().toLowerCase().startsWith(words[words.length - 1].toLowerCase())) names.add(player.getName());
        }
        return names;
    }

    private PluginCommand command(String name) {
        for (JavaPlugin plugin : plugins.all()) {
            if (plugin.isEnabled() && plugin.getCommand(name) != null) return plugin.getCommand(name);
        }
        return null;
    }

    static String describe(ItemStack item) {
        if (item == null) return "empty";
        String text = item.getType() + " x" + item.getAmount();
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) text += " \"" + ChatColor.stripColor(meta.getDisplayName()) + "\"";
            if (meta.hasLore()) text += " " + meta.getLore().stream().map(ChatColor::stripColor).toList();
        }
        return text;
    }

    private Logger logger(String plugin) {
        Logger log = new Logger(plugin == null ? "Minecraft" : plugin, null) { };
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String line = "[" + record.getLevel() + "] " + (plugin == null ? "" : "[" + plugin + "] ") + record.getMessage();
                if (record.getThrown() != null) line += " - " + record.getThrown();
                print(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        // Everyone who has been online during this run has played before.
        return known.values().stream().map(player -> new OfflinePlayer() {
            @Override
            public String getName() {
                return player.getName();
            }

            @Override
            public UUID getUniqueId() {
                return player.getUniqueId();
            }

            @Override
            public boolean isOnline() {
                return online.containsKey(player.getUniqueId());
            }

            @Override
            public boolean hasPlayedBefore() {
                return true;
            }
        }).toArray(OfflinePlayer[]::new);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, "Chest");
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots");
        return new StandInInventory(owner, size, title);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
