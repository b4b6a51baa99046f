/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit;

import java.util.Arrays;
import java.util.Iterator;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Particle> PARTICLE_TYPE = new SimpleRegistry<>(Particle.class);

    T get(NamespacedKey key);

    /** A registry over the constants of one enum, each under its own key. */
    final class SimpleRegistry<T extends Enum<T> & Keyed> implements Registry<T> {
        private final Class<T> type;

        public SimpleRegistry(Class<T> type) {
            this.type = type;
        }

        @Override
        public T get(NamespacedKey key) {
            for (T constant : type.getEnumConstants()) {
                if (constant.getKey().equals(key)) return constant;
            }
            return null;
        }

        @Override
        public Iterator<T> iterator() {
            return Arrays.asList(type.getEnumConstants()).iterator();
        }
    }
}
