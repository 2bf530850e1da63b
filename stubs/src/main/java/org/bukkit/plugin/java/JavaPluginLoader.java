// Stand-in for the Paper server API: org.bukkit.plugin.java.JavaPluginLoader, builds plug-ins from their plugin.yml and enables them.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.Function;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    /** The classes of the Paper lifecycle API, which a server without it lacks. */
    private static final String LIFECYCLE_PACKAGE = "io.papermc.paper.plugin.lifecycle.";

    private final Server server;
    private final File pluginsFolder;
    private final Function<Plugin, LifecycleEventManager<Plugin>> lifecycleManagers;

    public JavaPluginLoader(Server server, File pluginsFolder, Function<Plugin, LifecycleEventManager<Plugin>> lifecycleManagers) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
        this.lifecycleManagers = lifecycleManagers;
    }

    /** Loads the plug-in of a jar, in a class loader of its own, with or without the Paper lifecycle API. */
    public JavaPlugin loadPlugin(File jar, boolean lifecycleApi) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        return loadPlugin(loader.findResource("plugin.yml"), loader, lifecycleApi);
    }

    /**
     * Loads the plug-in whose plugin.yml is at that address with its main class from the given loader, or,
     * for a server without the Paper lifecycle API, from a loader of its own that cannot see that API.
     */
    public JavaPlugin loadPlugin(URL pluginYml, ClassLoader classLoader, boolean lifecycleApi) throws IOException, ReflectiveOperationException {
        if (lifecycleApi) {
            return loadPlugin(pluginYml, classLoader);
        }
        String yml = pluginYml.toString();
        URL root = new URL(yml.substring(0, yml.length() - "plugin.yml".length()));
        return loadPlugin(pluginYml, new URLClassLoader(new URL[] {root}, classLoader) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith(LIFECYCLE_PACKAGE)) {
                    throw new ClassNotFoundException(name);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    try {
                        return findClass(name);
                    } catch (ClassNotFoundException notOwnClass) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        });
    }

    private JavaPlugin loadPlugin(URL pluginYml, ClassLoader classLoader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = pluginYml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        Class<?> mainClass = Class.forName(description.getMain(), true, classLoader);
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()), classLoader, lifecycleManagers.apply(plugin));
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        // Only switches the plug-in on; Bukkit's loader also logs it and fires PluginEnableEvent.
        plugin.setEnabled(true);
    }

    public void disablePlugin(JavaPlugin plugin) {
        // Only switches the plug-in off; Bukkit's loader also logs it and fires
        // PluginDisableEvent.
        plugin.setEnabled(false);
    }
}
