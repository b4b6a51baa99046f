/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What plugin.yml says: name, main class, version, commands and permissions. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        // Read as plain maps: permission nodes hold dots, which configuration paths would split.
        Map<?, ?> yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // A missing name or main throws IllegalArgumentException here; Bukkit throws its checked
        // InvalidDescriptionException.
        if (yaml == null || yaml.get("name") == null || yaml.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
        name = String.valueOf(yaml.get("name"));
        main = String.valueOf(yaml.get("main"));
        // A missing version becomes an empty string and the name's characters go unchecked; Bukkit
        // rejects the file in both cases.
        version = String.valueOf(yaml.get("version") == null ? "" : yaml.get("version"));
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, values) -> {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (values instanceof Map<?, ?> map) map.forEach((key, value) -> properties.put(String.valueOf(key), value));
                commands.put(String.valueOf(command), properties);
            });
        }
        if (yaml.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, values) -> permissionDefaults.put(String.valueOf(node),
                    values instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")) : "op"));
        }
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Stand-in only: each declared permission's default (true, false, op, not op). */
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }
}
