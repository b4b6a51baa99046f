/*
 * Shows one player's stored gifts as a paged chest menu and turns clicks into accepting,
 * previewing, paging or closing. The static show methods fetch the gift list from the store first
 * and only then build and open the menu, so draw works on a finished snapshot. draw records which
 * gift lies in which slot in shown, and onClick reads that map back, so a click acts on exactly
 * what was drawn. After a delivery, reshow fetches the list again and opens a fresh menu.
 */
package net.beltaza.gift;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.beltaza.gift.lib.gui.ItemSpec;
import net.beltaza.gift.lib.gui.Menu;
import net.beltaza.gift.lib.gui.MenuConfig;
import net.beltaza.gift.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Die Inbox eines Spielers, seitenweise.
 *
 * <p>Zeigt der Betrachter die Inbox eines anderen Spielers an, laeuft das Menue im
 * Admin-Modus: der Titel kommt aus {@code admin-title}, Geschenke werden nicht
 * angenommen, sondern nur in der Vorschau geoeffnet.
 */
public final class GiftsMenu extends Menu {

    private final GiftPlugin plugin;
    private final MenuFile file;

    /** Wessen Inbox hier gezeigt wird. */
    private final UUID owner;
    private final String ownerName;

    /** true, wenn der Betrachter nicht der Besitzer ist - also ein Admin. */
    private final boolean admin;

    /** Welche Seite gezeigt wird. */
    private final int page;

    /**
     * Stays empty until show puts the copied snapshot in; every count, page number and gift slot
     * below is derived from it.
     */
    private List<GiftStore.Gift> gifts = List.of();

    /** Was auf dem Bildschirm gerade liegt, Slot fuer Slot. */
    private final Map<Integer, GiftStore.Gift> shown = new HashMap<>();

    public GiftsMenu(Player viewer, GiftPlugin plugin, int page) {
        this(viewer, plugin, viewer.getUniqueId(), viewer.getName(), page);
    }

    public GiftsMenu(Player viewer, GiftPlugin plugin, UUID owner, String ownerName, int page) {
        super(viewer);
        this.plugin = plugin;
        this.file = plugin.giftsMenu();
        this.owner = owner;
        this.ownerName = ownerName == null ? "?" : ownerName;
        this.admin = !owner.equals(viewer.getUniqueId());
        // Negative pages become 0; pages past the end are only clamped later, against the gift
        // count, in values, draw and the previous button.
        this.page = Math.max(0, page);
    }

    /** Inbox des Betrachters. */
    static void show(GiftPlugin plugin, Player viewer) {
        show(plugin, viewer, viewer.getUniqueId(), viewer.getName(), 0);
    }

    /** Inbox eines beliebigen Spielers. */
    static void show(GiftPlugin plugin, Player viewer, UUID owner, String ownerName, int page) {
        // The store result arrives in a callback; a null list means the lookup failed and ends
        // with the gifts-failed message instead of a menu.
        plugin.store().peek(owner, gifts -> plugin.gifts().toPlayer(viewer, () -> {
            if (gifts == null) {
                plugin.message(viewer, "gifts-failed", Map.of());
                return;
            }
            GiftsMenu menu = new GiftsMenu(viewer, plugin, owner, ownerName, page);
            // Must be set before open so the first draw and the title already see the gifts.
            menu.gifts = List.copyOf(gifts);
            menu.open();
        }, () -> { }));
    }

    /** Wie viele Seiten die Inbox braucht - mindestens eine. */
    private int pages() {
        int per = Math.max(1, file.contentSlots().size());
        // Ceiling division: 29 gifts over 28 content slots gives (29 + 27) / 28 = 2 pages, and 0
        // gifts still gives 1; per is at least 1, so a layout without content slots cannot divide
        // by zero.
        return Math.max(1, (gifts.size() + per - 1) / per);
    }

    private Map<String, String> values() {
        Map<String, String> values = new HashMap<>();
        values.put("player", ownerName);
        values.put("count", String.valueOf(gifts.size()));
        // The shown page number is 1-based and clamped: page index 5 with 2 pages reads as 2.
        values.put("page", String.valueOf(Math.min(page, pages() - 1) + 1));
        values.put("pages", String.valueOf(pages()));
        return values;
    }

    @Override
    protected String title() {
        String title = admin ? file.line("admin-title") : file.config().title();
        // An empty admin-title line falls back to the normal title.
        return Text.apply(title.isEmpty() ? file.config().title() : title, values());
    }

    @Override
    protected int rows() {
        return file.config().rows();
    }

