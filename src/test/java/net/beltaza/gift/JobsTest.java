/*
 * One test per job of shared/jobs.md, through SKGift as GiftPlugin joins it on the stand-in server.
 */
package net.beltaza.gift;

import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.STONE;
import static org.bukkit.event.inventory.ClickType.LEFT;
import static org.bukkit.event.inventory.ClickType.RIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class JobsTest extends ServerTest {

    /** Raw slots of the bundled menus: the box's send button, its first content slot, the hotbar below it. */
    static final int BOX_FIRST = 10, BOX_SEND = 31, BOX_HOTBAR = 63;
    static final int LIST_FIRST = 10, LIST_PREVIOUS = 45, LIST_OPEN_ALL = 48, LIST_CLOSE = 49, LIST_NEXT = 52;
    static final int PREVIEW_BACK = 27, PREVIEW_OPEN = 31, PREVIEW_CLOSE = 35;

    private String title(StandInPlayer player) {
        return org.bukkit.ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    @Test
    void startCreatesFilesAndStopBanksOpenBoxes() throws Exception {
        File data = new File(folder, "plugins/SKGift");
        for (String file : List.of("settings.yml", "menu-box.yml", "menu-gifts.yml", "menu-preview.yml")) {
            assertTrue(new File(data, file).isFile(), file);
        }
        assertTrue(logged("Gifts ready - 0 known player(s)"));
        StandInPlayer alice = join("Alice");
        join("Bob");
        give(alice, DIAMOND, 4);
        run(alice, "gift Bob");
        click(alice, BOX_HOTBAR, LEFT);
        click(alice, BOX_FIRST, LEFT);

        restart();

        assertTrue(saw(alice, "closed view: \"Gift for Bob\""));
        assertEquals(0, count(alice, DIAMOND));
        List<GiftStore.Gift> kept = gifts(alice);
        assertEquals(1, kept.size());
        assertEquals("Returned to you", kept.get(0).message());
        assertEquals(4, Gifts.decode(kept.get(0)).get(0).getAmount());
        assertTrue(logged("Gifts ready - 2 known player(s)"));
    }

    @Test
    void giftBoxSendsItsContentAsOneGift() {
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        give(alice, DIAMOND, 5);
        give(alice, STONE, 3);
        run(alice, "gift Bob hello there");
        assertEquals("Gift for Bob", title(alice));
        click(alice, BOX_HOTBAR, LEFT);
        click(alice, BOX_FIRST, LEFT);
        click(alice, BOX_HOTBAR + 1, LEFT);
        click(alice, BOX_FIRST + 1, LEFT);
        click(alice, BOX_SEND, LEFT);

        assertTrue(saw(alice, "You sent 5x diamond, 3x stone to Bob."));
        assertTrue(saw(alice, "sound: entity.experience_orb.pickup"));
        assertTrue(saw(bob, "Alice sent you a gift! Click here or type /gifts. [click: RUN_COMMAND /gifts]"));
        List<GiftStore.Gift> waiting = gifts(bob);
        assertEquals(1, waiting.size());
        assertEquals("hello there", waiting.get(0).message());
        assertEquals(2, waiting.get(0).items().size());
        assertEquals(0, count(alice, DIAMOND) + count(alice, STONE));
        assertNotEquals("Gift for Bob", title(alice));
    }

    @Test
    void handSendsTheMainHandStack() {
        join("Bob");
        server.quit("Bob");
        StandInPlayer alice = join("Alice");
        sendHand(alice, "Bob", DIAMOND, 3, "");
        assertTrue(saw(alice, "You sent 3x diamond to Bob, who will get it on their next visit."));
        assertEquals(0, count(alice, DIAMOND));
        assertEquals(1, gifts(server.join("Bob")).size());

        run(alice, "gift hand Bob");
        assertTrue(saw(alice, "Hold the item you want to send in your main hand."));
    }

    @Test
    void mailboxMenuClaimsPreviewsAndPages() {
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        sendHand(alice, "Bob", DIAMOND, 2, "");
        sendHand(alice, "Bob", STONE, 3, "");
        run(bob, "gifts");
        assertEquals("Gifts (2) - page 1/1", title(bob));
        click(bob, LIST_FIRST, LEFT);
        assertEquals(2, count(bob, DIAMOND));
        assertEquals("Gifts (1) - page 1/1", title(bob));
        click(bob, LIST_FIRST, RIGHT);
        assertEquals("Gift from Alice", title(bob));
        run(bob, "gifts");
        click(bob, LIST_OPEN_ALL, LEFT);
        assertEquals(3, count(bob, STONE));
        click(bob, LIST_CLOSE, LEFT);
        assertEquals("Crafting", title(bob));

        plugin.settings().set("gifts.max-waiting", 57);
        for (int i = 0; i < 57; i++) sendHand(alice, "Bob", DIAMOND, 1, "");
        run(bob, "gifts");
        click(bob, LIST_PREVIOUS, LEFT);
        assertEquals("Gifts (57) - page 1/3", title(bob));
        click(bob, LIST_NEXT, LEFT);
        click(bob, LIST_NEXT, LEFT);
        assertEquals("Gifts (57) - page 3/3", title(bob));
        click(bob, LIST_NEXT, LEFT);
        assertEquals("Gifts (57) - page 3/3", title(bob));
        click(bob, LIST_FIRST, LEFT);
        assertEquals("Gifts (56) - page 2/2", title(bob));
        click(bob, LIST_PREVIOUS, LEFT);
        assertEquals("Gifts (56) - page 1/2", title(bob));
    }

    @Test
    void openClaimsEverythingWithoutTheMenu() {
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        sendHand(alice, "Bob", DIAMOND, 2, "for you");
        sendHand(alice, "Bob", STONE, 1, "");
        run(bob, "gifts open");
        assertTrue(saw(bob, "You opened a gift from Alice: 2x diamond."));
        assertTrue(saw(bob, "You opened a gift from Alice: 1x stone."));
        assertEquals(1, bob.seen().stream().filter(line -> line.contains("Alice wrote: for you")).count());
        assertEquals(2, count(bob, DIAMOND));
        assertTrue(gifts(bob).isEmpty());
        run(bob, "gifts claim");
        assertTrue(saw(bob, "You have no gifts waiting."));
    }

    @Test
    void previewShowsOneGiftAndOpensIt() {
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        sendHand(alice, "Bob", DIAMOND, 7, "");
        run(bob, "gifts");
        click(bob, LIST_FIRST, RIGHT);
        assertEquals("Gift from Alice", title(bob));
        assertEquals(new ItemStack(DIAMOND, 7), bob.getOpenInventory().getTopInventory().getItem(10));
        click(bob, PREVIEW_BACK, LEFT);
        assertEquals("Gifts (1) - page 1/1", title(bob));
        click(bob, LIST_FIRST, RIGHT);
        click(bob, PREVIEW_OPEN, LEFT);
        assertEquals(7, count(bob, DIAMOND));
        assertEquals("Gifts (0) - page 1/1", title(bob));
        click(bob, LIST_FIRST, RIGHT);
        assertEquals("Gifts (0) - page 1/1", title(bob));
        run(alice, "gifts");
    }

    @Test
    void adminSeesAnotherMailboxAndCannotAccept() {
        StandInPlayer alice = join("Alice");
        join("Bob");
        StandInPlayer carol = join("Carol");
        sendHand(carol, "Bob", DIAMOND, 1, "");
        run(alice, "gift admin Bob");
        assertTrue(saw(alice, "You are not allowed to do that."));
        alice.setOp(true);
        run(alice, "gift admin Bob");
        assertEquals("Gifts of Bob (1)", title(alice));
        assertNotEquals(Material.HOPPER, alice.getOpenInventory().getTopInventory().getItem(LIST_OPEN_ALL).getType());
        click(alice, LIST_OPEN_ALL, LEFT);
        click(alice, LIST_FIRST, LEFT);
        assertEquals("Gift from Carol", title(alice));
        click(alice, PREVIEW_OPEN, LEFT);
        assertEquals(0, count(alice, DIAMOND));
        assertEquals(1, gifts(server.join("Bob")).size());
    }

    @Test
    void reloadRereadsSettingsAndMenus() throws Exception {
        File data = new File(folder, "plugins/SKGift");
        File settings = new File(data, "settings.yml");
        Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("[Gift]", "[Present]"));
        File box = new File(data, "menu-box.yml");
        Files.writeString(box.toPath(), Files.readString(box.toPath()).replace("Gift for", "Box for"));
        server.dispatchCommand(server.getConsoleSender(), "gift reload");
        assertTrue(logged("[console] chat: [Present] Settings and menus reloaded."));
        StandInPlayer alice = join("Alice");
        join("Bob");
        run(alice, "gift Bob");
        assertEquals("Box for Bob", title(alice));
    }

    @Test
    void waitingGiftsAreHandledAfterJoining() {
        StandInPlayer alice = join("Alice");
        join("Bob");
        server.quit("Bob");
        sendHand(alice, "Bob", DIAMOND, 2, "");
        StandInPlayer bob = server.join("Bob");
        server.tick(30);
        assertEquals(0, count(bob, DIAMOND));
        settle(20);
        assertTrue(saw(bob, "You have 1 gift(s) waiting - opening them now."));
        assertEquals(2, count(bob, DIAMOND));

        for (String mode : List.of("menu", "notice")) {
            plugin.settings().set("delivery.on-join", mode);
            server.quit("Bob");
            sendHand(alice, "Bob", STONE, 1, "");
            bob = join("Bob");
        }
        assertTrue(saw(bob, "You have 2 gift(s) waiting! Click here or type /gifts. [click: RUN_COMMAND /gifts]"));
        assertFalse(saw(bob, "opened view"));
        assertTrue(server.output().contains("[Bob] opened view: \"Gifts (1) - page 1/1\" (54 slots)"));
    }

    @Test
    void closingTheBoxGivesItsItemsBack() {
        StandInPlayer alice = join("Alice");
        join("Bob");
        give(alice, DIAMOND, 5);
        run(alice, "gift Bob");
        click(alice, BOX_HOTBAR, LEFT);
        click(alice, BOX_FIRST, LEFT);
        alice.closeInventory();
        settle(5);
        assertEquals(5, count(alice, DIAMOND));

        run(alice, "gift Bob");
        click(alice, BOX_HOTBAR, LEFT);
        click(alice, BOX_FIRST, LEFT);
        give(alice, STONE, 36 * 64);
        alice.closeInventory();
        settle(5);
        assertTrue(saw(alice, "1 stack(s) did not fit into your inventory and wait in your mailbox."));
        assertEquals(5, Gifts.decode(gifts(alice).get(0)).get(0).getAmount());
    }

    @Test
    void openingShowsTheAnimationAndTellsTheSender() {
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        sendHand(alice, "Bob", DIAMOND, 1, "");
        run(bob, "gifts open");
        assertTrue(saw(alice, "Bob opened your gift."));
        assertTrue(saw(bob, "title: Gift! / from Alice"));
        assertTrue(saw(bob, "sound: entity.player.levelup"));
        assertTrue(logged("particle: minecraft:totem_of_undying x40"));
    }

    @Test
    void tabCompletesNamesAndKeywords() {
        StandInPlayer alice = join("Alice");
        join("Bob");
        assertEquals(List.of("Bob", "hand"), server.tabComplete(alice, "gift "));
        assertEquals(List.of("hand"), server.tabComplete(alice, "gift h"));
        assertEquals(List.of("Bob"), server.tabComplete(alice, "gift hand "));
        assertEquals(List.of("open"), server.tabComplete(alice, "gifts "));
        alice.setOp(true);
        assertEquals(List.of("Bob", "hand", "admin", "reload"), server.tabComplete(alice, "gift "));
    }

    @Test
    void placeholdersShowWaitingGifts() {
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        assertEquals("0 no", PlaceholderAPI.setPlaceholders(bob, "%skgift_waiting% %skgift_has_gifts%"));
        sendHand(alice, "Bob", DIAMOND, 1, "");
        assertEquals("1 yes %skgift_other%",
                PlaceholderAPI.setPlaceholders(bob, "%skgift_waiting% %skgift_has_gifts% %skgift_other%"));
    }

    @Test
    void giftsAndNamesSurviveARestart() throws Exception {
        StandInPlayer alice = join("Alice");
        UUID bobId = join("Bob").getUniqueId();
        server.quit("Bob");
        sendHand(alice, "Bob", DIAMOND, 2, "");
        restart();
        alice = join("Alice");
        sendHand(alice, "Bob", STONE, 1, "");
        assertTrue(saw(alice, "You sent 1x stone to Bob, who will get it on their next visit."));
        StandInPlayer bob = join("Bob");
        assertEquals(bobId, bob.getUniqueId());
        assertEquals(2, count(bob, DIAMOND));
        assertEquals(1, count(bob, STONE));
    }
}
