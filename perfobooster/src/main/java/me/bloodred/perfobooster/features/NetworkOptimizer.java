/*
 * Scales every online player's view distance with the server's global TPS. The constructor
 * registers the join handler and reads config into a sorted map from TPS threshold to view
 * distance. If scaling is enabled, it then starts a repeating global task that looks up the
 * distance for the current TPS and applies it to each player whose distance differs. Join events
 * apply the same lookup at once, and shutdown cancels the task and empties the map.
 */
package me.bloodred.perfobooster.features;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.TreeMap;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class NetworkOptimizer implements Listener {
    private final PerfoBooster plugin;
    private ScheduledTask task;

    // View distance scaling
    private boolean viewDistanceScalingEnabled;
    /**
     * Keyed by minimum TPS and kept sorted, so floorEntry can pick the band the current TPS falls
     * into.
     */
    private final TreeMap<Double, Integer> tpsThresholds = new TreeMap<>();
    private int defaultViewDistance;

    public NetworkOptimizer(PerfoBooster plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Config must load before the task starts, because startViewDistanceTask reads
        // viewDistanceScalingEnabled and each run reads the thresholds.
        loadConfig();
        startViewDistanceTask();
    }

    private void loadConfig() {
        // View distance scaling config
        viewDistanceScalingEnabled = plugin.getConfig().getBoolean("playerNetworkOptimization.viewDistanceScaling.enabled", true);
        defaultViewDistance = plugin.getConfig().getInt("playerNetworkOptimization.viewDistanceScaling.defaultViewDistance", 10);

        // Load TPS thresholds for view distance
        tpsThresholds.clear();
        if (plugin.getConfig().isConfigurationSection("playerNetworkOptimization.viewDistanceScaling.tpsThresholds")) {
            for (String key : plugin.getConfig().getConfigurationSection("playerNetworkOptimization.viewDistanceScaling.tpsThresholds").getKeys(false)) {
                try {
                    // Keys are parsed as whole numbers, so a key such as 17 is accepted while 17.5
                    // throws NumberFormatException and is logged and skipped.
                    double tpsThreshold = Integer.parseInt(key);
                    int viewDistance = plugin.getConfig().getInt("playerNetworkOptimization.viewDistanceScaling.tpsThresholds." + key);
                    tpsThresholds.put(tpsThreshold, viewDistance);
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("Invalid TPS threshold in view distance config: " + key);
                }
            }
        }

        // Fallback
        if (tpsThresholds.isEmpty()) {
            // Used when the section is missing or every key was rejected; the 0.0 entry gives
            // every TPS of zero or more a band. Example: TPS 16.4 falls to the 15.0 key and gives
            // 8, 19.9 falls to 18.0 and gives 10, and only 20.0 or more gives 12.
            tpsThresholds.put(20.0, 12);
            tpsThresholds.put(18.0, 10);
            tpsThresholds.put(15.0, 8);
            tpsThresholds.put(12.0, 6);
            tpsThresholds.put(9.0, 4);
            tpsThresholds.put(0.0, 2);
        }
    }

    private void startViewDistanceTask() {
        // When scaling is disabled, task stays null, which shutdown checks before cancelling.
        if (!viewDistanceScalingEnabled) return;

        // Check TPS and adjust view distance every 10 seconds
        task = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin,
                scheduledTask -> adjustViewDistanceBasedOnTPS(),
                20L, 200L); // Every 10 seconds
    }

    private void adjustViewDistanceBasedOnTPS() {
        double currentTPS = plugin.getTpsMonitor().getGlobalTps();
        int newViewDistance = getViewDistanceForTPS(currentTPS);

        // Nothing to do without online players
        if (Bukkit.getOnlinePlayers().isEmpty()) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only players whose distance differs are changed, so while TPS stays in one band
            // later runs change nothing.
            if (player.getViewDistance() != newViewDistance) {
                player.setViewDistance(newViewDistance);
            }
        }

        // Log when the new distance differs noticeably from the server default
        if (Math.abs(Bukkit.getViewDistance() - newViewDistance) > 1) {
            // The comparison is with the server's configured view distance rather than the
            // previous value, so with a server distance of 10 and a new distance of 8 this logs on
            // every run until TPS moves to another band.
            plugin.getLogger().info(String.format("Adjusted view distance to %d based on TPS: %.1f",
                    newViewDistance, currentTPS));
        }
    }

    /**
     * loadConfig always leaves the map non-empty, so defaultViewDistance is returned only after
     * shutdown has cleared it.
     */
    private int getViewDistanceForTPS(double tps) {
        // Find the appropriate view distance based on current TPS
        // Use floor entry to find the highest threshold that is <= current TPS
        Map.Entry<Double, Integer> entry = tpsThresholds.floorEntry(tps);

        if (entry != null) {
            return entry.getValue();
        }

        // If no suitable threshold is found, use the lowest threshold's value
        if (!tpsThresholds.isEmpty()) {
            // Reached when TPS is below every key; for example, TPS 3.0 with a lowest configured
            // key of 5 returns that key's distance.
            return tpsThresholds.firstEntry().getValue();
        }

        // Empty config
        return defaultViewDistance;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (viewDistanceScalingEnabled) {
            double currentTPS = plugin.getTpsMonitor().getGlobalTps();
            int viewDistance = getViewDistanceForTPS(currentTPS);
            // Applied at join so a new player does not wait up to ten seconds for the next
            // scheduled run.
            event.getPlayer().setViewDistance(viewDistance);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
    }

    // Current global TPS
    public double getCurrentTPS() {
        return plugin.getTpsMonitor().getGlobalTps();
    }

    // View distance that applies at the current TPS
    public int getCurrentViewDistance() {
        return getViewDistanceForTPS(getCurrentTPS());
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
        }
        tpsThresholds.clear();
    }
}
