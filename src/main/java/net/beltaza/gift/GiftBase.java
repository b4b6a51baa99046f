/*
 * Base for the plugin module: onEnable loads settings.yml before calling the subclass's start(),
 * and a failing start logs where the config lives and disables the module; onDisable only forwards
 * to stop(). The message helpers read texts under "messages." from the same loaded YAML, prepend
 * the "prefix" value and fill placeholders, so reloadConfigFile changes their output at once.
 */
package net.beltaza.gift;

import java.util.Map;

import net.beltaza.gift.lib.SKModule;
import net.beltaza.gift.lib.config.ConfigFile;
import net.beltaza.gift.lib.platform.Startup;
import net.beltaza.gift.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Basis-Modul: laedt die settings.yml und ruft danach start() auf.
 */
public abstract class GiftBase extends SKModule {

    private ConfigFile config;

    /** Wird nach dem Config-Laden aufgerufen: alle Bausteine erzeugen. */
    protected abstract void start() throws Exception;

    /** Optional: Aufraeumen beim Abschalten. */
    protected void stop() {
    }

    @Override
    public final void onEnable() {
        // Loaded before start() so subclasses can read settings there; config() returns null until
        // this has run.
        config = new ConfigFile(this, "settings.yml").load(true);
        try {
            start();
            Startup.melde(this);
        } catch (Exception e) {
            // Ohne erfolgreichen Start schaltet sich das Modul selbst ab.
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    /** Liest die settings.yml neu von Platte. */
    protected void reloadConfigFile() {
        config.load(true);
    }

    /** Meldung aus der settings.yml mit Prefix, Farben und Platzhaltern. */
    public void message(CommandSender to, String path, Map<String, String> val) {
        String text = config.yaml().getString("messages." + path, "");
        // A blank or missing text sends nothing, so a message is switched off by emptying it.
        if (text == null || text.isEmpty()) return;
        // The prefix is joined before placeholders are applied, so tags inside the prefix are
        // filled as well.
        to.sendMessage(Text.chat(Text.apply(config.yaml().getString("prefix", "") + text, val)));
    }

    /** Meldung wie {@link #message}, aber klickbar mit dem angegebenen Befehl. */
    public void clickable(CommandSender to, String path, Map<String, String> val, String command) {
        String text = config.yaml().getString("messages." + path, "");
        if (text == null || text.isEmpty()) return;
        String prefix = config.yaml().getString("prefix", "");
        String hint = config.yaml().getString("messages.click-hover", "");
        // The hover hint is left out when messages.click-hover is empty; otherwise its "command"
        // tag receives the click command.
        Text.sendClickable(to, Text.apply(prefix + text, val),
                command, hint == null || hint.isEmpty() ? null : Text.apply(hint, Map.of("command", command)));
    }

}
