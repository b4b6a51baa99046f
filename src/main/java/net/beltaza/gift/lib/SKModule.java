/*
 * The plugin base of the SK modules: a JavaPlugin that can switch itself off when its start fails.
 */
package net.beltaza.gift.lib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Basis fuer alle Module.
 */
public abstract class SKModule extends JavaPlugin {

    /** Schaltet dieses Plugin ueber den PluginManager ab. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
