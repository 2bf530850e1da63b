/*
 * Periodically maps the TPS value from the plugin's monitor to a view distance through a sorted
 * threshold table, then applies it either to every loaded world or to each online player. The
 * constructor loads the config first. Only when scaling is enabled does it register the join
 * listener and start the repeating task, so a disabled instance keeps no task and listens to
 * nothing. The table is filled by loadConfig, read by getViewDistanceForTPS from both the task and
 * the join handler, and emptied by shutdown.
 */
package me.bloodred.perfobooster.network;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.TreeMap;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Scales world or player view distance based on server TPS
 */
public class ViewDistanceScaler implements Listener {

    private final PerfoBooster plugin;
    private ScheduledTask task;

    private boolean viewDistanceScalingEnabled;
    /**
     * Keys are TPS floors and values are view distances; the TreeMap keeps keys ascending so
     * floorEntry can pick the band a TPS value falls into.
     */
    private final TreeMap<Double, Integer> tpsThresholds = new TreeMap<>();
    private int defaultViewDistance;
    /**
     * Left null when scaling is disabled, because loadConfig returns before setting it; nothing
     * reads it then, since no task or listener is set up.
     */
    private AdjustMode adjustMode;
    private boolean debugMode;

    public enum AdjustMode {
        WORLD,
        PLAYER
    }

    public ViewDistanceScaler(PerfoBooster plugin) {
        this.plugin = plugin;

        // Must run before the enabled check below, which reads the flag this call sets.
        loadConfig();

        if (viewDistanceScalingEnabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startViewDistanceTask();
        }
    }

