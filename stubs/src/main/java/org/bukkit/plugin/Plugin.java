// Stand-in for the Paper server API: org.bukkit.plugin.Plugin, a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

import org.bukkit.Server;

public interface Plugin extends LifecycleEventOwner {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    void onEnable();

    void onDisable();

    LifecycleEventManager<Plugin> getLifecycleManager();
}
