/*
 * Zeroes every redstone current change while a shared flag is set, and a global-region task that
 * polls the TPS monitor every 40 ticks sets and clears that flag. The flag is set at or below the
 * deactivation threshold and cleared at or above the activation threshold, so a TPS between the
 * two leaves it as it is. A circuit breaker can hold back reactivation: within circuitBreakerDelay
 * of the last activation, up to three qualifying checks refuse before one goes through. The force
 * and reset methods change the same flag and counters from outside the task, and shutdown
 * unregisters the listener and cancels the task.
 */
package me.bloodred.perfobooster.redstone;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.ConcurrentHashMap;

import me.bloodred.perfobooster.PerfoBooster;
import me.bloodred.perfobooster.util.TPSMonitor;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;

public class DeactivateRedstone implements Listener {
    private final PerfoBooster plugin;
    private final TPSMonitor tpsMonitor;
    private boolean enabled;
    private double deactivationTpsThreshold;
    private double activationTpsThreshold;
    private boolean circuitBreakerEnabled;

    /**
     * Written by the global scheduler task and the force methods and read by event handlers on
     * region threads, hence volatile.
     */
    private volatile boolean redstoneDeactivated = false;
    /**
     * Epoch milliseconds of the last reactivation, automatic or forced; zero puts any later check
     * outside circuitBreakerDelay.
     */
    private long lastActivationTime = 0;
    private long circuitBreakerDelay = 30000;
    /**
     * Consecutive refused reactivations; cleared on deactivation, on reactivation and by the force
     * and reset methods.
     */
    private int circuitBreakerTriggerCount = 0;
    private final int maxCircuitBreakerTriggers = 3;
    private ScheduledTask monitoringTask;

    // For logging optimization
    private final ConcurrentHashMap<String, Long> worldLastDeactivationLog = new ConcurrentHashMap<>();
    private final long logCooldownMs = 60000; // 1 minute between logs per world

    /**
     * The listener and the task are set up only when the feature is enabled, so a disabled
     * instance does nothing and its thresholds stay at zero.
     */
    public DeactivateRedstone(PerfoBooster plugin) {
        this.plugin = plugin;
        this.tpsMonitor = plugin.getTpsMonitor();
        loadConfig();
        if (enabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startMonitoring();
        }
    }

