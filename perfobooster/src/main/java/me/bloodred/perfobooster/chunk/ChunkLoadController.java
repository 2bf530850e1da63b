/*
 * Reports which plugin caused a new chunk to be generated when that plugin is not on the allowed
 * list. For each synchronous load of a newly generated chunk, the handler walks the current
 * thread's stack. It matches each frame's class name against the package of every loaded plugin's
 * main class and sends a console message if the matched name is not allowed. The event itself is
 * left unchanged.
 */
package me.bloodred.perfobooster.chunk;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.Plugin;

public class ChunkLoadController implements Listener {
    private final PerfoBooster plugin;
    private boolean enabled;
    /**
     * Plugin names as returned by Plugin.getName(), matched case-sensitively; PerfoBooster itself
     * is always added.
     */
    private final Set<String> allowedPlugins = new HashSet<>();

    public ChunkLoadController(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();
        if (enabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
    }

    private void loadConfig() {
        // Defaults to off, but the allowed list is still read when disabled.
        enabled = plugin.getConfig().getBoolean("chunkManagement.chunkLoadControl.enabled", false);
        List<String> configuredAllowedPlugins = plugin.getConfig().getStringList("chunkManagement.chunkLoadControl.allowedPlugins");
        allowedPlugins.addAll(configuredAllowedPlugins);
        allowedPlugins.add("PerfoBooster");
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Loads of existing chunks and asynchronous loads are not inspected.
        if (!enabled || !event.isNewChunk() || event.isAsynchronous()) return;

        String pluginName = "Unknown";
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The first stack frame, other than this class's own, whose class name starts with a
        // plugin's package name decides the result. Frames from the server itself leave the name
        // as "Unknown".
        for (StackTraceElement element : stackTrace) {
            String className = element.getClassName();
            // Also skips nested and lambda classes of this class, whose names start with the same
            // prefix.
            if (className.startsWith(ChunkLoadController.class.getName())) continue;
            // When several plugins' packages prefix the class name, the first in getPlugins()
            // order wins.
            for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
                if (p.getClass().getPackage() != null && className.startsWith(p.getClass().getPackage().getName())) {
                    pluginName = p.getName();
                    break;
                }
            }
            if (!pluginName.equals("Unknown")) break;
        }

        // Unless "Unknown" is configured, a generation traced to no plugin is reported too.
        if (!allowedPlugins.contains(pluginName)) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                            Component.text("Prevented chunk load by plugin: " + pluginName + " at " + event.getChunk().getX() + "," + event.getChunk().getZ() + " in world " + event.getWorld().getName() + " (Consider adding to chunkManagement.chunkLoadControl.allowedPlugins in config.yml)")
                                    .color(TextColor.color(0x00FFFF))
                    )
            );
        }
    }

    public void shutdown() {
        HandlerList.unregisterAll(this);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
