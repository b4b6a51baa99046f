/*
 * Who may see whom: a player sees whom Player.canSee allows, the console sees everyone.
 */
package net.beltaza.gift.lib.platform;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sichtbarkeit von Spielern.
 */
public final class Players {

    private Players() {
    }

    /** Ob {@code sender} den Spieler {@code other} sehen darf. */
    public static boolean canSee(CommandSender sender, Player other) {
        return !(sender instanceof Player player) || player.canSee(other);
    }
}