    /**
     * Loads view distance configuration
     */
    private void loadConfig() {
        viewDistanceScalingEnabled = plugin.getConfig().getBoolean("playerNetworkOptimization.viewDistanceScaling.enabled", true);
        if (!viewDistanceScalingEnabled) return;

        defaultViewDistance = plugin.getConfig().getInt("playerNetworkOptimization.viewDistanceScaling.defaultViewDistance", 10);

        String adjustModeStr = plugin.getConfig().getString("playerNetworkOptimization.viewDistanceScaling.adjustMode", "WORLD");
        try {
            adjustMode = AdjustMode.valueOf(adjustModeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Invalid adjustMode in view distance config: " +
                            adjustModeStr + ". Using WORLD mode.").color(TextColor.color(0xFF0000))));
            adjustMode = AdjustMode.WORLD;
        }

        // Clearing first keeps a repeated call from merging old and new bands.
        tpsThresholds.clear();
        if (plugin.getConfig().isConfigurationSection("playerNetworkOptimization.viewDistanceScaling.tpsThresholds")) {
            for (String key : plugin.getConfig().getConfigurationSection("playerNetworkOptimization.viewDistanceScaling.tpsThresholds").getKeys(false)) {
                try {
                    // Each section key is read as a TPS floor, so a key such as "17.5" becomes
                    // 17.5; a key that does not parse is reported and skipped while the remaining
                    // keys still load.
                    double tpsThreshold = Double.parseDouble(key);
                    int viewDistance = plugin.getConfig().getInt("playerNetworkOptimization.viewDistanceScaling.tpsThresholds." + key);
                    tpsThresholds.put(tpsThreshold, viewDistance);
                } catch (NumberFormatException e) {
                    plugin.getServer().getConsoleSender().sendMessage(
                            plugin.getPrefix().append(Component.text("Invalid TPS threshold in view distance config: " + key)
                                    .color(TextColor.color(0xFF0000))));
                }
            }
        }

        // Add default thresholds if none are defined
        if (tpsThresholds.isEmpty()) {
            // Used only when the config gave no usable keys. Traced: TPS 16.5 falls in the 15.0
            // band and gives 8, and TPS 19.9 gives 10. Because a 0.0 floor exists, any
            // non-negative TPS finds a band.
            tpsThresholds.put(20.0, 12);
            tpsThresholds.put(18.0, 10);
            tpsThresholds.put(15.0, 8);
            tpsThresholds.put(12.0, 6);
            tpsThresholds.put(9.0, 4);
            tpsThresholds.put(0.0, 2);
        }

        debugMode = plugin.getConfig().getBoolean("debug", false);
    }

    /**
     * Starts the task for adjusting view distance based on TPS
     */
    private void startViewDistanceTask() {
        if (!viewDistanceScalingEnabled) return;

        // Both numbers are ticks: the first run comes after 200 ticks, then every 200 ticks, which
        // equals the noted 10 seconds only at a full 20 TPS.
        task = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
                plugin,
                scheduledTask -> adjustViewDistanceBasedOnTPS(),
                200L,
                200L // Check every 10 seconds
        );
    }

    /**
     * Adjusts view distance based on current TPS
     */
    private void adjustViewDistanceBasedOnTPS() {
        // With nobody online the whole adjustment is skipped, so worlds keep whatever distance
        // they last had.
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return; // No players online
        }

        double currentTPS = plugin.getTpsMonitor().getEffectiveTps();
        // Computed once per run and captured by the lambdas below, so every world or player
        // handled in this run gets the same value.
        int newViewDistance = getViewDistanceForTPS(currentTPS);

        if (debugMode) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                            Component.text("ViewDistanceScaler: Current TPS: " +
                                    String.format("%.2f", currentTPS) +
                                    ", Target view distance: " + newViewDistance)
                                    .color(TextColor.color(0x00FFFF))));
        }

        if (adjustMode == AdjustMode.WORLD) {
            // World changes run on the global region scheduler; comparing first avoids a redundant
            // set and a debug line for worlds already at the target.
            plugin.getServer().getGlobalRegionScheduler().execute(plugin, () -> {
                for (World world : Bukkit.getWorlds()) {
                    if (world.getViewDistance() != newViewDistance) {
                        world.setViewDistance(newViewDistance);

                        if (debugMode) {
                            plugin.getServer().getConsoleSender().sendMessage(
                                    plugin.getPrefix().append(
                                            Component.text("ViewDistanceScaler: Set world " +
                                                    world.getName() + " view distance to " + newViewDistance)
                                                    .color(TextColor.color(0x00FFFF))));
                        }
                    }
                }
            });
        } else {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Check if player is still online
                if (!player.isOnline()) continue;

                // Each player's change is queued on the scheduler for the region of the location
                // read now, so it runs later; that is why the online check is repeated inside, as
                // the player may leave in between.
                plugin.getServer().getRegionScheduler().execute(plugin, player.getLocation(), () -> {
                    // Check again if player is still online and view distance needs adjustment
                    if (player.isOnline() && player.getViewDistance() != newViewDistance) {
                        player.setViewDistance(newViewDistance);
                    }
                });
            }
        }
    }

    /**
     * Gets the appropriate view distance for the current TPS
     */
    private int getViewDistanceForTPS(double tps) {
        // floorEntry returns the band with the largest floor not above tps; for example, with
        // floors 9.0 and 12.0 a TPS of 11 gives the 9.0 band's value.
        Map.Entry<Double, Integer> entry = tpsThresholds.floorEntry(tps);
        if (entry != null) {
            return entry.getValue();
        }

        // If TPS is lower than any threshold, use the lowest threshold value
        if (!tpsThresholds.isEmpty()) {
            // Reached when tps is below the lowest floor, e.g. floors starting at 5.0 and TPS 3,
            // in which case the lowest band's distance is used.
            return tpsThresholds.firstEntry().getValue();
        }

        // Only reached with an empty table, which loadConfig never leaves behind but shutdown
        // does.
        return defaultViewDistance;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!viewDistanceScalingEnabled) return;

        // If in PLAYER mode, set the player's view distance based on current TPS
        double currentTPS = plugin.getTpsMonitor().getEffectiveTps();
        int viewDistance = getViewDistanceForTPS(currentTPS);

        // In PLAYER mode the joining player gets the current value at once instead of waiting for
        // the next task run, which may be up to 200 ticks away; in WORLD mode nothing is set here.
        if (adjustMode == AdjustMode.PLAYER) {
            event.getPlayer().setViewDistance(viewDistance);
        }
    }

    /**
     * Stops the scaling task and clears the thresholds
     */
    public void shutdown() {
        // Unregistering and cancelling stop both callers of getViewDistanceForTPS before the table
        // is cleared below.
        HandlerList.unregisterAll(this);
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }

        tpsThresholds.clear();
    }

    public boolean isEnabled() {
        return viewDistanceScalingEnabled;
    }
}
