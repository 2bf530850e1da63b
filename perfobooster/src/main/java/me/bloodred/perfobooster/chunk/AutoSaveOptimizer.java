/*
 * Schedules a periodic save of each world that is loaded when the optimizer is built, if config
 * enables it. Each task runs on the region scheduler anchored at that world's spawn, and the
 * handles are kept so shutdown can cancel them.
 */
package me.bloodred.perfobooster.chunk;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class AutoSaveOptimizer {

    private final PerfoBooster plugin;
    private boolean autoSaveOptimizationEnabled;
    private int inactiveChunkInterval;
    /**
     * Handles for the repeating save tasks, one per world; shutdown empties the list once they are
     * cancelled.
     */
    private final List<ScheduledTask> scheduledTasks = new ArrayList<>();

    public AutoSaveOptimizer(PerfoBooster plugin) {
        this.plugin = plugin;
        // loadConfig must run first because startAutoSaveTask reads the enabled flag and the
        // interval.
        loadConfig();
        startAutoSaveTask();
    }

    private void loadConfig() {
        autoSaveOptimizationEnabled = plugin.getConfig().getBoolean("chunkManagement.autoSaveOptimization.enabled", true);
        inactiveChunkInterval = plugin.getConfig().getInt("chunkManagement.autoSaveOptimization.inactiveChunkInterval", 600);
    }

    private void startAutoSaveTask() {
        if (!autoSaveOptimizationEnabled) {
            return;
        }

        // Only worlds loaded at this moment get a task; a world loaded later is not saved here.
        for (World world : Bukkit.getWorlds()) {
            Location spawnLocation = world.getSpawnLocation();
            if (spawnLocation == null) {
                spawnLocation = new Location(world, 0, 64, 0);
            }
            // The region scheduler needs a location to choose the owning region. The first save
            // runs after 20 ticks, and the period is seconds times 20 ticks: the default 600 gives
            // 12000 ticks.
            ScheduledTask task = plugin.getServer().getRegionScheduler().runAtFixedRate(plugin, spawnLocation, scheduledTask -> {
                world.save();
            }, 20L, inactiveChunkInterval * 20L);
            scheduledTasks.add(task);
        }
    }

    public void shutdown() {
        for (ScheduledTask task : scheduledTasks) {
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
        }
        scheduledTasks.clear();
    }

    public boolean isEnabled() {
        return autoSaveOptimizationEnabled;
    }
}
