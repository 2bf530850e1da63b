/*
 * Slows or stops several world activities by cancelling their events, and unloads chunks that
 * report heavy updates far from players. Crop growth, ice melting and portal creation are
 * cancelled at random, with a chance set by a multiplier. Mob targeting and player portal use are
 * throttled per entity by a minimum time between allowed events. Per-chunk update counts arrive
 * through trackTileEntityUpdate, and a repeating global task checks them each interval, unloads
 * chunks over the limit with no player in range, then clears every count. For each multiplier, 0
 * cancels every event and -1 leaves events alone.
 */
package me.bloodred.perfobooster.features;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.world.PortalCreateEvent;

public class TickManager implements Listener {
    private final PerfoBooster plugin;
    private ScheduledTask task;
    /**
     * Shared source for the random cancellations in the grow, fade and portal-create handlers.
     */
    private final Random random = new Random();

    // Tick rate adjustments
    private boolean tickRateAdjustmentsEnabled;
    private boolean unloadLaggyChunksEnabled;
    private double cropGrowthMultiplier;
    private double mobAiMultiplier;
    private double portalActivationMultiplier;
    private double iceMeltingMultiplier;
    private int playerProximityThreshold;
    /**
     * In seconds; the task period is checkInterval * 20 ticks, so the default of 60 gives 1,200
     * ticks.
     */
    private int checkInterval;
    private int maxTileEntityUpdates;

    // Chunk tracking for laggy chunk detection
    private final Map<String, Integer> chunkUpdateCounts = new HashMap<>();
    /**
     * Per-mob time of the last allowed target change, keyed by UUID string and shared by both
     * targeting handlers.
     */
    private final Map<String, Long> lastMobAiUpdate = new HashMap<>();
    /**
     * Per-player time of the last allowed portal use, keyed by UUID string.
     */
    private final Map<String, Long> lastPortalActivation = new HashMap<>();

    public TickManager(PerfoBooster plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        loadConfig();
        // Runs after loadConfig because both whether the task starts and its period come from
        // config.
        startLaggyChunkTask();
    }

    private void loadConfig() {
        // Tick rate adjustments
        tickRateAdjustmentsEnabled = plugin.getConfig().getBoolean("worldTickManagement.tickRateAdjustments.enabled", true);
        unloadLaggyChunksEnabled = plugin.getConfig().getBoolean("worldTickManagement.unloadLaggyChunks.enabled", true);

        // Get multipliers for different game elements
        cropGrowthMultiplier = plugin.getConfig().getDouble("worldTickManagement.tickRateAdjustments.slowedTicks.cropGrowth", 1.5);
        mobAiMultiplier = plugin.getConfig().getDouble("worldTickManagement.tickRateAdjustments.slowedTicks.mobAi", 2.0);
        portalActivationMultiplier = plugin.getConfig().getDouble("worldTickManagement.tickRateAdjustments.slowedTicks.portalActivation", 3.0);
        iceMeltingMultiplier = plugin.getConfig().getDouble("worldTickManagement.tickRateAdjustments.slowedTicks.iceMelting", 1.8);

        // Laggy chunk detection config
        playerProximityThreshold = plugin.getConfig().getInt("worldTickManagement.unloadLaggyChunks.playerProximityThreshold", 128);
        checkInterval = plugin.getConfig().getInt("worldTickManagement.unloadLaggyChunks.checkInterval", 60);
        maxTileEntityUpdates = plugin.getConfig().getInt("worldTickManagement.unloadLaggyChunks.maxTileEntityUpdates", 500);
    }

