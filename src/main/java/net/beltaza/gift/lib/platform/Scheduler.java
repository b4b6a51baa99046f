/*
 * Schedules work on Bukkit and on Folia alike. Folia's schedulers are reached by reflection, as
 * the API the plugin compiles against has no Folia types; on Bukkit the normal scheduler is used.
 */
package net.beltaza.gift.lib.platform;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Aufgaben planen, auf Bukkit wie auf Folia.
 */
public final class Scheduler {

    private static final boolean FOLIA = hasClass("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Ob der Server Folia ist. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Fuehrt {@code task} auf dem Thread des Spielers aus (Bukkit: im naechsten Tick). */
    public static void atEntity(Plugin plugin, Player player, Runnable task) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        try {
            Object scheduler = player.getClass().getMethod("getScheduler").invoke(player);
            Consumer<Object> run = $ -> task.run();
            scheduler.getClass().getMethod("run", Plugin.class, Consumer.class, Runnable.class)
                    .invoke(scheduler, plugin, run, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia entity scheduler not reachable", e);
        }
    }

    /** Fuehrt {@code task} nach {@code ticks} Ticks aus (Folia: auf dem globalen Regions-Scheduler). */
    public static void later(Plugin plugin, Runnable task, long ticks) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
            return;
        }
        try {
            Object server = Bukkit.getServer();
            Object scheduler = server.getClass().getMethod("getGlobalRegionScheduler").invoke(server);
            Consumer<Object> run = $ -> task.run();
            scheduler.getClass().getMethod("runDelayed", Plugin.class, Consumer.class, long.class)
                    .invoke(scheduler, plugin, run, Math.max(1, ticks));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia global scheduler not reachable", e);
        }
    }
}
