/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
}
