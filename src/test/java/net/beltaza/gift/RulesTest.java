/*
 * The rules the jobs rest on: refusals, the claim's fit check, broken store entries, name lookup,
 * the gift box's click guards and the particle lookup.
 */
package net.beltaza.gift;

import static net.beltaza.gift.JobsTest.BOX_FIRST;
import static net.beltaza.gift.JobsTest.BOX_HOTBAR;
import static net.beltaza.gift.JobsTest.BOX_SEND;
import static org.bukkit.Material.BEDROCK;
import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.ENDER_PEARL;
import static org.bukkit.Material.STONE;
import static org.bukkit.event.inventory.ClickType.DOUBLE_CLICK;
import static org.bukkit.event.inventory.ClickType.LEFT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class RulesTest extends ServerTest {

    @Test
    void giftCommandRefusals() {
        // Bob joins so that his name is known to the plugin.
        StandInPlayer alice = join("Alice");
        join("Bob");
        run(alice, "gift");
        assertTrue(saw(alice, "/gift <player> [message]"));
        run(alice, "gift Nobody");
        assertTrue(saw(alice, "No player called Nobody has been here."));
        // The lowercase name still matches Alice, which gives the refusal to gift oneself.
        run(alice, "gift alice");
        assertTrue(saw(alice, "You cannot send a gift to yourself."));
        // The console is refused, and its reply shows up in the server output, not in a player's
        // chat.
        server.dispatchCommand(server.getConsoleSender(), "gift Bob");
        assertTrue(logged("[console] chat: [Gift] Only players can do that."));

        // With a limit of 5, "&a&bhello" is accepted because its colour codes leave five
        // characters. "hello!" has six and is refused.
        plugin.settings().set("gifts.message-max-length", 5);
        run(alice, "gift Bob &a&bhello");
        assertTrue(saw(alice, "opened view: \"Gift for Bob\""));
        // The accepted command opened the gift box, so it is closed before the next command.
        alice.closeInventory();
        run(alice, "gift Bob hello!");
        assertTrue(saw(alice, "The message may have at most 5 characters."));
        alice.setPermission("skgift.message", false);
        run(alice, "gift Bob hi");
        assertTrue(saw(alice, "You are not allowed to add a message."));

        // saw searches everything the player has seen so far, so each expected line only has to
        // appear once.
        plugin.settings().set("gifts.enabled", false);
        run(alice, "gift Bob");
        assertTrue(saw(alice, "Gifts are switched off right now."));
        alice.setPermission("skgift.send", false);
        run(alice, "gift Bob");
        assertTrue(saw(alice, "You are not allowed to do that."));
    }

    @Test
    void sendRefusalsLeaveTheItemsWithTheSender() {
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        alice.setGameMode(GameMode.CREATIVE);
        run(alice, "gift Bob");
        assertTrue(saw(alice, "You cannot send gifts in creative mode."));
        alice.setGameMode(GameMode.SURVIVAL);

        alice.getInventory().setItemInMainHand(new ItemStack(BEDROCK));
        run(alice, "gift hand Bob");
        assertTrue(saw(alice, "bedrock cannot be sent as a gift."));

        // The first send goes through and starts the cooldown. The second has no bypass permission
        // and is told to wait 10 seconds.
        alice.getInventory().setItemInMainHand(new ItemStack(DIAMOND, 2));
        run(alice, "gift hand Bob");
        run(alice, "gift hand Bob");
        assertTrue(saw(alice, "Wait 10 more second(s) before sending again."));

        // Bob already has one gift from the diamond send, so a limit of 1 refuses the next one.
        // sendHand grants the cooldown bypass, and the four stone stay with Alice.
        plugin.settings().set("gifts.max-waiting", 1);
        sendHand(alice, "Bob", STONE, 4, "");
        assertTrue(saw(alice, "Bob already has 1 gifts waiting."));
        assertEquals(4, count(alice, STONE));

        plugin.settings().set("gifts.max-waiting", 5);
        // There is no settle between the command and the swap, so the hand changes while the send
        // is still pending. The send is then refused and nothing new reaches Bob.
        alice.performCommand("gift hand Bob");
        alice.getInventory().setItemInMainHand(new ItemStack(STONE, 3));
        settle(20);
        assertTrue(saw(alice, "The gift was not sent: the items changed."));
        assertEquals(1, gifts(bob).size());

        // Pressing send on a freshly opened box finds nothing to send.
        run(alice, "gift Bob");
        click(alice, BOX_SEND, LEFT);
        assertTrue(saw(alice, "There is nothing in the box to send."));

        // The sender leaves while the recipient's count is pending: the source is released.
        boolean[] released = {false};
        plugin.gifts().send(alice, new NameIndex.Target(bob.getUniqueId(), "Bob"), "", new Gifts.Source() {
            public boolean valid() { return true; }
            public List<ItemStack> peek() { return List.of(new ItemStack(DIAMOND)); }
            public void take() { }
            public void released() { released[0] = true; }
        });
        server.quit("Alice");
        settle(20);
        assertTrue(released[0]);
    }

    @Test
    void claimTakesWhatFitsAndKeepsTheRest() {
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        // A gift whose only item cannot be decoded is put first in Bob's queue.
        GiftStore.Gift unreadable = new GiftStore.Gift("g0-bad", alice.getUniqueId(), "Alice", "", 1, List.of("not-an-item"));
        plugin.store().putBack(bob.getUniqueId(), List.of(unreadable));
        give(alice, DIAMOND, 64);
        give(alice, ENDER_PEARL, 16);
        run(alice, "gift Bob");
        // Each pair of clicks picks up a hotbar stack and puts it into the box: 64 diamonds and 16
        // ender pearls, sent as one two-item gift. sendHand then adds a third gift of 10 diamonds.
        click(alice, BOX_HOTBAR, LEFT);
        click(alice, BOX_FIRST, LEFT);
        click(alice, BOX_HOTBAR + 1, LEFT);
        click(alice, BOX_FIRST + 1, LEFT);
        click(alice, BOX_SEND, LEFT);
        sendHand(alice, "Bob", DIAMOND, 10, "");
        // 35 stacks of stone fill slots 0 to 34 and leave one free slot. That is enough for the 10
        // diamonds but not for the two-stack gift.
        give(bob, STONE, 35 * 64);

        run(bob, "gifts open");
        assertEquals(10, count(bob, DIAMOND));
        // Only the gift that did not fit is counted here. The unreadable one stays waiting without
        // being included in that count.
        assertTrue(saw(bob, "1 gift(s) did not fit into your inventory and are still waiting."));
        List<GiftStore.Gift> left = gifts(bob);
        assertEquals(2, left.size());
        // The unreadable gift and the gift that did not fit stay in the store in their original
        // order.
        assertEquals("g0-bad", left.get(0).id());
        assertEquals(2, left.get(1).items().size());

        // What no longer fits when the gift is handed over goes back as part of the same gift.
        bob.getInventory().setItem(34, null);
        bob.getInventory().setItem(35, null);
        bob.performCommand("gifts open");
        // One tick lets the claim start. The 64 stone then take slot 34 before the items are
        // handed over, which leaves room for the diamonds only.
        settle(1);
        give(bob, STONE, 64);
        settle(20);
        assertEquals(64, count(bob, DIAMOND));
        GiftStore.Gift rest = gifts(bob).get(1);
        // The pearls that no longer fit go back under the old gift's id rather than as a new gift.
        assertEquals(left.get(1).id(), rest.id());
        assertEquals(List.of(new ItemStack(ENDER_PEARL, 16)), Gifts.decode(rest));
    }

    @Test
    void brokenStoreEntriesAreUnreadable() {
        String from = UUID.randomUUID().toString();
        // A missing map, missing items, an items text of only commas, or a from value that is not
        // a UUID each make the entry unreadable.
        assertNull(GiftStore.Gift.of("a", null));
        assertNull(GiftStore.Gift.of("a", Map.of("from", from)));
        assertNull(GiftStore.Gift.of("a", Map.of("from", from, "items", ",,")));
        assertNull(GiftStore.Gift.of("a", Map.of("from", "nobody", "items", "x")));
        // Empty parts between commas are dropped, a sent value that is not a number reads as 0,
        // and a missing name reads as "?".
        GiftStore.Gift gift = GiftStore.Gift.of("a", Map.of("from", from, "items", ",x,,y", "sent", "soon"));
        assertEquals(List.of("x", "y"), gift.items());
        assertEquals(0, gift.sent());
        assertEquals("?", gift.fromName());
    }

    @Test
    void namesAreFoundOnlineThenInTheIndexThenOffline() {
        StandInPlayer bob = join("Bob");
        join("Carl");
        server.quit("Carl");
        NameIndex index = new NameIndex(plugin.store());
        UUID other = UUID.randomUUID();
        // Another id remembered under the name Bob does not win: the online player is found first,
        // and case is ignored.
        index.remember(other, "Bob");
        assertEquals(bob.getUniqueId(), index.find("bob").id());
        // Remembering a new name for the same id replaces the old one, so Dora is no longer found.
        index.remember(other, "Dora");
        index.remember(other, "Dorothea");
        assertNull(index.find("Dora"));
        assertEquals(other, index.find("DOROTHEA").id());
        // Carl left before the index was made, so he is found through the server's offline
        // players.
        assertEquals("Carl", index.find("carl").name());
        assertEquals("Carl", index.name(index.find("carl").id()));
    }

    @Test
    void giftBoxGuardsItsSlots() {
        StandInPlayer alice = join("Alice");
        join("Bob");
        give(alice, DIAMOND, 5);
        alice.getInventory().setItem(1, new ItemStack(BEDROCK));
        run(alice, "gift Bob");
        click(alice, BOX_HOTBAR, LEFT);
        // A click on raw slot 0 while the diamonds are on the cursor is cancelled.
        click(alice, 0, LEFT);
        assertTrue(saw(alice, "click LEFT on slot 0 was cancelled"));
        click(alice, BOX_FIRST, LEFT);
        // Placing the bedrock into the box is refused with the blocked-item message, and the next
        // click puts it back in the hotbar.
        click(alice, BOX_HOTBAR + 1, LEFT);
        click(alice, BOX_FIRST + 1, LEFT);
        assertTrue(saw(alice, "bedrock cannot be sent as a gift."));
        click(alice, BOX_HOTBAR + 1, LEFT);
        click(alice, BOX_FIRST, LEFT);
        // The diamonds are picked up again, and a double click, which gathers matching stacks, is
        // cancelled. Placing them back shows all 5 still in one stack.
        click(alice, BOX_FIRST + 3, DOUBLE_CLICK);
        assertTrue(saw(alice, "click DOUBLE_CLICK on slot " + (BOX_FIRST + 3) + " was cancelled"));
        click(alice, BOX_FIRST, LEFT);
        assertEquals(5, alice.getOpenInventory().getTopInventory().getItem(BOX_FIRST).getAmount());

        // There is no settle between the click on send and the next click. That next click lands
        // while the send is in progress and is cancelled.
        alice.click(BOX_SEND, LEFT, -1);
        alice.click(BOX_FIRST, LEFT, -1);
        assertTrue(saw(alice, "click LEFT on slot " + BOX_FIRST + " was cancelled"));
    }

    @Test
    void particlesAreLookedUpByKeyThenName() {
        // Spaces are trimmed and case is ignored. A minecraft: prefix is accepted, but any other
        // namespace is not.
        assertEquals(Particle.TOTEM_OF_UNDYING, Effects.lookup(" Totem_Of_Undying "));
        assertEquals(Particle.HAPPY_VILLAGER, Effects.lookup("minecraft:happy_villager"));
        assertNull(Effects.lookup("other:totem_of_undying"));
        assertNull(Effects.lookup("no such particle!"));
        // A blank name gives null, just as an unknown name does.
        assertNull(Effects.lookup(" "));
    }
}
