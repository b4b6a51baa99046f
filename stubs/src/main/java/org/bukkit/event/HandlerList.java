/* Stand-in for the Bukkit 1.21 API (stubs/, not the real server): only the members SKGift calls. */
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** The registered handlers of all events; the stand-in keeps them in one list. */
public final class HandlerList {
    private static final List<Registered> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    private record Registered(Plugin plugin, Listener listener, Method method, EventHandler handler) {
    }

    /** Registers every @EventHandler method of the listener that takes one event. */
    public static void register(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                HANDLERS.add(new Registered(plugin, listener, method, handler));
            }
        }
    }

    /** Hands the event to each handler that takes it, by priority, skipping cancelled ones where asked. */
    public static void call(Event event) {
        List<Registered> ordered = HANDLERS.stream()
                .filter(h -> h.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(h -> h.handler.priority()))
                .toList();
        for (Registered h : ordered) {
            if (!h.plugin.isEnabled()) continue;
            if (h.handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException failure) {
                Throwable cause = failure instanceof InvocationTargetException e ? e.getCause() : failure;
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + h.plugin.getName(), cause);
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(h -> h.plugin == plugin);
    }

    public static void unregisterAll() {
        HANDLERS.clear();
    }
}
