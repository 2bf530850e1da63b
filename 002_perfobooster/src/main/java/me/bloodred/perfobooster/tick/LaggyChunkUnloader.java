/*
 * Counts tile-entity updates per chunk as callers report them through trackTileEntityUpdate. At a
 * fixed interval it unloads loaded chunks whose count for that period exceeded a threshold,
 * provided they are not force-loaded and no player is within a block radius. The counts map is
 * shared between the reporting threads and the global-region task, and all access in those two
 * paths synchronizes on it. Each period takes a snapshot and clears the live map, so counts cover
 * a single interval. Settings are read once in the constructor, which starts the task only when
 * the feature is enabled; shutdown cancels it.
 */
package me.bloodred.perfobooster.tick;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.HashMap;
import java.util.Map;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

public class LaggyChunkUnloader {
    private final PerfoBooster plugin;

    /**
     * When the feature is disabled, loadConfig returns early and the three int settings stay 0;
     * nothing reads them in that state because every entry point checks this flag first.
     */
    private boolean unloadLaggyChunksEnabled;
    private int playerProximityThreshold;
    private int checkInterval;
    private int maxTileEntityUpdates;
    /**
     * Keys have the form "world:x:z" in chunk coordinates, for example "world:3:-7".
     * trackTileEntityUpdate and the scan must build them identically or no count will ever match.
     */
    private final Map<String, Integer> chunkUpdateCounts = new HashMap<>();

    private ScheduledTask task;

    public LaggyChunkUnloader(PerfoBooster plugin) {
        this.plugin = plugin;
        // The config must be loaded before the flag is tested, since the flag defaults to false
        // until loadConfig sets it.
        loadConfig();

        if (unloadLaggyChunksEnabled) {
            startLaggyChunkTask();
        }
    }

    private void loadConfig() {
        unloadLaggyChunksEnabled = plugin.getConfig().getBoolean("worldTickManagement.unloadLaggyChunks.enabled", true);
        if (!unloadLaggyChunksEnabled) { // If feature is disabled, no need to load other settings
            return;
        }
        playerProximityThreshold = plugin.getConfig().getInt("worldTickManagement.unloadLaggyChunks.playerProximityThreshold", 128);
        // The interval is in seconds and is converted to ticks when scheduling. The default 60
        // becomes 1200 ticks.
        checkInterval = plugin.getConfig().getInt("worldTickManagement.unloadLaggyChunks.checkInterval", 60);
        maxTileEntityUpdates = plugin.getConfig().getInt("worldTickManagement.unloadLaggyChunks.maxTileEntityUpdates", 500);
    }

    private void startLaggyChunkTask() {
        if (!unloadLaggyChunksEnabled) return;

        // The initial delay and the repeat period are both 20 * checkInterval ticks, so the first
        // scan covers a full period of collected counts.
        task = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
                plugin,
                t -> detectAndUnloadLaggyChunks(),
                20L * checkInterval,
                checkInterval * 20L
        );
    }

    private void detectAndUnloadLaggyChunks() {
        if (!unloadLaggyChunksEnabled) return;

        Map<String, Integer> currentUpdateCounts;
        // The snapshot and clear happen under one lock. Updates that arrive while the scan runs go
        // into the fresh map and count toward the next period.
        synchronized (chunkUpdateCounts) {
            currentUpdateCounts = new HashMap<>(chunkUpdateCounts);
            chunkUpdateCounts.clear(); // Reset for the next period
        }

        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // chunk.isLoaded() check is redundant from getLoadedChunks() but good for safety in task
                if (chunk.isLoaded()) {
                    String chunkKey = world.getName() + ":" + chunk.getX() + ":" + chunk.getZ();
                    int updateCount = currentUpdateCounts.getOrDefault(chunkKey, 0);

                    // The comparison is strict, so with the default 500, a chunk with exactly 500
                    // updates is kept.
                    if (updateCount > maxTileEntityUpdates) {
                        // Check if chunk is within player proximity threshold
                        boolean playerNearby = false;

                        for (Player player : world.getPlayers()) {
                            if (!player.isOnline() || player.getLocation().getWorld() == null || !player.getLocation().getWorld().equals(world)) continue;

                            // Shifting right by 4 floor-divides block coordinates by 16, so block
                            // -1 maps to chunk -1 rather than 0.
                            int playerChunkX = player.getLocation().getBlockX() >> 4;
                            int playerChunkZ = player.getLocation().getBlockZ() >> 4;
                            // For example, a player in chunk (0,0) and a laggy chunk at (3,4) are
                            // 5 chunks apart, or 80 blocks. That is within the default 128, so the
                            // chunk stays loaded.
                            double distance = Math.sqrt(Math.pow(playerChunkX - chunk.getX(), 2) + Math.pow(playerChunkZ - chunk.getZ(), 2)) * 16; // Convert from chunk to block distance

                            if (distance <= playerProximityThreshold) {
                                playerNearby = true;

                                break;
                            }
                        }

                        if (!playerNearby && chunk.isLoaded() && !chunk.isForceLoaded()) { // Double check before unloading
                            // Block coordinates of the chunk's corner, so the unload runs on the
                            // region that owns this chunk.
                            Location chunkLocation = new Location(world, chunk.getX() << 4, 64, chunk.getZ() << 4);
                            // The unload runs later on the region's thread, so isLoaded is checked
                            // again there because the chunk may have been unloaded in between.
                            plugin.getServer().getRegionScheduler().execute(plugin, chunkLocation, () -> {
                                if (chunk.isLoaded()) {
                                    // Passing true asks the server to save the chunk as it
                                    // unloads.
                                    chunk.unload(true);
                                }
                            });

                            // The console message is sent when the unload is scheduled, before the
                            // region task has actually run it.
                            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(Component.text("Unloaded laggy chunk at " + chunkKey + " with " + updateCount + " updates").color(TextColor.color(0xFFFF00))));
                        }
                    }
                }
            }
        }
    }

    /**
     * Null block states, worlds or chunks are ignored, and nothing is counted while the feature is
     * disabled.
     */
    public void trackTileEntityUpdate(BlockState blockState) {
        if (!unloadLaggyChunksEnabled || blockState == null || blockState.getWorld() == null || blockState.getChunk() == null) return;
        // Tracking is only valuable if the feature is enabled.

        Chunk chunk = blockState.getChunk();
        String chunkKey = blockState.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
        synchronized (chunkUpdateCounts) {
            // Each call adds one, so a chunk's count for the period equals the number of reports
            // received since the last scan.
            chunkUpdateCounts.put(chunkKey, chunkUpdateCounts.getOrDefault(chunkKey, 0) + 1);
        }
    }


    /**
     * The task is null when the feature was disabled at construction, so the null check avoids
     * cancelling a task that never started.
     */
    public void shutdown() {
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }

        chunkUpdateCounts.clear();
    }

    public boolean isEnabled() {
        return unloadLaggyChunksEnabled;
    }
}
