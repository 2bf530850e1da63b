/*
 * Estimates ticks per second, and the average milliseconds between ticks, for the whole server and
 * for each loaded world, by counting how often repeating one-tick tasks actually run. The
 * constructor seeds each key with 20 TPS and 50 MSPT. It then starts one task on the global region
 * scheduler and one per world on the region that owns the world's spawn. An async task repeats the
 * world setup every 30 seconds for worlds not yet tracked. Each task calls updateRegionTps with
 * its key, which builds up timing in that key's RegionTickData and, about once a second, publishes
 * smoothed and rounded values to the two result maps that the getters read.
 */
package me.bloodred.perfobooster.util;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class TPSMonitor {
    private final JavaPlugin plugin;
    /**
     * Published results are keyed by "global" or by "world:" plus the world name. Tick tasks write
     * them and the getters may read them from other threads, which the concurrent maps allow
     * without locking.
     */
    private final Map<String, Double> regionTps = new ConcurrentHashMap<>();
    private final Map<String, Double> regionMspt = new ConcurrentHashMap<>();
    /**
     * Working state per key. The whole entry is replaced when a world's monitoring is set up
     * again.
     */
    private final Map<String, RegionTickData> regionTickData = new ConcurrentHashMap<>();

    /**
     * Mutable per-key state. Each instance is touched only by the repeating task of its own key;
     * world, set before the entry is stored, is only read by the check for newly loaded worlds.
     */
    private static class RegionTickData {
        World world;
        long lastTickTime;
        /**
         * Time of the previous call for this key. It stays zero until the first call.
         */
        long tickStartTime;
        int tickCount;
        double rollingTicksPerSecond;
        double rollingMspt;
        /**
         * Start of the current measuring window, which closes once at least one second has passed.
         */
        long measurementStartTime;
        /**
         * Sum of the gaps between consecutive calls in the current window, in milliseconds.
         */
        long totalTickTime;
    }

    public TPSMonitor(JavaPlugin plugin) {
        this.plugin = plugin;
        setupGlobalMonitoring();
        setupWorldRegionMonitoring();
    }

    private void setupGlobalMonitoring() {
        GlobalRegionScheduler globalScheduler = plugin.getServer().getGlobalRegionScheduler();
        String globalKey = "global";
        regionTps.put(globalKey, 20.0);
        regionMspt.put(globalKey, 50.0);
        RegionTickData data = new RegionTickData();
        data.lastTickTime = System.currentTimeMillis();
        data.measurementStartTime = data.lastTickTime;
        regionTickData.put(globalKey, data);
        // The initial delay and the period are both one tick, so each run marks one global tick.
        globalScheduler.runAtFixedRate(plugin, task -> updateRegionTps(globalKey), 1, 1);
    }

    private void setupWorldRegionMonitoring() {
        for (World world : plugin.getServer().getWorlds()) {
            setupWorldMonitoring(world);
        }
        // Worlds loaded after startup are picked up here within about 30 seconds. Worlds whose entry
        // belongs to this same loaded world are skipped so no second task is started for them; a
        // world unloaded and loaded again under its name gets a new entry and task.
        plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, task -> {
            for (World world : plugin.getServer().getWorlds()) {
                String worldKey = "world:" + world.getName();
                RegionTickData data = regionTickData.get(worldKey);
                if (data == null || data.world != world) {
                    setupWorldMonitoring(world);
                }
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    private void setupWorldMonitoring(World world) {
        String worldKey = "world:" + world.getName();
        regionTps.put(worldKey, 20.0);
        regionMspt.put(worldKey, 50.0);
        RegionTickData data = new RegionTickData();
        data.world = world;
        data.lastTickTime = System.currentTimeMillis();
        data.measurementStartTime = data.lastTickTime;
        // Putting a new entry here discards any earlier state stored under the same world name.
        regionTickData.put(worldKey, data);

        Location spawnLoc = world.getSpawnLocation();
        RegionScheduler regionScheduler = plugin.getServer().getRegionScheduler();
        // Runs on the region that owns the spawn location, so the readings follow how often that
        // region ticks.
        regionScheduler.runAtFixedRate(plugin, spawnLoc, task -> {
            updateRegionTps(worldKey);
        }, 1, 1);
    }

    private void updateRegionTps(String regionKey) {
        RegionTickData data = regionTickData.get(regionKey);
        if (data == null) return;

        long now = System.currentTimeMillis();
        
        // The first call sees a zero gap instead of the whole time since the epoch.
        if (data.tickStartTime == 0) {
            data.tickStartTime = now;
        }
        
        // Measures the wall time since the previous call, so at 20 calls per second each gap is
        // about 50 ms.
        long tickDuration = now - data.tickStartTime;
        data.totalTickTime += tickDuration;
        data.lastTickTime = now;
        data.tickStartTime = now;
        
        data.tickCount++;
        
        long totalElapsed = now - data.measurementStartTime;
        if (totalElapsed >= 1000) { // Update every second
            // Example: 19 calls in 1,250 ms give 19 / 1.25 = 15.2 TPS.
            double tps = data.tickCount / (totalElapsed / 1000.0);
            // Average gap per call in the window. The first call of a run adds a zero gap.
            double mspt = data.tickCount > 0 ? (double) data.totalTickTime / data.tickCount : 50.0;
            
            // Exponential smoothing keeps 80% of the old value: a rolling 20.0 and a new 15.2 give
            // 16.0 + 3.04 = 19.04. A zero rolling value means no window has finished yet, so the
            // raw value is taken.
            if (data.rollingTicksPerSecond > 0) {
                double weight = 0.8;
                data.rollingTicksPerSecond = (data.rollingTicksPerSecond * weight) + (tps * (1.0 - weight));
            } else {
                data.rollingTicksPerSecond = tps;
            }
            
            if (data.rollingMspt > 0) {
                double weight = 0.8;
                data.rollingMspt = (data.rollingMspt * weight) + (mspt * (1.0 - weight));
            } else {
                data.rollingMspt = mspt;
            }
            
            // Clamping comes after smoothing, so a short burst above 20 calls per second is never
            // shown as more than 20.
            if (data.rollingTicksPerSecond > 20.0) data.rollingTicksPerSecond = 20.0;
            if (data.rollingMspt < 0) data.rollingMspt = 0.0;
            
            // Rounds TPS to one decimal and MSPT to two, so 19.04 becomes 19.0.
            double roundedTps = Math.round(data.rollingTicksPerSecond * 10.0) / 10.0;
            double roundedMspt = Math.round(data.rollingMspt * 100.0) / 100.0;
            
            regionTps.put(regionKey, roundedTps);
            regionMspt.put(regionKey, roundedMspt);
            
            // Resetting starts the next window at this call, so counts from the finished window do
            // not carry over.
            data.tickCount = 0;
            data.totalTickTime = 0;
            data.measurementStartTime = now;
        }
    }

    public double getWorldTps(World world) {
        String worldKey = "world:" + world.getName();
        // A world that is not tracked yet reports the seeded defaults of 20.0 and 50.0.
        return regionTps.getOrDefault(worldKey, 20.0);
    }

    public double getWorldMspt(World world) {
        String worldKey = "world:" + world.getName();
        return regionMspt.getOrDefault(worldKey, 50.0);
    }

    public double getGlobalTps() {
        return regionTps.getOrDefault("global", 20.0);
    }

    public double getGlobalMspt() {
        return regionMspt.getOrDefault("global", 50.0);
    }

    public void shutdown() {
        // Cancels this plugin's tasks on the global region and async schedulers, which stops the
        // global tick task and the 30-second world check.
        plugin.getServer().getGlobalRegionScheduler().cancelTasks(plugin);
        plugin.getServer().getAsyncScheduler().cancelTasks(plugin);
    }
}
