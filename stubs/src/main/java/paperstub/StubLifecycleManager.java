// Part of the stand-in Paper server: the lifecycle handlers one plug-in registered, fired by the server.
package paperstub;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import org.bukkit.plugin.Plugin;

public class StubLifecycleManager implements LifecycleEventManager<Plugin> {
    private final Map<String, List<LifecycleEventHandler<?>>> handlers = new ConcurrentHashMap<>();

    @Override
    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super Plugin, ? extends E> eventType, LifecycleEventHandler<? super E> handler) {
        handlers.computeIfAbsent(eventType.name(), name -> new CopyOnWriteArrayList<>()).add(handler);
    }

    @SuppressWarnings("unchecked")
    <E extends LifecycleEvent> void fire(LifecycleEventType<?, E> eventType, E event) {
        for (LifecycleEventHandler<?> handler : handlers.getOrDefault(eventType.name(), List.of())) {
            ((LifecycleEventHandler<E>) handler).run(event);
        }
    }
}
