/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.Map;

/** Carries a serialized object through an object stream. */
final class Wrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    final String type;
    final Map<String, Object> map;

    Wrapper(String type, Map<String, Object> map) {
        this.type = type;
        this.map = map;
    }
}
