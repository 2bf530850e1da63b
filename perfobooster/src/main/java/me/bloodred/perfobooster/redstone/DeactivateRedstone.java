package me.bloodred.perfobooster.redstone;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.bloodred.perfobooster.PerfoBooster;
import me.bloodred.perfobooster.util.TPSMonitor;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;

/**
 * Prevents redstone activity when server TPS falls below a certain threshold.
 * While deactivated, redstone current changes are forced to zero.
 */
public class DeactivateRedstone implements Listener {

    private final PerfoBooster plugin;
    private final TPSMonitor tpsMonitor;

    // Redstone deactivation state
    private boolean enabled;
    private double deactivationTpsThreshold;
    private double activationTpsThreshold;
    /**
     * Read by the event handler and written by the async monitoring task, hence volatile.
     */
    private volatile boolean redstoneDeactivated = false;

    // Circuit breaker feature
    private boolean circuitBreakerEnabled;
    /**
     * Zero lets the first reactivation pass the circuit breaker, because the elapsed time is then
     * the whole epoch.
     */
    private long lastActivationTime = 0;
    private long circuitBreakerDelay = 30000; // 30 seconds
    private int circuitBreakerTriggerCount = 0;
    /**
     * After three delays in a row the breaker stops holding, and the next good check reactivates
     * redstone.
     */
    private final int maxCircuitBreakerTriggers = 3;

    // Task handle for monitoring
    private ScheduledTask monitoringTask;
    private Set<Material> featureExcludedComponents;

    // For logging controls to avoid spam
    private final ConcurrentHashMap<String, Long> worldLastDeactivationLog = new ConcurrentHashMap<>();
    private final long logCooldownMs = 60000; // 1 minute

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
     * Loads redstone deactivation configuration
     */
    private void loadConfig() {
        enabled = plugin.getConfig().getBoolean("redstoneOptimization.deactivateRedstone.enabled", true);
        if (!enabled) return;

        deactivationTpsThreshold = plugin.getConfig().getDouble("redstoneOptimization.deactivateRedstone.deactivationTpsThreshold", 15.0);
        activationTpsThreshold = plugin.getConfig().getDouble("redstoneOptimization.deactivateRedstone.activationTpsThreshold", 18.0);
        circuitBreakerEnabled = plugin.getConfig().getBoolean("redstoneOptimization.deactivateRedstone.circuitBreaker.enabled", true);
        circuitBreakerDelay = plugin.getConfig().getLong("redstoneOptimization.deactivateRedstone.circuitBreaker.delayMs", 30000);

        featureExcludedComponents = new HashSet<>();
        List<String> featureExcludedComponentNames = plugin.getConfig().getStringList("redstoneOptimization.deactivateRedstone.excludedComponents");
        for (String componentName : featureExcludedComponentNames) {
            try {
                Material material = Material.valueOf(componentName.toUpperCase());
                featureExcludedComponents.add(material);
            } catch (IllegalArgumentException e) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Invalid feature excluded component in deactivateRedstone config: " + componentName).color(TextColor.color(0xFF0000))));
            }
        }