    @Override
    protected void draw() {
        Inventory inventory = getInventory();
        Map<String, String> values = values();
        MenuConfig config = file.config();

        // The layout goes down first so the content slots below overwrite it; shown is cleared so
        // slots from an earlier draw cannot still answer clicks.
        config.render(inventory, values, file.contentSymbol());
        shown.clear();

        List<Integer> slots = file.contentSlots();
        int page = Math.min(this.page, pages() - 1);
        int offset = page * slots.size();

        ItemSpec giftItem = config.item("gift");
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            int index = offset + i;

            // Without a gift item in the config every content slot stays empty and nothing enters
            // shown, so no gift can be clicked.
            if (index < gifts.size() && giftItem != null) {
                GiftStore.Gift gift = gifts.get(index);
                inventory.setItem(slot, displayOnly(giftItem.build(giftValues(gift, values))));
                shown.put(slot, gift);
            } else {
                inventory.setItem(slot, null);
            }
        }

        // Leere Inbox: statt nackter Felder eine Erklaerung in der Mitte.
        if (gifts.isEmpty() && !slots.isEmpty()) {
            ItemSpec empty = config.item("empty");
            if (empty != null) {
                // Middle of the content slot list, not of the inventory: with 7 content slots it
                // uses list index 3.
                inventory.setItem(slots.get(slots.size() / 2), displayOnly(empty.build(values)));
            }
        }

        config.paging(inventory, page, pages());

        // "Alles holen" nur in der eigenen Inbox und nur, wenn es etwas zu holen gibt.
        if (admin || gifts.isEmpty()) {
            // onClick repeats the same admin and emptiness check before delivering anything.
            config.fill(inventory, "open-all");
        }
    }

    /** Werte, die in dieser einen Zeile dazukommen. */
    private Map<String, String> giftValues(GiftStore.Gift gift, Map<String, String> base) {
        // Copies the shared values so the per-gift keys do not leak into the next row.
        Map<String, String> values = new HashMap<>(base);

        values.put("from", gift.fromName());
        values.put("message", gift.message().isEmpty() ? file.line("no-message") : gift.message());

        List<ItemStack> items = Gifts.decode(gift);
        // A gift whose items cannot be decoded still gets a row, with the unreadable line and
        // amount ?, while stacks counts the stored entries anyway.
        values.put("items", items == null ? file.line("unreadable") : plugin.gifts().summary(items));
        values.put("amount", items == null ? "?" : String.valueOf(Gifts.count(items)));
        values.put("stacks", String.valueOf(gift.items().size()));

        // Das Datumsformat ist konfigurierbar; ein ungueltiges Muster ergibt "?".
        String pattern = plugin.settings().getString("gifts.date-format", "dd.MM. HH:mm");
        String date;
        try {
            // A sent time of 0 or below shows ?; an invalid pattern makes SimpleDateFormat throw
            // IllegalArgumentException, which is caught below.
            date = gift.sent() > 0 ? new SimpleDateFormat(pattern).format(new Date(gift.sent())) : "?";
        } catch (IllegalArgumentException e) {
            date = "?";
        }
        values.put("date", date);

        values.put("hint", admin ? file.line("hint-admin") : file.line("hint"));
        return values;
    }

    /** Laedt die Inbox neu, sofern sie beim Betrachter noch offen ist. */
    private void reshow(int page) {
        if (!viewer.isOnline()) return;
        // A delivery that finishes after the player closed the menu or opened a different kind of
        // menu does not reopen the inbox.
        if (!(viewer.getOpenInventory().getTopInventory().getHolder() instanceof GiftsMenu)) return;
        show(plugin, viewer, owner, ownerName, page);
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;
        int slot = event.getSlot();

        // Gift slots are checked before layout actions, so a gift drawn over an action slot wins.
        GiftStore.Gift gift = shown.get(slot);
        if (gift != null) {
            // Annehmen nur in der eigenen Inbox; Admins und Rechtsklick oeffnen die Vorschau.
            if (admin || event.isRightClick()) {
                spaeter(new GiftPreviewMenu(viewer, plugin, gift, owner, ownerName, page)::open);
            } else {
                // Delivers just this gift, then loads and shows the same page again with the
                // shorter list.
                plugin.gifts().deliver(viewer, Set.of(gift.id()), true, () -> reshow(page));
            }
            return;
        }

        String action = file.config().actionAt(slot);
        if (action == null) return;

        switch (action) {
            case "open-all" -> {
                // Niemand nimmt fremde Geschenke an - im Admin-Modus ist der Knopf
                // ohnehin verborgen.
                if (!admin && !gifts.isEmpty()) {
                    // Passes null instead of a set of ids and goes back to page 0, since the
                    // shrunken list may have fewer pages.
                    plugin.gifts().deliver(viewer, null, true, () -> reshow(0));
                }
            }
            case "previous" -> {
                // From the clamped page, since a reshow may keep an index past the end.
                int current = Math.min(page, pages() - 1);
                if (current > 0) show(plugin, viewer, owner, ownerName, current - 1);
            }
            case "next" -> {
                if (page + 1 < pages()) show(plugin, viewer, owner, ownerName, page + 1);
            }
            case "close" -> spaeter(viewer::closeInventory);
            default -> { }
        }
    }
}
