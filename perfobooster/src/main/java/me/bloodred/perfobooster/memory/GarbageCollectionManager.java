/*
 * Watches heap usage on an async timer and requests a garbage collection when used memory reaches
 * a configured share of the maximum heap. At construction, if enabled, it first scans the JVM
 * start-up arguments and prints advice about a flag that disables explicit collection or about a
 * named modern collector. It then schedules checkMemoryUsage every checkIntervalSeconds. Each
 * check measures memory, calls System.gc(), waits briefly and measures again, and it warns once
 * per instance when the collection freed almost nothing.
 */
package me.bloodred.perfobooster.memory;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

public class GarbageCollectionManager {

    private final PerfoBooster plugin;
    private ScheduledTask task;
    private boolean enabled;
    private double gcThresholdPercentage;
    private int checkIntervalSeconds;
    private boolean silentGC;
    /**
     * Keeps the ineffective-collection warning to at most one per instance.
     */
    private boolean hasWarnedAboutGCFlags = false;

    public GarbageCollectionManager(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();
        if (enabled) {
            checkGCConfiguration();
            startMemoryTask();
        }
    }

    private void loadConfig() {
        enabled = plugin.getConfig().getBoolean("memoryPerformanceTweaks.garbageCollection.enabled", true);
        // Percent of the maximum heap; 82.5 triggers at about 6.6 GiB used on an 8 GiB maximum
        // heap.
        gcThresholdPercentage = plugin.getConfig().getDouble("memoryPerformanceTweaks.garbageCollection.thresholdPercentage", 82.5);
        checkIntervalSeconds = plugin.getConfig().getInt("memoryPerformanceTweaks.garbageCollection.checkIntervalSeconds", 10);
        silentGC = plugin.getConfig().getBoolean("memoryPerformanceTweaks.garbageCollection.silent", false);
    }

    private void checkGCConfiguration() {
        try {
            List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
            boolean hasDisableExplicitGC = false;
            boolean hasUseG1GC = false;
            boolean hasUseZGC = false;
            boolean hasUseShenandoahGC = false;

            // Arguments are matched by substring, and the else-if chain sets at most one flag per
            // argument.
            for (String arg : jvmArgs) {
                if (arg.contains("-XX:+DisableExplicitGC")) {
                    hasDisableExplicitGC = true;
                } else if (arg.contains("-XX:+UseG1GC")) {
                    hasUseG1GC = true;
                } else if (arg.contains("-XX:+UseZGC") ||
                          (arg.contains("-XX:+UnlockExperimentalVMOptions") && jvmArgs.stream().anyMatch(a -> a.contains("-XX:+UseZGC")))) {
                    hasUseZGC = true;
                } else if (arg.contains("-XX:+UseShenandoahGC")) {
                    hasUseShenandoahGC = true;
                }
            }

            if (hasDisableExplicitGC) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix()
                                .append(Component.text("-XX:+DisableExplicitGC JVM flag detected! ")
                                        .color(TextColor.color(0xFFFF00)))
                                .append(Component.text("PerfoBooster's garbage collection feature will not work. ")
                                        .color(TextColor.color(0xFFFFFF)))
                                .append(Component.text("Consider removing this flag or disabling GC in PerfoBooster config.")
                                        .color(TextColor.color(0xFFFFFF)))
                );
            }

            if (hasUseG1GC || hasUseZGC || hasUseShenandoahGC) {
                // Only one collector is named, checked in the order ZGC, then Shenandoah, then G1.
                String gcType = hasUseZGC ? "ZGC" : hasUseShenandoahGC ? "Shenandoah" : "G1";
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix()
                                .append(Component.text("Detected " + gcType + " garbage collector. ")
                                        .color(TextColor.color(0xFFFFFF)))
                                .append(Component.text("Modern GCs handle memory efficiently - you may want to disable PerfoBooster's GC feature.")
                                        .color(TextColor.color(0xFFFFFF)))
                );
            }

        } catch (Exception e) {
            // A failure while reading the arguments is only reported, and the memory task still
            // starts.
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix()
                            .append(Component.text("Could not check JVM garbage collection configuration: " + e.getMessage())
                                    .color(TextColor.color(0xFFFF00)))
            );
        }
    }

    private void startMemoryTask() {
        if (!enabled) return;

        // Checks run on the async scheduler, off the server's tick threads; the interval serves as
        // both the initial delay and the period.
        task = plugin.getServer().getAsyncScheduler().runAtFixedRate(
                plugin,
                scheduledTask -> checkMemoryUsage(),
                checkIntervalSeconds,
                checkIntervalSeconds,
                TimeUnit.SECONDS
        );
    }

    private void checkMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // Used memory is the allocated heap minus its free part, and it is divided by maxMemory so
        // usage is measured against the heap's upper limit rather than the current allocation.
        long usedMemory = totalMemory - freeMemory;

        // For example, 7 GiB used of an 8 GiB maximum gives 87.5, which is above the default 82.5.
        double usagePercentage = (double) usedMemory / maxMemory * 100.0;

        if (usagePercentage >= gcThresholdPercentage) {
            if (!silentGC) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix()
                                .append(Component.text("Memory usage at " + String.format("%.2f", usagePercentage) + "% (threshold: " + gcThresholdPercentage + "%). Running garbage collection...")
                                        .color(TextColor.color(0xFF0000)))
                );
            }

            long memoryBeforeGC = usedMemory;
            // This is only a request that the JVM may ignore, which the comparison below detects.
            System.gc();

            try {
                // Short pause before re-measuring; an interrupt ends the pause and sets the
                // thread's interrupt flag again.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            totalMemory = runtime.totalMemory();
            freeMemory = runtime.freeMemory();
            usedMemory = totalMemory - freeMemory;
            double newUsagePercentage = (double) usedMemory / maxMemory * 100.0;

            if (!silentGC) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix()
                                .append(Component.text("Garbage collection complete. Memory usage now at " + String.format("%.2f", newUsagePercentage) + "%")
                                        .color(TextColor.color(0x00FF00)))
                );
            }

            // Counted as ineffective when used memory changed by less than 0.5% of the maximum
            // heap in either direction, about 41 MB on an 8 GiB heap.
            if (Math.abs(memoryBeforeGC - usedMemory) < maxMemory * 0.005 && !hasWarnedAboutGCFlags) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix()
                                .append(Component.text("Garbage collection appears ineffective. ")
                                        .color(TextColor.color(0xFFFF00)))
                                .append(Component.text("This may be due to JVM flags like -XX:+DisableExplicitGC. ")
                                        .color(TextColor.color(0xFFFFFF)))
                                .append(Component.text("Check your server startup flags.")
                                        .color(TextColor.color(0xFFFFFF)))
                );
                hasWarnedAboutGCFlags = true;
            }
        }
    }

    public void shutdown() {
        if (task != null && !task.isCancelled()) {
            task.cancel();
            // Nulled so that a repeated shutdown finds nothing to cancel.
            task = null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
