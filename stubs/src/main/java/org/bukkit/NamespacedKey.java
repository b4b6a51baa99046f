/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Bukkit also rejects keys whose "namespace:key" text reaches 256 characters, but this
        // stub checks only the two patterns.
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "name" or "namespace:name"; null when the text is no valid key. */
    public static NamespacedKey fromString(String string) {
        String[] parts = string.split(":", -1);
        // Empty input gives null here, where Bukkit throws IllegalArgumentException.
        if (parts.length > 2 || parts[parts.length - 1].isEmpty()) return null;
        String namespace = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : MINECRAFT;
        String key = parts[parts.length - 1];
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) return null;
        return new NamespacedKey(namespace, key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return (namespace + ":" + key).hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }

    static NamespacedKey of(Enum<?> constant) {
        return minecraft(constant.name().toLowerCase(Locale.ROOT));
    }
}