    private void startLaggyChunkTask() {
        if (!unloadLaggyChunksEnabled) return;

        plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task ->
                detectAndUnloadLaggyChunks(), 20L, checkInterval * 20L);
    }

    private void detectAndUnloadLaggyChunks() {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Counts are read per check period, then cleared below, so maxTileEntityUpdates is
                // a limit per interval.
                String chunkKey = world.getName() + ":" + chunk.getX() + ":" + chunk.getZ();
                int updateCount = chunkUpdateCounts.getOrDefault(chunkKey, 0);

                // With the default of 500, a chunk needs 501 or more tracked updates within one
                // interval to become a candidate.
                if (updateCount > maxTileEntityUpdates) {
                    // Check if any player is nearby
                    boolean playerNearby = false;
                    for (Player player : world.getPlayers()) {
                        // Shifting block coordinates right by 4 gives chunk coordinates; for
                        // example, block x -1 is in chunk -1 and block x 35 is in chunk 2.
                        int playerChunkX = player.getLocation().getBlockX() >> 4;
                        int playerChunkZ = player.getLocation().getBlockZ() >> 4;

                        // Distance is measured between chunk coordinates and scaled by 16 into
                        // blocks. A player three chunks east and four north is 5 chunks, or 80
                        // blocks, away, which is inside the default 128.
                        double distance = Math.sqrt(Math.pow(playerChunkX - chunk.getX(), 2) +
                                Math.pow(playerChunkZ - chunk.getZ(), 2)) * 16;

                        if (distance <= playerProximityThreshold) {
                            playerNearby = true;
                            break;
                        }
                    }

                    // Unload laggy chunk if no players nearby
                    if (!playerNearby) {
                        // The true argument saves the chunk as it unloads.
                        chunk.unload(true);
                        plugin.getLogger().info("Unloaded laggy chunk at " + chunkKey + " with " + updateCount + " updates");
                    }
                }
            }
        }

        // Reset counters for next cycle, dropping those of chunks no longer loaded
        chunkUpdateCounts.clear();
    }

    @EventHandler
    public void onBlockGrow(BlockGrowEvent event) {
        // With multiplier m, each growth is cancelled with chance 1 - 1/m, so about 1/m of growth
        // events pass; the default 1.5 cancels one in three. Values between 0 and 1 give a
        // negative chance and never cancel.
        if (!tickRateAdjustmentsEnabled) return;

        // Apply crop growth multiplier
        if (cropGrowthMultiplier == 0) {
            // Completely stop crop growth
            event.setCancelled(true);
        } else if (cropGrowthMultiplier == -1) {
            // Normal behavior - don't interfere
            return;
        } else {
            // Apply slowdown based on multiplier
            if (random.nextDouble() < (1.0 - (1.0 / cropGrowthMultiplier))) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onEntityTarget(EntityTargetEvent event) {
        // Targeting a living entity also reaches this handler; onEntityTargetLiving throttles it.
        if (!tickRateAdjustmentsEnabled || !(event.getEntity() instanceof Mob) || event instanceof EntityTargetLivingEntityEvent) return;

        if (mobAiMultiplier == 0) {
            // Completely stop mob AI
            event.setCancelled(true);
            return;
        } else if (mobAiMultiplier == -1) {
            // Normal behavior - don't interfere
            return;
        } else {
            // Throttle target changes per mob
            String mobKey = event.getEntity().getUniqueId().toString();
            long currentTime = System.currentTimeMillis();
            long lastUpdate = lastMobAiUpdate.getOrDefault(mobKey, 0L);

            // Apply slowdown based on multiplier
            long minInterval = (long)(50 * mobAiMultiplier); // 50ms per tick
            // The minimum gap is 50 ms per multiplier unit, so the default 2.0 allows one target
            // change per 100 ms per mob. A mob's first event always passes because the stored
            // default is 0.
            if (currentTime - lastUpdate < minInterval) {
                event.setCancelled(true);
                return;
            }

            // Only allowed changes record the time, so cancelled attempts do not push the next
            // allowed one later.
            lastMobAiUpdate.put(mobKey, currentTime);
        }
    }

    @EventHandler
    public void onEntityTargetLiving(EntityTargetLivingEntityEvent event) {
        // Uses the same throttle and the same map as onEntityTarget, so a mob's living and
        // non-living target changes share one gap.
        if (!tickRateAdjustmentsEnabled || !(event.getEntity() instanceof Mob)) return;

        if (mobAiMultiplier == 0) {
            // Completely stop mob AI
            event.setCancelled(true);
            return;
        } else if (mobAiMultiplier == -1) {
            // Normal behavior - don't interfere
            return;
        } else {
            // Throttle target changes per mob
            String mobKey = event.getEntity().getUniqueId().toString();
            long currentTime = System.currentTimeMillis();
            long lastUpdate = lastMobAiUpdate.getOrDefault(mobKey, 0L);

            // Apply slowdown based on multiplier
            long minInterval = (long)(50 * mobAiMultiplier); // 50ms per tick
            if (currentTime - lastUpdate < minInterval) {
                event.setCancelled(true);
                return;
            }

            lastMobAiUpdate.put(mobKey, currentTime);
        }
    }

    @EventHandler
    public void onPlayerPortal(PlayerPortalEvent event) {
        if (!tickRateAdjustmentsEnabled) return;

        if (portalActivationMultiplier == 0) {
            // Completely stop portal activation
            event.setCancelled(true);
            return;
        } else if (portalActivationMultiplier == -1) {
            // Normal behavior - don't interfere
            return;
        } else {
            // Apply delay based on multiplier
            String playerKey = event.getPlayer().getUniqueId().toString();
            long currentTime = System.currentTimeMillis();
            long lastActivation = lastPortalActivation.getOrDefault(playerKey, 0L);

            long minInterval = (long)(1000 * portalActivationMultiplier); // 1 second * multiplier
            // The default of 3.0 gives a 3,000 ms gap, so a player's portal use within three
            // seconds of their last allowed one is cancelled.
            if (currentTime - lastActivation < minInterval) {
                event.setCancelled(true);
                return;
            }

            lastPortalActivation.put(playerKey, currentTime);
        }
    }

    @EventHandler
    public void onPortalCreate(PortalCreateEvent event) {
        // Creations are cancelled at random with chance 1 - 1/multiplier; for example, two in
        // three are cancelled with the default 3.0.
        if (!tickRateAdjustmentsEnabled) return;

        if (portalActivationMultiplier == 0) {
            // Completely stop portal activation
            event.setCancelled(true);
            return;
        } else if (portalActivationMultiplier == -1) {
            // Normal behavior - don't interfere
            return;
        } else {
            // Randomly cancel portal creation based on multiplier
            if (random.nextDouble() < (1.0 - (1.0 / portalActivationMultiplier))) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onBlockFade(BlockFadeEvent event) {
        if (!tickRateAdjustmentsEnabled) return;

        // Check if it's ice melting
        if (event.getBlock().getType() == Material.ICE ||
                event.getBlock().getType() == Material.PACKED_ICE ||
                event.getBlock().getType() == Material.BLUE_ICE ||
                event.getBlock().getType() == Material.FROSTED_ICE) {

            // Only the four listed ice types reach the multiplier, and other fading blocks pass
            // unchanged. The default 1.8 cancels about 44% of melts, since 1 - 1/1.8 ≈ 0.44.
            if (iceMeltingMultiplier == 0) {
                // Completely stop ice melting
                event.setCancelled(true);
                return;
            } else if (iceMeltingMultiplier == -1) {
                // Normal behavior - don't interfere
                return;
            } else {
                // Apply slowdown based on multiplier
                if (random.nextDouble() < (1.0 - (1.0 / iceMeltingMultiplier))) {
                    event.setCancelled(true);
                }
            }
        }
    }

    // Method to track tile entity updates
    public void trackTileEntityUpdate(BlockState blockState) {
        // Counting is skipped when unloading is disabled, since no task is started to read or
        // clear the map.
        if (!unloadLaggyChunksEnabled) return;

        Chunk chunk = blockState.getChunk();
        String chunkKey = blockState.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
        int currentCount = chunkUpdateCounts.getOrDefault(chunkKey, 0);
        // Counts build up until the next check clears the whole map.
        chunkUpdateCounts.put(chunkKey, currentCount + 1);
    }

    public void shutdown() {
        chunkUpdateCounts.clear();
        lastMobAiUpdate.clear();
        lastPortalActivation.clear();
    }
}
