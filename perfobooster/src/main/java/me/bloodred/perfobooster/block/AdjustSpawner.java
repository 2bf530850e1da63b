/*
 * Tunes the spawn delays of mob spawners in loaded chunks according to measured TPS. Chunk load
 * events record a "world:x:z" key for each chunk that holds a spawner, and unload events drop it.
 * A repeating global task walks those keys, picks up to five chunks not handled in the last
 * minute, and hands each one to the region scheduler that owns it. On that region thread, each
 * spawner with a player within 16 blocks and a light level in the configured range has its minimum
 * and maximum delay scaled by the TPS band and written back. Nothing is registered or scheduled
 * when the feature is disabled in the config.
 */
package me.bloodred.perfobooster.block;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class AdjustSpawner implements Listener {
    private final PerfoBooster plugin;
    /**
     * Repeating task from the global region scheduler; it stays null when the feature is disabled,
     * which shutdown checks before cancelling.
     */
    private ScheduledTask optimizationTask;
    private boolean adjustSpawnerEnabled;
    private int minSpawnDelay;
    private int maxSpawnDelay;
    private double spawnRateMultiplier;

    private int minLightLevel;
    private int maxLightLevel;
    private boolean requirePlayerInRange;

    // Keys ("world:x:z") of loaded chunks known to contain spawners
    private final Set<String> loadedChunks = ConcurrentHashMap.newKeySet();
    /**
     * Wall-clock millis at which each chunk key was last queued for a pass; a key missing here
     * counts as 0, so a newly tracked chunk is due on the next cycle.
     */
    private final Map<String, Long> spawnerLastOptimized = new ConcurrentHashMap<>();

    public AdjustSpawner(PerfoBooster plugin) {
        this.plugin = plugin;
        // Config must be read before the check below, because the enabled flag is only set there;
        // when disabled, the delay and light fields keep their zero defaults and are never used.
        loadConfig();

        if (adjustSpawnerEnabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startOptimizationTask();
        }
    }

    private void loadConfig() {
        adjustSpawnerEnabled = plugin.getConfig().getBoolean("blockOptimization.adjustSpawner.enabled", true);

        if (!adjustSpawnerEnabled) {
            return;
        }

        // Delays are in ticks; with the defaults a spawner waits 200 to 800 ticks, which is 10 to
        // 40 seconds at 20 TPS, before any TPS scaling.
        minSpawnDelay = plugin.getConfig().getInt("blockOptimization.adjustSpawner.minSpawnDelay", 200);
        maxSpawnDelay = plugin.getConfig().getInt("blockOptimization.adjustSpawner.maxSpawnDelay", 800);
        spawnRateMultiplier = plugin.getConfig().getDouble("blockOptimization.adjustSpawner.spawnRateMultiplier", 1.0);

        // Both light bounds are inclusive in optimizeSpawner, so the defaults accept levels 0
        // through 7.
        minLightLevel = plugin.getConfig().getInt("blockOptimization.adjustSpawner.spawnConditions.minLightLevel", 0);
        maxLightLevel = plugin.getConfig().getInt("blockOptimization.adjustSpawner.spawnConditions.maxLightLevel", 7);
        requirePlayerInRange = plugin.getConfig().getBoolean("blockOptimization.adjustSpawner.spawnConditions.requirePlayerInRange", true);
    }

    private void startOptimizationTask() {
        if (!adjustSpawnerEnabled) return;

        // Run optimization every 30 seconds (600 ticks)
        optimizationTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> {
            optimizeSpawners();
        }, 200L, 600L); // Initial delay of 10 seconds, then every 30 seconds
    }

    private void optimizeSpawners() {
        if (loadedChunks.isEmpty()) return;

        long currentTime = System.currentTimeMillis();
        int chunksProcessed = 0;
        final int MAX_CHUNKS_PER_CYCLE = 5; // Only process 5 chunks per cycle to avoid blocking

        // Iterating the concurrent key set tolerates the removals made inside this loop. The cap
        // counts chunks queued, not chunks finished, since the actual work happens later on region
        // threads.
        for (String chunkKey : loadedChunks) {
            if (chunksProcessed >= MAX_CHUNKS_PER_CYCLE) {
                break;
            }

            // Skip if optimized recently (within last 60 seconds)
            if (currentTime - spawnerLastOptimized.getOrDefault(chunkKey, 0L) < 60000) {
                continue;
            }

            // The event handlers build keys as world name, chunk X and chunk Z joined by colons,
            // so a well-formed key splits into exactly three parts.
            String[] parts = chunkKey.split(":");
            if (parts.length != 3) {
                continue;
            }

            World world = Bukkit.getWorld(parts[0]);
            if (world == null) {
                continue;
            }

            int chunkX, chunkZ;
            try {
                chunkX = Integer.parseInt(parts[1]);
                chunkZ = Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                        .append(Component.text("Invalid chunk key format: " + chunkKey)
                                .color(TextColor.color(0xFF0000))));
                // An unparseable key can never become valid, so it is dropped rather than retried
                // every cycle.
                loadedChunks.remove(chunkKey);
                continue;
            }

            // Stop tracking chunks that are no longer loaded
            if (!world.isChunkLoaded(chunkX, chunkZ)) {
                loadedChunks.remove(chunkKey);
                spawnerLastOptimized.remove(chunkKey);
                continue;
            }

            // Process chunk in region scheduler for thread safety
            Location chunkLocation = new Location(world, chunkX << 4, 64, chunkZ << 4);
            // Chunk coordinates shift left by 4 to give block coordinates, so chunk (3, -2)
            // becomes block (48, -32). The region scheduler runs the task on the thread that owns
            // that location.
            plugin.getServer().getRegionScheduler().execute(plugin, chunkLocation, () -> {
                // Double-check chunk is still loaded before processing
                if (world.isChunkLoaded(chunkX, chunkZ)) {
                    Chunk chunk = world.getChunkAt(chunkX, chunkZ);
                    optimizeSpawnersInChunk(chunk);
                }
            });

            // The timestamp is recorded when the pass is queued, not when it finishes, so a chunk
            // is not queued again within 60 seconds even if its task has not run yet.
            spawnerLastOptimized.put(chunkKey, currentTime);
            chunksProcessed++;
        }
    }

    /**
     * Runs on the chunk's region thread. The count includes every spawner handed to
     * optimizeSpawner, even ones it leaves unchanged because no player is near or the light is out
     * of range.
     */
    private void optimizeSpawnersInChunk(Chunk chunk) {
        long startTime = System.currentTimeMillis();
        int spawnersOptimized = 0;

        // More efficient spawner detection using tile entities
        BlockState[] tileEntities = null;
        try {
            tileEntities = chunk.getTileEntities();
            for (BlockState tileEntity : tileEntities) {
                if (tileEntity instanceof CreatureSpawner) {
                    Block spawnerBlock = tileEntity.getBlock();
                    if (spawnerBlock.getType() == Material.SPAWNER) {
                        optimizeSpawner(spawnerBlock);
                        spawnersOptimized++;
                    }
                }
            }
        } catch (Exception e) {
            // Only a failure to get the tile entities falls back; an error adjusting a spawner is
            // reported, so the chunk is not rescanned and its spawners are not adjusted twice.
            if (tileEntities != null) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                        .append(Component.text("Failed to optimize a spawner in chunk: " + e.getMessage())
                                .color(TextColor.color(0xFF0000))));
                return;
            }
            // Fallback to block iteration if tile entities fail
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Failed to get tile entities for chunk optimization, using fallback method: " + e.getMessage())
                            .color(TextColor.color(0xFFFF00))));
            spawnersOptimized = optimizeSpawnersInChunkFallback(chunk);
        }

        long duration = System.currentTimeMillis() - startTime;
        // Timing is logged on every pass in debug mode. Otherwise it is logged only when a chunk
        // took more than 100 ms, and those slow passes are shown in yellow instead of cyan.
        if (plugin.getConfig().getBoolean("debug", false) || duration > 100) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Optimized " + spawnersOptimized + " spawners in chunk " +
                            chunk.getX() + "," + chunk.getZ() + " (" + chunk.getWorld().getName() + ")" +
                            " in " + duration + "ms")
                            .color(duration > 100 ? TextColor.color(0xFFFF00) : TextColor.color(0x00FFFF))));
        }
    }

    /**
     * Fallback method that processes chunk in smaller batches to avoid blocking
     */
    private int optimizeSpawnersInChunkFallback(Chunk chunk) {
        int blocksProcessed = 0;
        int spawnersOptimized = 0;
        final int YIELD_INTERVAL = 256; // Process 256 blocks then yield

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = chunk.getWorld().getMinHeight(); y < chunk.getWorld().getMaxHeight(); y++) {
                    Block block = chunk.getBlock(x, y, z);
                    if (block.getType() == Material.SPAWNER) {
                        optimizeSpawner(block);
                        spawnersOptimized++;
                    }

                    blocksProcessed++;
                    if (blocksProcessed >= YIELD_INTERVAL) {
                        try {
                            Thread.yield();
                            blocksProcessed = 0;
                        } catch (Exception e) {
                            // Ignore yield exceptions
                        }
                    }
                }
            }
        }
        return spawnersOptimized;
    }

    /**
     * Returns without writing anything when the player or light condition fails, so that spawner
     * keeps its existing delays.
     */
    private void optimizeSpawner(Block spawnerBlock) {
        if (!(spawnerBlock.getState() instanceof CreatureSpawner)) {
            return;
        }

        CreatureSpawner spawner = (CreatureSpawner) spawnerBlock.getState();
        Location spawnerLocation = spawnerBlock.getLocation();

        // Check spawn conditions
        if (requirePlayerInRange && !isPlayerInRange(spawnerLocation)) {
            return;
        }

        int lightLevel = spawnerBlock.getLightLevel();
        if (lightLevel < minLightLevel || lightLevel > maxLightLevel) {
            return;
        }

        // Adjust spawner settings based on server performance
        adjustSpawnerSettings(spawner);
    }

    /**
     * Only players in the spawner's own world are checked, which keeps Location.distance from
     * comparing locations in different worlds, where Bukkit throws. The 16-block limit is a
     * straight-line distance in three dimensions.
     */
    private boolean isPlayerInRange(Location spawnerLocation) {
        Collection<? extends Player> players = spawnerLocation.getWorld().getPlayers();
        for (Player player : players) {
            if (player.getLocation().distance(spawnerLocation) <= 16) {
                return true;
            }
        }
        return false;
    }

    /**
     * The TPS value is specific to the spawner's location and comes from the plugin's TPS monitor.
     * update() writes the changed delays from this state snapshot back to the block.
     */
    private void adjustSpawnerSettings(CreatureSpawner spawner) {
        // Get current TPS for this location
        double currentTPS = plugin.getTpsMonitor().getEffectiveLocationTps(spawner.getLocation());

        // Adjust spawn delays based on TPS
        adjustBasedOnTPS(spawner, currentTPS);

        // Update spawner
        spawner.update();
    }

    /**
     * TPS bands work as follows: below 15, both delays are multiplied by 1.5; from 15 up to 18, by
     * 1.2; at 19 and above, both are divided by spawnRateMultiplier; from 18 up to 19, the
     * configured values are kept. With the defaults 200/800, TPS 14 gives 300/1200, TPS 16 gives
     * 240/960, and TPS 19.5 with a multiplier of 2 gives 100/400. The int casts truncate.
     */
    private void adjustBasedOnTPS(CreatureSpawner spawner, double tps) {
        int baseMinDelay = minSpawnDelay;
        int baseMaxDelay = maxSpawnDelay;

        // Make spawning more conservative during low TPS
        if (tps < 15) {
            baseMinDelay = (int) (minSpawnDelay * 1.5);
            baseMaxDelay = (int) (maxSpawnDelay * 1.5);

        } else if (tps < 18) {
            baseMinDelay = (int) (minSpawnDelay * 1.2);
            baseMaxDelay = (int) (maxSpawnDelay * 1.2);

        } else if (tps >= 19) {
            // High TPS, allow more spawning
            baseMinDelay = (int) (minSpawnDelay / spawnRateMultiplier);
            baseMaxDelay = (int) (maxSpawnDelay / spawnRateMultiplier);

        }

        // The minimum delay is at least 20 ticks, and the maximum is kept at least 20 above the
        // unclamped minimum. For example, a minimum of 5 and maximum of 10 become 20 and 25.
        // The server refuses a minimum above the current maximum, so that is raised first.
        spawner.setMaxSpawnDelay(Math.max(spawner.getMaxSpawnDelay(), Math.max(baseMaxDelay, baseMinDelay + 20)));
        spawner.setMinSpawnDelay(Math.max(baseMinDelay, 20));
        spawner.setMaxSpawnDelay(Math.max(baseMaxDelay, baseMinDelay + 20));
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // The flag is checked again here, though these handlers are only registered when it is
        // true.
        if (!adjustSpawnerEnabled) return;

        String chunkKey = event.getChunk().getWorld().getName() + ":" +
                event.getChunk().getX() + ":" +
                event.getChunk().getZ();

        // Quick check for spawners using tile entities (more efficient)
        if (chunkContainsSpawners(event.getChunk())) {
            loadedChunks.add(chunkKey);
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        if (!adjustSpawnerEnabled) return;

        String chunkKey = event.getChunk().getWorld().getName() + ":" +
                event.getChunk().getX() + ":" +
                event.getChunk().getZ();

        // Clearing both maps keeps unloaded chunks out of the next cycle, and the optimize loop
        // also drops any key whose chunk it finds unloaded.
        loadedChunks.remove(chunkKey);
        spawnerLastOptimized.remove(chunkKey);
    }

    /**
     * More efficient method to check if chunk contains spawners using tile entities
     */
    private boolean chunkContainsSpawners(Chunk chunk) {
        try {
            // Use tile entities for efficient spawner detection
            BlockState[] tileEntities = chunk.getTileEntities();
            for (BlockState tileEntity : tileEntities) {
                if (tileEntity instanceof CreatureSpawner) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Fallback to block iteration if tile entities fail
            return chunkContainsSpawnersFallback(chunk);
        }
    }

    /**
     * Fallback method that processes chunk in smaller batches to avoid blocking
     */
    private boolean chunkContainsSpawnersFallback(Chunk chunk) {
        int blocksProcessed = 0;
        final int YIELD_INTERVAL = 256; // Process 256 blocks then yield

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = chunk.getWorld().getMinHeight(); y < chunk.getWorld().getMaxHeight(); y++) {
                    if (chunk.getBlock(x, y, z).getType() == Material.SPAWNER) {
                        return true;
                    }

                    blocksProcessed++;
                    if (blocksProcessed >= YIELD_INTERVAL) {
                        try {
                            Thread.yield();
                            blocksProcessed = 0;
                        } catch (Exception e) {
                            // Ignore yield exceptions
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unregisters both event handlers, cancels the repeating task and clears tracking, so
     * getTrackedChunksCount then reports 0. It also works when the feature was disabled, because
     * the null check covers the unscheduled task.
     */
    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (optimizationTask != null && !optimizationTask.isCancelled()) {
            optimizationTask.cancel();
        }
        loadedChunks.clear();
        spawnerLastOptimized.clear();
    }

    public boolean isEnabled() {
        return adjustSpawnerEnabled;
    }

    public int getTrackedChunksCount() {
        return loadedChunks.size();
    }

    public Set<String> getLoadedChunks() {
        // Returns an unmodifiable snapshot, so callers cannot change the tracked set and later
        // additions or removals do not show in it.
        return Set.copyOf(loadedChunks);
    }
}
