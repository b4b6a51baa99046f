/* Stand-in Bukkit server (stubs/, not the real Minecraft server): does the host's part for SKGift, plainly. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

/** A player on the stand-in server; what they see is printed and kept in seen(). */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean playedBefore;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInView ownView = new StandInView(this, new StandInInventory(this, 5, "Crafting"));
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private StandInView view = ownView;
    ItemStack cursor;
    private volatile boolean online = true;
    private boolean op;
    private GameMode mode = GameMode.SURVIVAL;

    StandInPlayer(StandInServer server, String name, UUID id, StandInPlayer before) {
        this.server = server;
        this.name = name;
        this.id = id;
        // Only a join during this server's run counts as played before, whereas Bukkit also counts
        // a player whose data is saved on disk from an earlier run.
        this.playedBefore = before != null;
        if (before != null) {
            // Player data is kept while the server runs.
            inventory.setContents(before.inventory.getContents());
            permissions.putAll(before.permissions);
            op = before.op;
            mode = before.mode;
        }
    }

    /** Everything shown to this player, one entry a line ("chat: ...", "sound: ...", ...). */
    public List<String> seen() {
        return seen;
    }

    void see(String line) {
        seen.add(line);
        server.print("[" + name + "] " + line);
    }

    void left() {
        closeInventory();
        online = false;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.permissionDefault(node, op);
    }

    @Override
    public void sendMessage(String message) {
        // The message is only recorded and printed with colour codes stripped, whereas Bukkit
        // sends it, colours kept, to the player's client.
        see("chat: " + ChatColor.stripColor(message));
    }

    @Override
    public GameMode getGameMode() {
        return mode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.mode = mode;
    }

    @Override
    public World getWorld() {
        return server.world();
    }

    @Override
    public Location getLocation() {
        return new Location(server.world(), 0, 64, 0);
    }

    /**
     * Writes nothing, whereas Bukkit saves the player's inventory, location and other data to the
     * world's player file; data here lives only in memory while the server runs.
     */
    @Override
    public void saveData() {
    }

    /**
     * Always true, whereas Bukkit returns false for a player hidden from this one with hidePlayer.
     */
    @Override
    public boolean canSee(Player player) {
        return true;
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        see("title: " + ChatColor.stripColor(title) + " / " + ChatColor.stripColor(subtitle));
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        see("sound: " + sound + " " + volume + " " + pitch);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StringBuilder line = new StringBuilder("chat: ");
                String click = null;
                List<String> hover = new ArrayList<>();
                for (BaseComponent component : components) {
                    line.append(component.toPlainText());
                    ClickEvent clickEvent = component.getClickEvent();
                    if (clickEvent != null) click = clickEvent.getAction() + " " + clickEvent.getValue();
                    HoverEvent hoverEvent = component.getHoverEvent();
                    if (hoverEvent != null) {
                        for (Content content : hoverEvent.getContents()) {
                            Object value = content instanceof Text text ? text.getValue() : content;
                            String shown = ChatColor.stripColor(value instanceof BaseComponent[] parts
                                    ? BaseComponent.toPlainText(parts) : String.valueOf(value));
                            if (!hover.contains(shown)) hover.add(shown);
                        }
                    }
                }
                if (click != null) line.append(" [click: ").append(click).append(']');
                if (!hover.isEmpty()) line.append(" [hover: ").append(String.join(" ", hover)).append(']');
                see(line.toString());
            }
        };
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new StandInView(this, (StandInInventory) top);
        see("opened view: \"" + ChatColor.stripColor(view.getTitle()) + "\" (" + top.getSize() + " slots)");
        return view;
    }

    @Override
    public void closeInventory() {
        if (view == ownView) return;
        StandInView closing = view;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        view = ownView;
        if (cursor != null) {
            for (ItemStack over : inventory.addItem(cursor).values()) getWorld().dropItemNaturally(getLocation(), over);
            cursor = null;
        }
        see("closed view: \"" + ChatColor.stripColor(closing.getTitle()) + "\"");
    }

    /** A click as the game takes it: the event first, then the change, unless a handler cancelled it. */
    public void click(int raw, ClickType type, int key) {
        StandInView at = view;
        if (raw < 0 || raw >= at.countSlots()) {
            see("no slot " + raw + " in this view");
            return;
        }
        InventoryAction action = actionOf(at, raw, type, key);
        InventoryClickEvent event = new InventoryClickEvent(at, raw, type, action, type == ClickType.NUMBER_KEY ? key : -1);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            see("click " + type + " on slot " + raw + " was cancelled");
        } else {
            apply(at, raw, action, key);
        }
    }

    private InventoryAction actionOf(StandInView at, int raw, ClickType type, int key) {
        ItemStack there = at.getItem(raw);
        boolean full = !StandInInventory.empty(there);
        boolean holding = !StandInInventory.empty(cursor);
        boolean similar = full && holding && there.isSimilar(cursor);
        switch (type) {
            case LEFT:
                if (!holding) return full ? InventoryAction.PICKUP_ALL : InventoryAction.NOTHING;
                if (!full) return InventoryAction.PLACE_ALL;
                if (!similar) return InventoryAction.SWAP_WITH_CURSOR;
                int space = there.getMaxStackSize() - there.getAmount();
                return space <= 0 ? InventoryAction.NOTHING
                        : cursor.getAmount() <= space ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
            case RIGHT:
                if (!holding) return full ? InventoryAction.PICKUP_HALF : InventoryAction.NOTHING;
                if (!full || similar && there.getAmount() < there.getMaxStackSize()) return InventoryAction.PLACE_ONE;
                return similar ? InventoryAction.NOTHING : InventoryAction.SWAP_WITH_CURSOR;
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
                return full ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
            case DOUBLE_CLICK:
                return holding ? InventoryAction.COLLECT_TO_CURSOR : InventoryAction.NOTHING;
            case NUMBER_KEY:
                return full || !StandInInventory.empty(inventory.getItem(key)) ? InventoryAction.HOTBAR_SWAP : InventoryAction.NOTHING;
            default:
                return InventoryAction.UNKNOWN;
        }
    }

    private void apply(StandInView at, int raw, InventoryAction action, int key) {
        ItemStack there = at.getItem(raw);
        switch (action) {
            case PICKUP_ALL -> {
                cursor = there.clone();
                at.setItem(raw, null);
            }
            case PICKUP_HALF -> {
                int take = (there.getAmount() + 1) / 2;
                cursor = there.clone();
                cursor.setAmount(take);
                there.setAmount(there.getAmount() - take);
                if (there.getAmount() <= 0) at.setItem(raw, null);
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int room = there == null ? cursor.getMaxStackSize() : there.getMaxStackSize() - there.getAmount();
                int moved = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), room);
                ItemStack put = cursor.clone();
                put.setAmount((there == null ? 0 : there.getAmount()) + moved);
                at.setItem(raw, put);
                cursor.setAmount(cursor.getAmount() - moved);
                if (cursor.getAmount() <= 0) cursor = null;
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack held = cursor;
                cursor = there.clone();
                at.setItem(raw, held);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory target = raw < at.getTopInventory().getSize() ? at.getBottomInventory() : at.getTopInventory();
                ItemStack moving = there.clone();
                at.setItem(raw, target.addItem(moving).get(0));
            }
            case HOTBAR_SWAP -> {
                ItemStack hotbar = inventory.getItem(key);
                ItemStack slot = there == null ? null : there.clone();
                at.setItem(raw, hotbar);
                inventory.setItem(key, slot);
            }
            case COLLECT_TO_CURSOR -> {
                for (int slot = 0; slot < at.countSlots() && cursor.getAmount() < cursor.getMaxStackSize(); slot++) {
                    ItemStack item = at.getItem(slot);
                    if (item == null || !item.isSimilar(cursor)) continue;
                    int moved = Math.min(item.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                    cursor.setAmount(cursor.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                    if (item.getAmount() <= 0) at.setItem(slot, null);
                }
            }
            default -> {
            }
        }
    }
}
