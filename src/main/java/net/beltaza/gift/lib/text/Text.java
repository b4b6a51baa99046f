/*
 * Text helpers for chat: & colour codes, placeholders written as %key%, and clickable messages
 * sent as BungeeCord chat components through player.spigot().
 */
package net.beltaza.gift.lib.text;

import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Farben, Platzhalter und klickbare Nachrichten.
 */
public final class Text {

    private Text() {
    }

    /** Wandelt &-Farbcodes in die Codes des Servers. */
    public static String chat(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    /** Entfernt Farbcodes. */
    public static String strip(String text) {
        return text == null ? "" : ChatColor.stripColor(text);
    }

    /** Ersetzt jedes %key% durch seinen Wert. */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) return "";
        if (values == null) return text;
        String out = text;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out = out.replace("%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue());
        }
        return out;
    }

    /**
     * Klickbare Nachricht: ein Klick fuehrt {@code command} aus, {@code hover} (wenn nicht null)
     * erscheint beim Zeigen. Andere Empfaenger als Spieler bekommen nur den Text.
     */
    public static void sendClickable(CommandSender to, String text, String command, String hover) {
        if (!(to instanceof Player player)) {
            to.sendMessage(chat(text));
            return;
        }
        BaseComponent[] parts = TextComponent.fromLegacyText(chat(text));
        for (BaseComponent part : parts) {
            part.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
            if (hover != null) {
                part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new net.md_5.bungee.api.chat.hover.content.Text(TextComponent.fromLegacyText(chat(hover)))));
            }
        }
        player.spigot().sendMessage(parts);
    }
}
