// Stand-in for the Paper server API: org.bukkit.event.HandlerList, the handlers of one event class, kept in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();

    private volatile List<RegisteredListener> handlers = List.of();

    public HandlerList() {
        ALL_LISTS.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener already present is added again here, unlike Bukkit, which throws
        // IllegalStateException for a duplicate.
        List<RegisteredListener> updated = new ArrayList<>(handlers);
        updated.add(listener);
        // A stable sort keeps registration order within one priority.
        updated.sort(Comparator.comparing(RegisteredListener::getPriority));
        handlers = List.copyOf(updated);
    }

    public synchronized void unregister(Listener listener) {
        handlers = handlers.stream().filter(registered -> registered.getListener() != listener).toList();
    }

    public synchronized void unregister(Plugin plugin) {
        handlers = handlers.stream().filter(registered -> registered.getPlugin() != plugin).toList();
    }

    public List<RegisteredListener> getRegisteredListeners() {
        return handlers;
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL_LISTS) {
            list.unregister(listener);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL_LISTS) {
            list.unregister(plugin);
        }
    }
}
