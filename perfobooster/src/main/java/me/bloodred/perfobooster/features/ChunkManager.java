/*
 * Runs two repeating jobs per world on the region scheduler, both anchored at block 0, 64, 0. One
 * unloads loaded chunks that lie beyond a scaled simulation distance from every player; the other
 * saves the whole world. Each chunk found for unloading is handed to the region that owns it
 * rather than unloaded from the scanning task. A chunk-load listener walks the call stack to name
 * the plugin behind a load and logs a warning for names not in the allow set, and shutdown cancels
 * the tasks collected in scheduledTasks.
 */
package me.bloodred.perfobooster.features;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.Plugin;

public class ChunkManager implements Listener {

    private final PerfoBooster plugin;
    private ScheduledTask task;
    private boolean unloadInactiveEnabled;
    private boolean preventLoadingEnabled;
    private boolean autoSaveOptimizationEnabled;
    private double unloadDistanceFactor; // Factor applied to the simulation distance for unloading
    private int checkInterval; // Interval for scanning chunks to unload
    private int inactiveChunkInterval; // Auto-save interval for inactive chunks
    /**
     * Plugin names whose chunk loads are not logged; loadConfig adds the single entry.
     */
    private final Set<String> allowedPlugins = new HashSet<>();
    private List<ScheduledTask> scheduledTasks = new ArrayList<>();

    public ChunkManager(PerfoBooster plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        loadConfig();
        startChunkTasks();
    }

    private void loadConfig() {
        this.unloadInactiveEnabled = plugin.getConfig().getBoolean("chunkManagement.unloadInactiveChunks.enabled", true);
        this.unloadDistanceFactor = plugin.getConfig().getDouble("chunkManagement.unloadInactiveChunks.unloadDistanceFactor", 1.5);
        // Both intervals are in seconds and are multiplied by 20 ticks below, so the defaults of
        // 30 and 600 give periods of 600 and 12000 ticks.
        this.checkInterval = plugin.getConfig().getInt("chunkManagement.unloadInactiveChunks.checkInterval", 30);
        this.autoSaveOptimizationEnabled = plugin.getConfig().getBoolean("chunkManagement.autoSaveOptimization.enabled", true);
        this.inactiveChunkInterval = plugin.getConfig().getInt("chunkManagement.autoSaveOptimization.inactiveChunkInterval", 600);

        // Specify allowed plugins
        allowedPlugins.add("PerfoBooster");
    }

    /**
     * The world list is read once, when the component is built, so a world loaded later gets no
     * tasks until reloadConfig builds a new ChunkManager. Each task waits 20 ticks before its
     * first run.
     */
    private void startChunkTasks() {
        // Schedule unload inactive chunks task
        if (unloadInactiveEnabled) {
            for (World world : Bukkit.getWorlds()) {
                Location spawnLocation = new Location(world, 0, 64, 0);
                scheduledTasks.add(plugin.getServer().getRegionScheduler()
                    .runAtFixedRate(plugin, spawnLocation, (task) -> scanAndUnloadChunks(world),
                        20L, checkInterval * 20L));
            }
        }

        // Schedule auto-save optimization task
        if (autoSaveOptimizationEnabled) {
            for (World world : Bukkit.getWorlds()) {
                Location spawnLocation = new Location(world, 0, 64, 0);
                scheduledTasks.add(plugin.getServer().getRegionScheduler()
                    .runAtFixedRate(plugin, spawnLocation, (task) -> world.save(),
                        20L, inactiveChunkInterval * 20L));
            }
        }
    }

    private void scanAndUnloadChunks(World world) {
        int simulationDistance = Bukkit.getSimulationDistance();
        // Example: a simulation distance of 10 with the default factor 1.5 gives ceil(15.0) = 15,
        // so a chunk 16 chunks from every player on either axis is unloaded, while one at 15 is
        // kept.
        int unloadDistance = (int) Math.ceil(simulationDistance * unloadDistanceFactor);

        List<Chunk> chunksToUnload = new ArrayList<>();

        // Identify chunks to unload
        for (Chunk chunk : world.getLoadedChunks()) {
            // A chunk is kept if any player is within range on both axes; in a world with no
            // players every loaded chunk is queued.
            boolean shouldUnload = true;

            for (Player player : world.getPlayers()) {
                // Shifting right by 4 is floor division by 16, so block -1 maps to chunk -1 and
                // block 16 to chunk 1.
                int playerChunkX = player.getLocation().getBlockX() >> 4;
                int playerChunkZ = player.getLocation().getBlockZ() >> 4;

                int distanceX = Math.abs(playerChunkX - chunk.getX());
                int distanceZ = Math.abs(playerChunkZ - chunk.getZ());

                if (Math.max(distanceX, distanceZ) <= unloadDistance) {
                    shouldUnload = false;
                    break;
                }
            }

            if (shouldUnload) {
                chunksToUnload.add(chunk);
            }
        }

        // Unload chunks in the correct region
        for (Chunk chunk : chunksToUnload) {
            // Shifting left by 4 gives the chunk's lowest block corner, which lets the unload run
            // on the region that owns the chunk; unload(true) saves the chunk first.
            Location chunkLocation = new Location(world, chunk.getX() << 4, 64, chunk.getZ() << 4);
            plugin.getServer().getRegionScheduler().execute(plugin, chunkLocation, () -> chunk.unload(true));
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Only loads of existing chunks that arrive asynchronously are skipped; new chunks and
        // synchronous loads go through the stack check.
        if (!event.isNewChunk() && event.isAsynchronous()) return;

        // Find if the chunk was loaded by a specific plugin
        String pluginName = "Unknown";
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        // Every frame is compared with every plugin's package prefix, and the break leaves only
        // the plugin loop. Later frames therefore overwrite earlier matches, so the frame nearest
        // the bottom of the stack decides, and with no match the name stays "Unknown".
        for (StackTraceElement element : stackTrace) {
            String className = element.getClassName();
            for (Plugin loadedPlugin : Bukkit.getPluginManager().getPlugins()) {
                if (className.startsWith(loadedPlugin.getClass().getPackage().getName())) {
                    pluginName = loadedPlugin.getName();
                    break;
                }
            }
        }

        // Only a warning is logged; the event itself is left as it is.
        if (!allowedPlugins.contains(pluginName)) {
            this.plugin.getLogger().warning("Prevented chunk load by plugin: " + pluginName);
        }
    }

    /**
     * Cancelling and then clearing the list makes a second shutdown call do nothing.
     */
    public void shutdown() {
        for (ScheduledTask task : scheduledTasks) {
            if (task != null) {
                task.cancel();
            }
        }
        scheduledTasks.clear();
    }
}
