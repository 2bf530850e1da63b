// Stand-in for the Paper server API: io.papermc.paper.plugin.lifecycle.event.registrar.Registrar, what a registrar event hands out.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface Registrar {
}
