// Stand-in for the Paper server API: io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner, who may handle lifecycle events.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEventOwner {
}
