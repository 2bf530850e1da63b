/*
 * Picks one view distance for every online player from the global TPS, using a sorted table of TPS
 * thresholds. loadConfig fills the table from config keys parsed as numbers and falls back to a
 * built-in table. getViewDistanceForTPS takes the entry at or below the current TPS. A repeating
 * global task applies the result to everyone, and joining players get it at once.
 */
package me.bloodred.perfobooster.network;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.TreeMap;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class ViewDistanceScaler implements Listener {

    private final PerfoBooster plugin;
    private ScheduledTask task;
    private boolean viewDistanceScalingEnabled;
    /**
     * Keys are minimum TPS values and values are view distances; floorEntry relies on the sorted
     * key order.
     */
    private final TreeMap<Double, Integer> tpsThresholds = new TreeMap<>();
    private int defaultViewDistance;

    public ViewDistanceScaler(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();
        if (viewDistanceScalingEnabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startViewDistanceTask();
        }
    }

    private void loadConfig() {
        viewDistanceScalingEnabled = plugin.getConfig().getBoolean("playerNetworkOptimization.viewDistanceScaling.enabled", true);
        if (!viewDistanceScalingEnabled) return;

        defaultViewDistance = plugin.getConfig().getInt("playerNetworkOptimization.viewDistanceScaling.defaultViewDistance", 10);
        tpsThresholds.clear();
        if (plugin.getConfig().isConfigurationSection("playerNetworkOptimization.viewDistanceScaling.tpsThresholds")) {
            for (String key : plugin.getConfig().getConfigurationSection("playerNetworkOptimization.viewDistanceScaling.tpsThresholds").getKeys(false)) {
                try {
                    // Keys that aren't numbers are reported and skipped, and the rest of the
                    // section is still read.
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
        // Also used when every configured key was invalid; with this table 16.4 TPS maps to 8, and
        // 20 or more maps to 12.
        if (tpsThresholds.isEmpty()) {
            tpsThresholds.put(20.0, 12);
            tpsThresholds.put(18.0, 10);
            tpsThresholds.put(15.0, 8);
            tpsThresholds.put(12.0, 6);
            tpsThresholds.put(9.0, 4);
            tpsThresholds.put(0.0, 2);
        }
    }

    private void startViewDistanceTask() {
        if (!viewDistanceScalingEnabled) return;

        // Every 200 ticks after a 200-tick delay.
        task = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
                plugin,
                scheduledTask -> adjustViewDistanceBasedOnTPS(),
                200L,
                200L
        );
    }

    private void adjustViewDistanceBasedOnTPS() {
        if (Bukkit.getOnlinePlayers().isEmpty()) return;

        double currentTPS = plugin.getTpsMonitor().getGlobalTps();
        int newViewDistance = getViewDistanceForTPS(currentTPS);

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players already at the target are skipped, so an unchanged distance isn't set again.
            if (player.isOnline() && player.getViewDistance() != newViewDistance) {
                player.setViewDistance(newViewDistance);
            }
        }
    }

    private int getViewDistanceForTPS(double tps) {
        // floorEntry returns the greatest threshold not above tps; for example, 9.5 TPS gives the
        // 9.0 entry and so distance 4.
        Map.Entry<Double, Integer> entry = tpsThresholds.floorEntry(tps);
        if (entry != null) {
            return entry.getValue();
        }

        // TPS below every configured threshold: use the lowest threshold's distance
        if (!tpsThresholds.isEmpty()) {
            return tpsThresholds.firstEntry().getValue();
        }

        // Reached only with an empty table, such as after shutdown has cleared it.
        return defaultViewDistance;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (viewDistanceScalingEnabled) {
            double currentTPS = plugin.getTpsMonitor().getGlobalTps();
            int viewDistance = getViewDistanceForTPS(currentTPS);
            // Applied immediately so a new player doesn't wait up to 200 ticks for the task.
            event.getPlayer().setViewDistance(viewDistance);
        }
    }

    public void shutdown() {
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
        // Later lookups then fall through to defaultViewDistance.
        tpsThresholds.clear();
    }

    public boolean isEnabled() {
        return viewDistanceScalingEnabled;
    }
}
