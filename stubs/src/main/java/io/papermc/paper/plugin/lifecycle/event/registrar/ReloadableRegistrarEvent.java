// Stand-in for the Paper server API: io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent, a registrar event that fires again on reload.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {
}