    /**
     * A disabled feature returns before the thresholds and circuit breaker settings are read.
     */
    private void loadConfig() {
        this.enabled = plugin.getConfig().getBoolean("redstoneOptimization.deactivateRedstone.enabled", true);
        if (!enabled) return;

        this.deactivationTpsThreshold = plugin.getConfig().getDouble("redstoneOptimization.deactivateRedstone.deactivationTpsThreshold", 15.0);
        this.activationTpsThreshold = plugin.getConfig().getDouble("redstoneOptimization.deactivateRedstone.activationTpsThreshold", 18.0);
        this.circuitBreakerEnabled = plugin.getConfig().getBoolean("redstoneOptimization.deactivateRedstone.circuitBreaker.enabled", true);
        this.circuitBreakerDelay = plugin.getConfig().getLong("redstoneOptimization.deactivateRedstone.circuitBreaker.delayMs", 30000);

        // Equal or inverted thresholds only produce a warning and are kept as configured.
        if (deactivationTpsThreshold >= activationTpsThreshold) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Warning: DeactivateRedstone deactivation threshold (" +
                            deactivationTpsThreshold + ") should be lower than activation threshold (" +
                            activationTpsThreshold + ")").color(TextColor.color(0xFFFF00))));
        }
    }

    private void startMonitoring() {
        if (!enabled) return;
        // First run after 40 ticks, then every 40 ticks, which is about every two seconds at 20
        // TPS.
        monitoringTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, (task) -> {
            double currentTps = tpsMonitor.getGlobalTps();
            long currentTime = System.currentTimeMillis();

            // Example with the defaults 15 and 18: TPS 14.2 sets the flag, a later TPS of 16.5
            // changes nothing, and only 18.0 or more can clear it.
            if (!redstoneDeactivated && currentTps <= deactivationTpsThreshold) {
                redstoneDeactivated = true;
                // A new low-TPS episode gives the circuit breaker a fresh three checks.
                circuitBreakerTriggerCount = 0;
                logDeactivation("Redstone deactivated due to low TPS: " + String.format("%.1f", currentTps));
            } else if (redstoneDeactivated && currentTps >= activationTpsThreshold) {
                // Example with a 30000 ms delay: redstone was reactivated 10 seconds ago and TPS
                // recovers, so the next three checks with TPS at or above the threshold each count
                // up and return with redstone still off, and the fourth clears the flag even if
                // the delay has not passed.
                if (circuitBreakerEnabled &&
                        currentTime - lastActivationTime < circuitBreakerDelay &&
                        circuitBreakerTriggerCount < maxCircuitBreakerTriggers) {
                    circuitBreakerTriggerCount++;
                    logDeactivation("Circuit breaker triggered (" +
                            circuitBreakerTriggerCount + "/" + maxCircuitBreakerTriggers +
                            ") - delaying redstone activation");
                    // Returning leaves lastActivationTime untouched, so the delay still counts
                    // from the previous activation.
                    return;
                }

                redstoneDeactivated = false;
                lastActivationTime = currentTime;
                circuitBreakerTriggerCount = 0;
                logDeactivation("Redstone reactivated due to improved TPS: " + String.format("%.1f", currentTps));
            }
        }, 40L, 40L);
    }

    /**
     * HIGHEST runs after lower priorities, so any current those handlers set is overwritten with
     * zero.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockRedstone(BlockRedstoneEvent event) {
        if (!enabled || !redstoneDeactivated) return;
        event.setNewCurrent(0);

        // The debug setting is read from the config on each blocked event rather than cached in a
        // field.
        if (plugin.getConfig().getBoolean("redstoneOptimization.deactivateRedstone.debug", false)) {
            Location loc = event.getBlock().getLocation();
            String worldName = loc.getWorld().getName();
            long currentTime = System.currentTimeMillis();

            // Only log if enough time has passed since last log for this world
            Long lastLog = worldLastDeactivationLog.get(worldName);
            // Example: blocks in one world at 0 s and 30 s log only once; the next log in that
            // world is the first block more than 60000 ms after the logged one.
            if (lastLog == null || currentTime - lastLog > logCooldownMs) {
                worldLastDeactivationLog.put(worldName, currentTime);
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                        .append(Component.text("Blocked redstone activity in world: " +
                                worldName + " at " + loc.getBlockX() + "," +
                                loc.getBlockY() + "," + loc.getBlockZ())
                                .color(TextColor.color(0xFF8800))));
            }
        }
    }

    /**
     * The colour follows the flag at the moment of the call, so circuit breaker messages print in
     * red because redstone is still off.
     */
    private void logDeactivation(String message) {
        if (plugin.getConfig().getBoolean("redstoneOptimization.deactivateRedstone.silent", false)) return;

        plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                .append(Component.text(message)
                        .color(redstoneDeactivated ? TextColor.color(0xFF0000) : TextColor.color(0x00FF00))));
    }

    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (monitoringTask != null && !monitoringTask.isCancelled()) {
            monitoringTask.cancel();
        }
        // Clear all cached data
        worldLastDeactivationLog.clear();
    }

    public boolean isEnabled() { return enabled; }
    public boolean isRedstoneDeactivated() { return redstoneDeactivated; }
    public double getDeactivationTpsThreshold() { return deactivationTpsThreshold; }
    public double getActivationTpsThreshold() { return activationTpsThreshold; }
    public boolean isCircuitBreakerEnabled() { return circuitBreakerEnabled; }
    public int getCircuitBreakerTriggerCount() { return circuitBreakerTriggerCount; }
    public long getCircuitBreakerDelay() { return circuitBreakerDelay; }

    /**
     * Leaves lastActivationTime and the trigger count alone; the next monitoring check can clear
     * the flag again once TPS reaches the activation threshold, subject to the circuit breaker.
     */
    public void forceDeactivate() {
        redstoneDeactivated = true;
        logDeactivation("Redstone manually deactivated");
    }

    /**
     * Stamping lastActivationTime arms the circuit breaker, so an automatic reactivation within
     * the delay after a later deactivation is held back.
     */
    public void forceActivate() {
        redstoneDeactivated = false;
        lastActivationTime = System.currentTimeMillis();
        circuitBreakerTriggerCount = 0;
        logDeactivation("Redstone manually activated");
    }

    /**
     * A lastActivationTime of zero makes the elapsed time exceed any practical delay, so the next
     * check with TPS at or above the threshold reactivates at once.
     */
    public void resetCircuitBreaker() {
        circuitBreakerTriggerCount = 0;
        lastActivationTime = 0;
        logDeactivation("Circuit breaker reset");
    }
}
