/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;

import net.md_5.bungee.api.chat.BaseComponent;

public interface Player extends HumanEntity, OfflinePlayer {
    GameMode getGameMode();

    void setGameMode(GameMode mode);

    World getWorld();

    Location getLocation();

    void saveData();

    boolean canSee(Player player);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, String sound, float volume, float pitch);

    boolean performCommand(String command);

    Spigot spigot();

    /** Chat components, as Spigot adds them. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
