/*
 * Counts inventory item moves per chunk and periodically unloads chunks that had too many moves
 * while no player was near. Event handlers add to a shared map keyed "world:chunkX:chunkZ" under a
 * lock. The timed task snapshots and clears that map, scans each world's loaded chunks on the
 * region owning its spawn, and schedules each unload on the region owning the chunk. The
 * constructor reads config before registering the listener and starting the task, and both happen
 * only when enabled; shutdown undoes them.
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
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;

public class LaggyChunkUnloader implements Listener {
    private final PerfoBooster plugin;
    private boolean unloadLaggyChunksEnabled;
    private int playerProximityThreshold;
    private int checkInterval;
    private int maxTileEntityUpdates;
    /**
     * Counts since the last check, written by region threads and swapped out by the timed task;
     * every access from those paths synchronizes on this map.
     */
    private final Map<String, Integer> chunkUpdateCounts = new HashMap<>();
    private ScheduledTask task;

    public LaggyChunkUnloader(PerfoBooster plugin) {
        this.plugin = plugin;
        // Must run first, because the enabled flag and checkInterval decide whether and how often
        // the task runs.
        loadConfig();
        if (unloadLaggyChunksEnabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startLaggyChunkTask();
        }
    }

    private void loadConfig() {
        this.unloadLaggyChunksEnabled = plugin.getConfig().getBoolean("worldTickManagement.unloadLaggyChunks.enabled", true);
        // When disabled, the remaining settings stay 0, which is harmless because no listener or
        // task is started.
        if (!unloadLaggyChunksEnabled) return;
        this.playerProximityThreshold = plugin.getConfig().getInt("worldTickManagement.unloadLaggyChunks.playerProximityThreshold", 128);
        // Read as seconds and multiplied by 20 into ticks when scheduling, so the default 60 gives
        // a 1200-tick period.
        this.checkInterval = plugin.getConfig().getInt("worldTickManagement.unloadLaggyChunks.checkInterval", 60);
        this.maxTileEntityUpdates = plugin.getConfig().getInt("worldTickManagement.unloadLaggyChunks.maxTileEntityUpdates", 500);
    }

    private void startLaggyChunkTask() {
        if (!unloadLaggyChunksEnabled) return;
        // The same value serves as initial delay and period, so the first check comes one full
        // interval after startup.
        task = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, t -> detectAndUnloadLaggyChunks(), 20L * checkInterval, checkInterval * 20L);
    }

    private void detectAndUnloadLaggyChunks() {
        if (!unloadLaggyChunksEnabled) return;
        // Take a snapshot of the counts gathered since the last check and start a fresh period;
        // region threads add counts concurrently, so the map is locked for both steps.
        Map<String, Integer> currentUpdateCounts;
        synchronized (chunkUpdateCounts) {
            currentUpdateCounts = new HashMap<>(chunkUpdateCounts);
            chunkUpdateCounts.clear();
        }

        for (World world : Bukkit.getWorlds()) {
            Location spawnLocation = world.getSpawnLocation();
            if (spawnLocation == null) {
                spawnLocation = new Location(world, 0, 64, 0);
            }
            // The scan runs on the region thread owning the spawn location, or the fallback point
            // if none was returned.
            plugin.getServer().getRegionScheduler().execute(plugin, spawnLocation, () -> {
                for (Chunk chunk : world.getLoadedChunks()) {
                    if (!chunk.isLoaded()) continue;
                    // Must match the key built in trackTileEntityUpdate exactly, or every chunk
                    // reads a count of 0.
                    String chunkKey = world.getName() + ":" + chunk.getX() + ":" + chunk.getZ();
                    int updateCount = currentUpdateCounts.getOrDefault(chunkKey, 0);

                    // Strictly greater, so with the default 500 a chunk needs at least 501 moves
                    // in one period to qualify.
                    if (updateCount > maxTileEntityUpdates) {
                        boolean playerNearby = false;
                        for (Player player : world.getPlayers()) {
                            if (!player.isOnline() || player.getLocation().getWorld() == null || !player.getLocation().getWorld().equals(world)) continue;
                            // Shifting right by 4 floors block coordinates to chunk coordinates,
                            // so block -1 lands in chunk -1, not 0.
                            int playerChunkX = player.getLocation().getBlockX() >> 4;
                            int playerChunkZ = player.getLocation().getBlockZ() >> 4;
                            // Chunk distance converted to blocks
                            double distance = Math.sqrt(Math.pow(playerChunkX - chunk.getX(), 2) + Math.pow(playerChunkZ - chunk.getZ(), 2)) * 16;
                            // Example: a player 5 chunks east and 3 south gives sqrt(34) × 16 ≈
                            // 93.3 blocks, within the default 128, so the chunk stays.
                            if (distance <= playerProximityThreshold) {
                                playerNearby = true;
                                break;
                            }
                        }

                        // Force-loaded chunks are kept even when no player is near.
                        if (!playerNearby && chunk.isLoaded() && !chunk.isForceLoaded()) {
                            // The chunk's corner block, used only to route the unload to the
                            // region that owns this chunk.
                            Location chunkLocation = new Location(world, chunk.getX() << 4, 64, chunk.getZ() << 4);
                            plugin.getServer().getRegionScheduler().execute(plugin, chunkLocation, () -> {
                                // Checked again because the chunk may have been unloaded between
                                // scheduling and running.
                                if (chunk.isLoaded()) {
                                    // Passing true saves the chunk while unloading it.
                                    chunk.unload(true);
                                    plugin.getServer().getConsoleSender().sendMessage(
                                            plugin.getPrefix().append(Component.text("Unloaded laggy chunk at " + chunkKey + " with " + updateCount + " updates").color(TextColor.color(0xFFFF00)))
                                    );
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * A tile entity moving items, such as a hopper or a dropper, counts as one update of its chunk.
     */
    @EventHandler
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Only moves out of block inventories are counted; a source with any other holder is
        // ignored.
        if (event.getSource().getHolder() instanceof BlockState blockState) {
            trackTileEntityUpdate(blockState);
        }
    }

    public void trackTileEntityUpdate(BlockState blockState) {
        if (!unloadLaggyChunksEnabled || blockState == null || blockState.getWorld() == null || blockState.getChunk() == null) return;
        Chunk chunk = blockState.getChunk();
        String chunkKey = blockState.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
        synchronized (chunkUpdateCounts) {
            // Each call adds one, so a chunk's first move in a period stores 1.
            chunkUpdateCounts.put(chunkKey, chunkUpdateCounts.getOrDefault(chunkKey, 0) + 1);
        }
    }

    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
        chunkUpdateCounts.clear();
    }

    public boolean isEnabled() {
        return unloadLaggyChunksEnabled;
    }
}
