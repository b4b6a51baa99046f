/*
 * The one start line every module logs once it is up.
 */
package net.beltaza.gift.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * Startmeldung.
 */
public final class Startup {

    private Startup() {
    }

    /** Meldet im Log, dass das Plugin mit seiner Version gestartet ist. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " started.");
    }
}
