/*
 * Periodically unloads chunks that lie beyond a set distance from every player in their world. One
 * repeating task per world loaded at construction runs at the world's spawn region. Each scan
 * derives an unload distance from the simulation distance and collects non-slime chunks farther
 * than that from all players. It then schedules each unload on the chunk's own region.
 */
package me.bloodred.perfobooster.chunk;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class InactiveChunkUnloader {
    private final PerfoBooster plugin;
    private boolean unloadInactiveEnabled;
    private double unloadDistanceFactor;
    private int checkInterval;
    private final List<ScheduledTask> scheduledTasks = new ArrayList<>();

    public InactiveChunkUnloader(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();
        startChunkUnloadTask();
    }

    private void loadConfig() {
        unloadInactiveEnabled = plugin.getConfig().getBoolean("chunkManagement.unloadInactiveChunks.enabled", true);
        unloadDistanceFactor = plugin.getConfig().getDouble("chunkManagement.unloadInactiveChunks.unloadDistanceFactor", 1.5);
        checkInterval = plugin.getConfig().getInt("chunkManagement.unloadInactiveChunks.checkInterval", 30);
    }

    private void startChunkUnloadTask() {
        if (!unloadInactiveEnabled) return;
        for (World world : Bukkit.getWorlds()) {
            Location spawnLocation = world.getSpawnLocation();
            if (spawnLocation == null) spawnLocation = new Location(world, 0, 64, 0);
            scheduledTasks.add(plugin.getServer().getRegionScheduler().runAtFixedRate(plugin, spawnLocation, task -> scanAndUnloadChunks(world), 100, checkInterval * 20L));
        }
    }

    private void scanAndUnloadChunks(World world) {
        int simulationDistance = world.getSimulationDistance();
        // Distance in chunks: simulation distance 10 with the default factor 1.5 gives ceil(15.0)
        // = 15.
        int unloadDistance = (int) Math.ceil(simulationDistance * unloadDistanceFactor);
        // Keeps the unload distance above the simulation distance; a factor of 1.0 or lower with
        // distance 10 is raised to 11.
        if (unloadDistance <= simulationDistance) unloadDistance = simulationDistance + 1;

        List<Chunk> chunksToUnload = new ArrayList<>();
        for (Chunk chunk : world.getLoadedChunks()) {
            if (!chunk.isLoaded()) continue;
            boolean shouldUnload = true;
            if (chunk.isSlimeChunk()) {
                shouldUnload = false;
            } else {
                // With no players in the world this loop never runs, so every loaded non-slime
                // chunk is unloaded.
                for (Player player : world.getPlayers()) {
                    if (!player.isOnline() || player.getLocation().getWorld() == null || !player.getLocation().getWorld().equals(world)) continue;
                    // Shifting by 4 divides by 16, rounding down, so block X -1 is in chunk -1 and
                    // block 31 is in chunk 1.
                    int playerChunkX = player.getLocation().getBlockX() >> 4;
                    int playerChunkZ = player.getLocation().getBlockZ() >> 4;
                    int distanceX = Math.abs(playerChunkX - chunk.getX());
                    int distanceZ = Math.abs(playerChunkZ - chunk.getZ());
                    // The larger of the X and Z gaps, so diagonal chunks count no farther than
                    // straight ones.
                    int chunkDistance = Math.max(distanceX, distanceZ);
                    if (chunkDistance <= unloadDistance) {
                        shouldUnload = false;
                        break;
                    }
                }
            }
            if (shouldUnload) chunksToUnload.add(chunk);
        }

        for (Chunk chunk : chunksToUnload) {
            // The chunk's lowest-coordinate corner, used only to pick the region that runs the
            // unload.
            Location chunkLocation = new Location(world, (chunk.getX() << 4), 64, (chunk.getZ() << 4));
            plugin.getServer().getRegionScheduler().execute(plugin, chunkLocation, () -> {
                // Rechecked because the chunk may have unloaded between the scan and this task;
                // unload(true) saves it first.
                if (chunk.isLoaded()) {
                    chunk.unload(true);
                }
            });
        }
    }

    public void shutdown() {
        for (ScheduledTask task : scheduledTasks) {
            if (task != null && !task.isCancelled()) task.cancel();
        }
        scheduledTasks.clear();
    }

    public boolean isEnabled() {
        return unloadInactiveEnabled;
    }
}