        // Sanity check on thresholds
        if (deactivationTpsThreshold >= activationTpsThreshold) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Warning: DeactivateRedstone deactivation threshold (" +
                                    deactivationTpsThreshold + ") should be lower than activation threshold (" +
                                    activationTpsThreshold + ")")
                            .color(TextColor.color(0xFFFF00))));
        }
    }

    /**
     * Starts monitoring task using Paper's AsyncScheduler
     */
    private void startMonitoring() {
        if (!enabled) return;

        // Runs every 2 seconds, after a 40-second start delay, so redstone stays active at least
        // that long after startup.
        monitoringTask = plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, task -> {
            double currentTps = tpsMonitor.getEffectiveTps();
            long currentTime = System.currentTimeMillis();

            // Hysteresis: deactivate at TPS 15 or lower and reactivate only at 18 or higher;
            // between them the state stays the same.
            if (!redstoneDeactivated && currentTps <= deactivationTpsThreshold) {
                // Deactivate redstone
                redstoneDeactivated = true;
                circuitBreakerTriggerCount = 0;
                logDeactivation("Redstone deactivated due to low TPS: " +
                        String.format("%.1f", currentTps));
            } else if (redstoneDeactivated && currentTps >= activationTpsThreshold) {
                // Check circuit breaker before reactivating
                if (circuitBreakerEnabled &&
                        (currentTime - lastActivationTime) < circuitBreakerDelay &&
                        circuitBreakerTriggerCount < maxCircuitBreakerTriggers) {

                    circuitBreakerTriggerCount++;
                    logDeactivation("Circuit breaker triggered (" +
                            circuitBreakerTriggerCount + "/" + maxCircuitBreakerTriggers + ") " +
                            "- delaying redstone activation");
                    // Returning leaves redstone deactivated until the next run, 2 seconds later.
                    return;
                }

                // Reactivate redstone
                redstoneDeactivated = false;
                // Records reactivation time so a quick drop and recovery is measured from here.
                lastActivationTime = currentTime;
                circuitBreakerTriggerCount = 0;
                logDeactivation("Redstone reactivated due to improved TPS: " +
                        String.format("%.1f", currentTps));
            }
        }, 40, 2, TimeUnit.SECONDS);
    }

    /**
     * Intercepts redstone activity when deactivated
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockRedstone(BlockRedstoneEvent event) {
        // HIGHEST priority lets this override current changes set by lower-priority listeners.
        if (!enabled || !redstoneDeactivated) {
            return;
        }

        // Excluded materials keep their new current even while redstone is deactivated.
        if (featureExcludedComponents.contains(event.getBlock().getType())) {
            return;
        }

        // Set to minimum power (no activation)
        event.setNewCurrent(0);

        // Log redstone deactivation with per-world cooldown
        if (plugin.getConfig().getBoolean("debug", false)) {
            Location loc = event.getBlock().getLocation();
            String worldName = loc.getWorld().getName();
            long currentTime = System.currentTimeMillis();

            // At most one log per world per minute, because every blocked update fires this
            // handler.
            Long lastLog = worldLastDeactivationLog.get(worldName);
            if (lastLog == null || currentTime - lastLog > logCooldownMs) {
                worldLastDeactivationLog.put(worldName, currentTime);
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text(
                                        "Blocked redstone activity in world: " + worldName + " at " +
                                                loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ())
                                .color(TextColor.color(0xFF8800))));
            }
        }
    }

    /**
     * Logs deactivation/reactivation events unless silent mode is enabled
     */
    private void logDeactivation(String message) {
        if (plugin.getConfig().getBoolean("redstoneOptimization.deactivateRedstone.silent", false)) {
            return;
        }

        plugin.getServer().getConsoleSender().sendMessage(
                plugin.getPrefix().append(Component.text(message)
                        .color(redstoneDeactivated ? TextColor.color(0xFF0000) : TextColor.color(0x00FF00))));
    }

    /**
     * Cleans up resources when plugin is disabled
     */
    public void shutdown() {
        HandlerList.unregisterAll(this);
        // Cancel the task only if it's still active
        if (monitoringTask != null && !monitoringTask.isCancelled()) {
            monitoringTask.cancel();
        }

        worldLastDeactivationLog.clear();
    }

    /**
     * Gets whether the feature is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets whether redstone is currently deactivated
     */
    public boolean isRedstoneDeactivated() {
        return redstoneDeactivated;
    }

    /**
     * Gets the current deactivation TPS threshold
     */
    public double getDeactivationTpsThreshold() {
        return deactivationTpsThreshold;
    }

    /**
     * Gets the current activation TPS threshold
     */
    public double getActivationTpsThreshold() {
        return activationTpsThreshold;
    }

    /**
     * Gets whether circuit breaker is enabled
     */
    public boolean isCircuitBreakerEnabled() {
        return circuitBreakerEnabled;
    }

    /**
     * Gets the current circuit breaker trigger count
     */
    public int getCircuitBreakerTriggerCount() {
        return circuitBreakerTriggerCount;
    }

    /**
     * Gets the circuit breaker delay in milliseconds
     */
    public long getCircuitBreakerDelay() {
        return circuitBreakerDelay;
    }

    /**
     * Forces redstone deactivation
     */
    public void forceDeactivate() {
        // Neither the trigger count nor the timestamp is touched; the monitor may reactivate at
        // the next check once TPS is high enough.
        redstoneDeactivated = true;
        logDeactivation("Redstone manually deactivated");
    }

    /**
     * Forces redstone activation and resets the circuit breaker count
     */
    public void forceActivate() {
        redstoneDeactivated = false;
        // Counts as an activation, so the circuit breaker window starts from this manual call.
        lastActivationTime = System.currentTimeMillis();
        circuitBreakerTriggerCount = 0;
        logDeactivation("Redstone manually activated");
    }

    /**
     * Resets circuit breaker state
     */
    public void resetCircuitBreaker() {
        circuitBreakerTriggerCount = 0;
        // Zero makes the next automatic reactivation skip the delay check.
        lastActivationTime = 0;
        logDeactivation("Circuit breaker reset");
    }
}
