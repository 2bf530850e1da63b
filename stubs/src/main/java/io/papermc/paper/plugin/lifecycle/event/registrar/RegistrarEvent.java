// Stand-in for the Paper server API: io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent, a lifecycle event that hands out a registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface RegistrarEvent<R extends Registrar> extends LifecycleEvent {
    R registrar();
}
