// Stand-in for the Paper server API: io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType, a kind of lifecycle event.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent> {
    String name();

    interface Prioritizable<O extends LifecycleEventOwner, E extends LifecycleEvent> extends LifecycleEventType<O, E> {
    }
}
