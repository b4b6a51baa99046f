/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Map;

/** Reads what BukkitObjectOutputStream wrote, rebuilding objects through their static deserialize(Map). */
public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper wrapper) {
            try {
                return Class.forName(wrapper.type).getMethod("deserialize", Map.class).invoke(null, wrapper.map);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                throw new IOException("Failed to deserialize " + wrapper.type, failure);
            }
        }
        return super.resolveObject(obj);
    }
}
