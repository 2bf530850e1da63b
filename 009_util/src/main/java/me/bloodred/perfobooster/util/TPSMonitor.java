/*
 * Measures ticks per second and milliseconds per tick for a "global" key and for each loaded
 * world, using Paper's global, region and async schedulers. Each key gets a task that runs every
 * tick and calls updateRegionTps. That method counts ticks and sums the server's average tick time
 * into the key's RegionTickData until a second has passed. It then smooths, clamps and rounds the
 * figures into regionTps and regionMspt, which the public getters read. An async check every 30
 * seconds adds worlds loaded later, and shutdown cancels every recorded task and empties all three
 * maps.
 */
package me.bloodred.perfobooster.util;

import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class TPSMonitor {
    private final JavaPlugin plugin;
    private final long startTime;
    /**
     * Milliseconds, compared against elapsed System.currentTimeMillis time, so the nominal-value
     * window lasts 45 seconds from construction.
     */
    private static final long STABILIZATION_PERIOD = 45000;

    /**
     * Keys are "global" or "world:" plus the world name; setup seeds each key with 20.0 TPS and
     * 50.0 MSPT until its first one-second window closes.
     */
    private final Map<String, Double> regionTps = new ConcurrentHashMap<>();
    private final Map<String, Double> regionMspt = new ConcurrentHashMap<>();
    private final Map<String, RegionTickData> regionTickData = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, since the 30-second async check can add to it while shutdown iterates it.
     */
    private final List<ScheduledTask> scheduledTasks = new CopyOnWriteArrayList<>();

    /**
     * Accumulators for one key, reset at the end of each one-second window; world stays null for
     * the global key and is compared by reference to detect a reloaded world.
     */
    private static class RegionTickData {
        World world;
        long lastTickTime;
        long tickStartTime;
        int tickCount;
        double rollingTicksPerSecond;
        double rollingMspt;
        long measurementStartTime;
        double totalTickTime;
    }

    public TPSMonitor(JavaPlugin plugin) {
        this.plugin = plugin;
        // startTime is set before the tasks are scheduled, so the stabilization window covers the
        // first measurements.
        this.startTime = System.currentTimeMillis();
        setupGlobalMonitoring();
        setupWorldRegionMonitoring();
    }

    // Shortly after startup, nominal values are reported instead of measurements
    private boolean isStabilizationPeriod() {
        return (System.currentTimeMillis() - startTime) < STABILIZATION_PERIOD;
    }

    private void setupGlobalMonitoring() {
        String globalKey = "global";
        regionTps.put(globalKey, 20.0);
        regionMspt.put(globalKey, 50.0);

        RegionTickData data = new RegionTickData();
        data.lastTickTime = System.currentTimeMillis();
        data.measurementStartTime = data.lastTickTime;
        regionTickData.put(globalKey, data);

        // The global key is driven by the global region scheduler every tick, so its ratio counts
        // server ticks like the world keys do.
        ScheduledTask globalTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
                plugin,
                task -> {
                    updateRegionTps(globalKey);
                },
                1L, 1L
        );
        scheduledTasks.add(globalTask);
    }

    private void setupWorldRegionMonitoring() {
        for (World world : plugin.getServer().getWorlds()) {
            setupWorldMonitoring(world);
        }

        ScheduledTask worldCheckTask = plugin.getServer().getAsyncScheduler().runAtFixedRate(
                plugin,
                task -> {
                    for (World world : plugin.getServer().getWorlds()) {
                        String worldKey = "world:" + world.getName();
                        // Worlds already tracked are skipped, so each world gets one region task.
                        // Entries for unloaded worlds are never removed here, but a world loaded
                        // again under the same name gets a new entry and task.
                        RegionTickData data = regionTickData.get(worldKey);
                        if (data == null || data.world != world) {
                            setupWorldMonitoring(world);
                        }
                    }
                },
                30L, 30L, TimeUnit.SECONDS
        );
        scheduledTasks.add(worldCheckTask);
    }

    private void setupWorldMonitoring(World world) {
        String worldKey = "world:" + world.getName();
        regionTps.put(worldKey, 20.0);
        regionMspt.put(worldKey, 50.0);

        RegionTickData data = new RegionTickData();
        data.world = world;
        data.lastTickTime = System.currentTimeMillis();
        data.measurementStartTime = data.lastTickTime;
        regionTickData.put(worldKey, data);

        // The task is bound to the region that owns the world's spawn location, so its ticks
        // follow that region's scheduling rather than the whole world's.
        Location spawnLoc = world.getSpawnLocation();

        RegionScheduler regionScheduler = plugin.getServer().getRegionScheduler();
        ScheduledTask regionTask = regionScheduler.runAtFixedRate(
                plugin,
                spawnLoc,
                task -> {
                    // A world's tasks are never cancelled individually; they stop only in
                    // shutdown.
                    updateRegionTps(worldKey);
                },
                1L, 1L
        );
        scheduledTasks.add(regionTask);
    }

    private void updateRegionTps(String regionKey) {
        RegionTickData data = regionTickData.get(regionKey);
        if (data == null) return;

        long now = System.currentTimeMillis();
        if (data.tickStartTime == 0) {
            data.tickStartTime = now;
        }

        // The server's average tick time is the work done inside a tick; the interval since the
        // previous call would only be the spacing of ticks (about 50 ms).
        double tickDuration = plugin.getServer().getAverageTickTime();
        // Summed per call and divided by tickCount at window end, so MSPT is the mean of the
        // server average sampled once per tick.
        data.totalTickTime += tickDuration;

        data.lastTickTime = now;
        data.tickStartTime = now;
        data.tickCount++;

        long totalElapsed = now - data.measurementStartTime;
        // Windows close on the first call at or after one second; a late call stretches the window
        // and lowers the computed rate, e.g. 21 ticks over 1050 ms gives 21 / 1.05 = 20.0.
        if (totalElapsed >= 1000) {
            double tps = data.tickCount / (totalElapsed / 1000.0);
            double mspt = data.tickCount > 0 ? data.totalTickTime / data.tickCount : 50.0;

            // Smooth values with an exponential moving average
            if (data.rollingTicksPerSecond > 0) {
                double weight = 0.8;
                // Each new window contributes 20 percent, e.g. a rolling 20.0 with a measured 15.0
                // becomes 16.0 + 3.0 = 19.0.
                data.rollingTicksPerSecond = (data.rollingTicksPerSecond * weight) + (tps * (1 - weight));
            } else {
                data.rollingTicksPerSecond = tps;
            }

            if (data.rollingMspt > 0) {
                double weight = 0.8;
                data.rollingMspt = (data.rollingMspt * weight) + (mspt * (1 - weight));
            } else {
                data.rollingMspt = mspt;
            }

            // A short window can count one tick too many, e.g. 21 ticks in exactly 1000 ms
            // measures 21.0, which is clamped to 20.0.
            if (data.rollingTicksPerSecond > 20.0) {
                data.rollingTicksPerSecond = 20.0;
            }
            if (data.rollingMspt < 0.0) {
                data.rollingMspt = 0.0;
            }

            // TPS keeps one decimal and MSPT two, e.g. 19.04 becomes 190.4, rounds to 190 and
            // gives 19.0; 12.3467 gives 12.35.
            double roundedTps = Math.round(data.rollingTicksPerSecond * 10.0) / 10.0;
            double roundedMspt = Math.round(data.rollingMspt * 100.0) / 100.0;

            regionTps.put(regionKey, roundedTps);
            regionMspt.put(regionKey, roundedMspt);

            // The next window starts at this call's time, so consecutive windows leave no gap.
            data.tickCount = 0;
            data.totalTickTime = 0;
            data.measurementStartTime = now;
        }
    }

    public double getWorldTps(World world) {
        if (isStabilizationPeriod()) {
            return 20.0;
        }
        String worldKey = "world:" + world.getName();
        // A world without an entry, such as one never set up, reads as the nominal 20.0.
        return regionTps.getOrDefault(worldKey, 20.0);
    }

    public double getWorldMspt(World world) {
        if (isStabilizationPeriod()) {
            return 50.0;
        }
        String worldKey = "world:" + world.getName();
        return regionMspt.getOrDefault(worldKey, 50.0);
    }

    public double getGlobalTps() {
        if (isStabilizationPeriod()) {
            return 20.0;
        }
        return regionTps.getOrDefault("global", 20.0);
    }

    public double getGlobalMspt() {
        if (isStabilizationPeriod()) {
            return 50.0;
        }
        return regionMspt.getOrDefault("global", 50.0);
    }

    public void shutdown() {
        // The copy-on-write list lets this loop run while the async check may still be adding a
        // task.
        for (ScheduledTask task : scheduledTasks) {
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
        }
        scheduledTasks.clear();
        // With the maps cleared, later getter calls fall back to the nominal 20.0 and 50.0
        // defaults.
        regionTps.clear();
        regionMspt.clear();
        regionTickData.clear();
    }
}
