/*
 * Caps breeding and spawner spawns per chunk within each one-minute window. Every event builds a
 * "world:chunkX:chunkZ" key and reads its count from the matching map. Once the count has reached
 * the limit the event is cancelled; otherwise the count plus one is stored. A repeating global
 * task clears both maps every 1200 ticks, which starts a new window.
 */
package me.bloodred.perfobooster.entity;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;

public class FarmRateLimiter implements Listener {
    private final PerfoBooster plugin;
    /**
     * Concurrent maps, since the clearing task and the event handlers may run on different
     * threads.
     */
    private final Map<String, Integer> chunkBreedingCount = new ConcurrentHashMap<>();
    private final Map<String, Integer> spawnerSpawnCount = new ConcurrentHashMap<>();
    private int breedLimit;
    private int spawnerLimit;
    private boolean farmLimitingEnabled;
    private ScheduledTask cleanupTask;

    public FarmRateLimiter(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();
        if (farmLimitingEnabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startCleanupTask();
        }
    }

    private void loadConfig() {
        farmLimitingEnabled = plugin.getConfig().getBoolean("entityManagement.farmRateLimiting.enabled", true);
        if (!farmLimitingEnabled) return;
        breedLimit = plugin.getConfig().getInt("entityManagement.farmRateLimiting.breedLimit", 5);
        spawnerLimit = plugin.getConfig().getInt("entityManagement.farmRateLimiting.spawnerLimit", 8);
    }

    private void startCleanupTask() {
        if (!farmLimitingEnabled) return;
        // Runs first after 1200 ticks and then every 1200 ticks, which is 60 seconds at 20 ticks
        // per second.
        cleanupTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> {
            chunkBreedingCount.clear();
            spawnerSpawnCount.clear();
        }, 1200, 1200);
    }

    @EventHandler
    public void onEntityBreed(EntityBreedEvent event) {
        if (!farmLimitingEnabled) return;
        // Keyed by the chunk of the newly bred entity, e.g. "world:3:-5".
        Chunk chunk = event.getEntity().getLocation().getChunk();
        String chunkKey = chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
        int currentCount = chunkBreedingCount.getOrDefault(chunkKey, 0);
        // With the default limit 5, the first five breeds in a chunk pass (counts 0 to 4) and the
        // sixth is cancelled; cancelled events are not counted.
        if (currentCount >= breedLimit) {
            event.setCancelled(true);
            return;
        }
        chunkBreedingCount.put(chunkKey, currentCount + 1);
    }

    @EventHandler
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        if (!farmLimitingEnabled) return;
        // Keyed by the spawner block's chunk, not the spawned entity's.
        Chunk chunk = event.getSpawner().getChunk();
        String chunkKey = chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
        int currentCount = spawnerSpawnCount.getOrDefault(chunkKey, 0);
        if (currentCount >= spawnerLimit) {
            event.setCancelled(true);
            return;
        }
        spawnerSpawnCount.put(chunkKey, currentCount + 1);
    }

    public void shutdown() {
        if (cleanupTask != null && !cleanupTask.isCancelled()) cleanupTask.cancel();
        chunkBreedingCount.clear();
        spawnerSpawnCount.clear();
    }

    public boolean isEnabled() {
        return farmLimitingEnabled;
    }
}
