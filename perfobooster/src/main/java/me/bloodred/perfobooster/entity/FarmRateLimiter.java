/*
 * Caps how many breeding events and spawner spawns each chunk may have within a fixed one-minute
 * window, cancelling those beyond the configured limits. Both handlers build the same world:x:z
 * key, look up that chunk's count and then either cancel the event or store the count plus one. An
 * async task clears both maps every 60 seconds, which resets all chunks at once rather than each
 * on its own timer. The handlers are registered and the reset task is started only when the
 * feature is enabled in the config.
 */
package me.bloodred.perfobooster.entity;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;

public class FarmRateLimiter implements Listener {

    private final PerfoBooster plugin;
    /**
     * A ConcurrentHashMap is used because the async reset clears it from a different thread than
     * the event handlers.
     */
    private final Map<String, Integer> chunkBreedingCount = new ConcurrentHashMap<>();
    private final Map<String, Integer> spawnerSpawnCount = new ConcurrentHashMap<>();
    private int breedLimit;
    private int spawnerLimit;
    private boolean farmLimitingEnabled;
    private boolean debugMode;
    /**
     * Kept so that shutdown can cancel the reset; stays null when the feature is disabled.
     */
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
        // The limits stay at 0 when disabled, but no handler is registered to read them.
        if (!farmLimitingEnabled) return;

        breedLimit = plugin.getConfig().getInt("entityManagement.farmRateLimiting.breedLimit", 5);
        spawnerLimit = plugin.getConfig().getInt("entityManagement.farmRateLimiting.spawnerLimit", 8);
        debugMode = plugin.getConfig().getBoolean("debug", false);
    }

    private void startCleanupTask() {
        if (!farmLimitingEnabled) return;
        // Because both maps are wiped together, a chunk that hit its limit just before a reset can
        // start counting again immediately.
        cleanupTask = plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, task -> {
            chunkBreedingCount.clear();
            spawnerSpawnCount.clear();
        }, 60L, 60L, TimeUnit.SECONDS); // Clear every minute
    }

    @EventHandler
    public void onEntityBreed(EntityBreedEvent event) {
        if (!farmLimitingEnabled) return;

        // The count goes to the chunk of the event's entity, the newborn.
        Chunk chunk = event.getEntity().getLocation().getChunk();
        // Example key: world:3:-7 for chunk (3, -7) in the world named "world".
        String chunkKey = chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
        int currentCount = chunkBreedingCount.getOrDefault(chunkKey, 0);

        // With the default limit of 5, counts 0 to 4 pass, so five breedings succeed and the sixth
        // in the same window is cancelled; a limit of 0 or less blocks every breeding.
        if (currentCount >= breedLimit) {
            event.setCancelled(true);
            if (debugMode) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                        .append(Component.text("FarmRateLimiter: Blocked breeding in chunk " + chunkKey + " (" + currentCount + "/" + breedLimit + ")")
                                .color(TextColor.color(0x00FFFF))));
            }
        } else {
            chunkBreedingCount.put(chunkKey, currentCount + 1);
            if (debugMode) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                        .append(Component.text("FarmRateLimiter: Breeding allowed in chunk " + chunkKey + " (" + (currentCount + 1) + "/" + breedLimit + ")")
                                .color(TextColor.color(0x00FFFF))));
            }
        }
    }

    @EventHandler
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        if (!farmLimitingEnabled) return;

        // Spawns are counted by the chunk of the spawner block, not by where the mob appears.
        Chunk chunk = event.getSpawner().getChunk();
        String chunkKey = chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
        int currentCount = spawnerSpawnCount.getOrDefault(chunkKey, 0);

        // The default limit of 8 allows eight spawns per chunk per window; the ninth is cancelled
        // until the next reset.
        if (currentCount >= spawnerLimit) {
            event.setCancelled(true);
            if (debugMode) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                        .append(Component.text("FarmRateLimiter: Blocked spawner spawn in chunk " + chunkKey + " (" + currentCount + "/" + spawnerLimit + ")")
                                .color(TextColor.color(0x00FFFF))));
            }
        } else {
            spawnerSpawnCount.put(chunkKey, currentCount + 1);
            if (debugMode) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                        .append(Component.text("FarmRateLimiter: Spawner spawn allowed in chunk " + chunkKey + " (" + (currentCount + 1) + "/" + spawnerLimit + ")")
                                .color(TextColor.color(0x00FFFF))));
            }
        }
    }

    /**
     * Leaves farmLimitingEnabled unchanged, so isEnabled still reports the configured value after
     * shutdown.
     */
    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (cleanupTask != null && !cleanupTask.isCancelled()) {
            cleanupTask.cancel();
        }
        chunkBreedingCount.clear();
        spawnerSpawnCount.clear();
    }

    public boolean isEnabled() {
        return farmLimitingEnabled;
    }
}
