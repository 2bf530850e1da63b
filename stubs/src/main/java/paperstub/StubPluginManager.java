// Part of the stand-in Paper server: loads and enables plug-ins, registers their listeners and permissions, dispatches events.
package paperstub;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class StubPluginManager implements PluginManager {
    private final StubServer server;
    private final JavaPluginLoader loader;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    StubPluginManager(StubServer server, File pluginsFolder) {
        this.server = server;
        this.loader = new JavaPluginLoader(server, pluginsFolder, plugin -> new StubLifecycleManager());
    }

    void load(File jar, boolean lifecycleApi) throws Exception {
        plugins.add(loader.loadPlugin(jar, lifecycleApi));
    }

    void load(URL pluginYml, ClassLoader classLoader, boolean lifecycleApi) throws Exception {
        plugins.add(loader.loadPlugin(pluginYml, classLoader, lifecycleApi));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /** Enables the plug-in, then hands it the server's commands; a plug-in whose enable throws is disabled again. */
    @Override
    public void enablePlugin(Plugin plugin) {
        try {
            loader.enablePlugin((JavaPlugin) plugin);
        } catch (Throwable thrown) {
            System.err.println("Error occurred while enabling " + plugin.getDescription().getFullName());
            thrown.printStackTrace();
            disablePlugin(plugin);
            return;
        }
        ReloadableRegistrarEvent<Commands> event = () -> new StubCommands(server.getBrigadier(), plugin.getName().toLowerCase());
        ((StubLifecycleManager) plugin.getLifecycleManager()).fire(LifecycleEvents.COMMANDS, event);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        try {
            loader.disablePlugin((JavaPlugin) plugin);
        } catch (Throwable thrown) {
            System.err.println("Error occurred while disabling " + plugin.getDescription().getFullName());
            thrown.printStackTrace();
        }
        HandlerList.unregisterAll(plugin);
        server.getStubScheduler().cancelTasks(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Paper throws IllegalPluginAccessException here, while this stub throws
        // IllegalStateException, so code that catches the Paper exception type will not see this
        // one.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                System.err.println(plugin.getName() + " has an invalid @EventHandler method: " + method);
                continue;
            }
            handlerListOf(parameters[0]).register(new RegisteredListener(listener, plugin, method, handler.priority(), handler.ignoreCancelled()));
        }
    }

    /** The list of the nearest class, from the event class up, that declares a static getHandlerList(). */
    private static HandlerList handlerListOf(Class<?> eventClass) {
        for (Class<?> type = eventClass; type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) {
                    return (HandlerList) method.invoke(null);
                }
            } catch (NoSuchMethodException notHere) {
                // Look in the superclass.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + eventClass.getName());
    }

    /** Runs the event's handlers in priority order; a handler that throws is reported and the others still run. */
    @Override
    public void callEvent(Event event) {
        // Paper checks the thread before it runs any handler and throws when a synchronous event
        // is fired off the main thread; this stub makes no such check and runs the handlers on
        // whatever thread calls it.
        for (RegisteredListener registered : event.getHandlers().getRegisteredListeners()) {
            if (!registered.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registered.callEvent(event);
            } catch (InvocationTargetException thrown) {
                System.err.println("Could not pass event " + event.getEventName() + " to " + registered.getPlugin().getName());
                thrown.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void addPermission(Permission permission) {
        // Paper also adds the permission to the defaults given to operators or to all players;
        // this stub only stores it, keyed by its lower-case name.
        if (permissions.putIfAbsent(permission.getName().toLowerCase(), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase());
    }
}
