// Stand-in for the Paper server API: org.bukkit.plugin.PluginManager, the plug-ins, their listeners and permissions.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    /** Throws IllegalArgumentException when a permission of that name is already added. */
    void addPermission(Permission permission);

    Permission getPermission(String name);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);
}
