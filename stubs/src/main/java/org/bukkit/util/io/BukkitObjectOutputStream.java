/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/** An object stream that writes ConfigurationSerializable objects as their serialized maps. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (obj instanceof ConfigurationSerializable serializable) {
            return new Wrapper(obj.getClass().getName(), new LinkedHashMap<>(serializable.serialize()));
        }
        return super.replaceObject(obj);
    }
}
