// Stand-in for the Paper server API: io.papermc.paper.plugin.lifecycle.event.LifecycleEvent, a step of the server's lifecycle.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
