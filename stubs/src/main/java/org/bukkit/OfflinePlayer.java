/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();
}
