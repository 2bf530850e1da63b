/*
 * Checks heap use on the async scheduler at a fixed rate and asks the JVM to collect garbage when
 * the used share of the maximum heap reaches the threshold. Usage is logged before and after
 * unless silent is set. The task is scheduled only when the feature is enabled, and shutdown
 * cancels it and clears the field.
 */
package me.bloodred.perfobooster.features;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import me.bloodred.perfobooster.PerfoBooster;

public class MemoryManager {

    private final PerfoBooster plugin;
    /**
     * Stays null when the feature is disabled, which the null check in shutdown allows for.
     */
    private ScheduledTask task;
    private boolean enabled;
    private double gcThresholdPercentage;
    private int checkInterval;
    private boolean silentGC;

    public MemoryManager(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();
        if (enabled) startMemoryTask();
    }

    private void loadConfig() {
        this.enabled = plugin.getConfig().getBoolean("memoryPerformanceTweaks.garbageCollection.enabled", true);
        this.gcThresholdPercentage = plugin.getConfig().getDouble("memoryPerformanceTweaks.garbageCollection.thresholdPercentage", 82.5);
        // Seconds; multiplied by 1000 below because the task is scheduled in milliseconds, so the
        // default 10 becomes 10000 ms.
        this.checkInterval = plugin.getConfig().getInt("memoryPerformanceTweaks.garbageCollection.checkIntervalSeconds", 10);
        this.silentGC = plugin.getConfig().getBoolean("memoryPerformanceTweaks.garbageCollection.silent", false);
    }

    private void startMemoryTask() {
        // Start a task that runs on an interval and checks memory usage using the async scheduler
        task = plugin.getServer().getAsyncScheduler().runAtFixedRate(
            plugin,
            (t) -> checkMemoryUsage(),
            1000L, // Initial delay (1 second)
            checkInterval * 1000L, // Interval in milliseconds
            TimeUnit.MILLISECONDS // Time unit for milliseconds
        );
    }

    private void checkMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;

        // Used memory is measured against maxMemory, the heap ceiling, rather than the currently
        // allocated total. For example, 3400 MB used of a 4096 MB maximum is about 83.0%, which
        // meets the default 82.5 and triggers a collection.
        double usagePercentage = (double) usedMemory / maxMemory * 100.0;

        if (usagePercentage >= gcThresholdPercentage) {
            if (!silentGC) {
                plugin.getLogger().info("Memory usage at " + String.format("%.2f", usagePercentage) +
                    "% (threshold: " + gcThresholdPercentage + "%). Running garbage collection...");
            }

            // Run the garbage collector
            System.gc();

            if (!silentGC) {
                // Check memory again after GC for logging purposes
                totalMemory = runtime.totalMemory();
                freeMemory = runtime.freeMemory();
                usedMemory = totalMemory - freeMemory;
                double newUsagePercentage = (double) usedMemory / maxMemory * 100.0;

                plugin.getLogger().info("Garbage collection complete. Memory usage now at " +
                    String.format("%.2f", newUsagePercentage) + "%");
            }
        }
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
