package me.bloodred.perfobooster.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.bloodred.perfobooster.PerfoBooster;
import me.bloodred.perfobooster.folia.RegionTPS;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * TPS/MSPT monitor with Folia region-aware support
 * 
 * <p>This class provides monitoring of server performance metrics,
 * including TPS (Ticks Per Second) and MSPT (Milliseconds Per Tick), with support for both
 * traditional Paper servers and Folia's region-based threading model.
 * 
 * <p>Key features:
 * <ul>
 *   <li>Automatic detection of Folia vs Paper servers</li>
 *   <li>Region-aware TPS monitoring for Folia servers</li>
 *   <li>Fallback values when the server API is unavailable</li>
 *   <li>Thread-safe monitoring operations</li>
 * </ul>
 * 
 * <p>Performance Monitoring:
 * <ul>
 *   <li><strong>Paper servers:</strong> Direct server TPS access</li>
 *   <li><strong>Folia servers:</strong> Spawn region TPS access</li>
 *   <li><strong>Fallback cache:</strong> Used on context errors</li>
 *   <li><strong>Error handling:</strong> Graceful degradation on failures</li>
 * </ul>
 */
public class TPSMonitor {
    
    private final PerfoBooster plugin;
    
    /**
     * Seeded with 20.0 in the constructor and refreshed by updateFallbackCache; getGlobalTps reads
     * only the "global" key.
     */
    private final Map<String, Double> fallbackTps = new ConcurrentHashMap<>();
    private final Map<String, Double> fallbackMspt = new ConcurrentHashMap<>();
    
    public TPSMonitor(PerfoBooster plugin) {
        this.plugin = plugin;
        
        // Initialize fallback values
        fallbackTps.put("global", 20.0);
        // 50 ms is the tick length at 20 TPS, matching the TPS seed of 20.0.
        fallbackMspt.put("global", 50.0);
        
        // Check Folia availability
        RegionTPS.initialize(plugin);
        
        plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
            Component.text("TPSMonitor initialized with " + (RegionTPS.isAvailable() ? "Folia region TPS support" : "standard Paper TPS support"))
                .color(TextColor.color(0x00FF00))
        ));
    }
    
    /**
     * Get global TPS with Folia compatibility
     */
    public double getGlobalTps() {
        try {
            // Try to get TPS safely - may fail in Folia context
            double[] tpsArray = Bukkit.getServer().getTPS();
            if (tpsArray != null && tpsArray.length > 0) {
                double tps = tpsArray[0]; // 1-minute average
                // Rounds to one decimal, for example 19.96 becomes 20.0 and 18.44 becomes 18.4.
                return Math.round(tps * 10.0) / 10.0;
            }
        } catch (Exception e) {
            // Handle Folia context errors gracefully
            String errorMsg = e.getMessage();
            // Matching on message text is how Folia's region-thread error is told apart from other
            // failures; it is logged as a warning rather than an error.
            if (errorMsg != null && errorMsg.contains("Not on any region")) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Global TPS not available in current context (Folia limitation), using fallback")
                        .color(TextColor.color(0xFFFF00))
                ));
            } else {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Failed to get global TPS from server API: " + errorMsg)
                        .color(TextColor.color(0xFF0000))
                ));
            }
        }
        
        // Return fallback value
        return fallbackTps.getOrDefault("global", 20.0);
    }
    
    /**
     * Get effective TPS with Folia compatibility
     * 
     * For Folia servers: returns region TPS from spawn region
     * For Paper servers: returns global TPS
     */
    public double getEffectiveTps() {
        if (RegionTPS.isAvailable()) {
            try {
                // Get TPS from the overworld spawn region as representative sample
                World overworld = Bukkit.getWorlds().get(0);
                if (overworld != null) {
                    double[] regionTps = RegionTPS.getSpawnRegionTPS(overworld);
                    if (regionTps != null && regionTps.length > 0) {
                        double tps = regionTps[0]; // 1-minute average
                        return Math.round(tps * 10.0) / 10.0;
                    }
                }
            } catch (Exception e) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Could not get effective TPS from region: " + e.getMessage())
                        .color(TextColor.color(0xFFFF00))
                ));
            }
        }
        
        // Fall back to global TPS for Paper servers or if region TPS unavailable
        return getGlobalTps();
    }
    
    /**
     * Get effective TPS for a specific world (Folia region-aware)
     * 
     * @param world the world to get TPS for
     * @return effective TPS for the world's spawn region, or global TPS if not Folia
     */
    public double getEffectiveWorldTps(World world) {
        if (world == null) {
            return getEffectiveTps();
        }
        
        if (RegionTPS.isAvailable()) {
            try {
                double[] regionTps = RegionTPS.getSpawnRegionTPS(world);
                if (regionTps != null && regionTps.length > 0) {
                    double tps = regionTps[0]; // 1-minute average
                    return Math.round(tps * 10.0) / 10.0;
                }
            } catch (Exception e) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Could not get effective TPS for world " + world.getName() + ": " + e.getMessage())
                        .color(TextColor.color(0xFFFF00))
                ));
            }
        }
        
        // Fall back to global TPS for Paper servers or if region TPS unavailable
        return getGlobalTps();
    }
    
    /**
     * Get effective TPS for a specific location (Folia region-aware)
     * 
     * @param location the location to get TPS for
     * @return effective TPS for the location's region, or world/global TPS as fallback
     */
    public double getEffectiveLocationTps(Location location) {
        if (location == null || location.getWorld() == null) {
            return getEffectiveTps();
        }
        
        if (RegionTPS.isAvailable()) {
            try {
                // Get region TPS for the specific chunk
                int chunkX = location.getBlockX() >> 4; // Convert block to chunk coordinates
                int chunkZ = location.getBlockZ() >> 4;
                
                double[] regionTps = RegionTPS.getRegionTPS(location.getWorld(), chunkX, chunkZ);
                if (regionTps != null && regionTps.length > 0) {
                    double tps = regionTps[0]; // 1-minute average
                    return Math.round(tps * 10.0) / 10.0;
                }
            } catch (Exception e) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Could not get effective TPS for location in world " + location.getWorld().getName() + ": " + e.getMessage())
                        .color(TextColor.color(0xFFFF00))
                ));
            }
        }
        
        // Fall back to world TPS, then global TPS
        return getEffectiveWorldTps(location.getWorld());
    }
    
    /**
     * Get global MSPT with Folia compatibility
     */
    public double getGlobalMspt() {
        try {
            // Try to get MSPT safely - may fail in Folia context
            double mspt = Bukkit.getServer().getAverageTickTime();
            // Rounds to two decimals, for example 47.356 becomes 47.36.
            return Math.round(mspt * 100.0) / 100.0;
        } catch (Exception e) {
            // Handle Folia context errors gracefully
            String errorMsg = e.getMessage();
            if (errorMsg != null && errorMsg.contains("Not on any region")) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Global MSPT not available in current context (Folia limitation), using fallback")
                        .color(TextColor.color(0xFFFF00))
                ));
            } else {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Failed to get global MSPT from server API: " + errorMsg)
                        .color(TextColor.color(0xFF0000))
                ));
            }
        }
        
        // Return fallback value
        return fallbackMspt.getOrDefault("global", 50.0);
    }
    
    /**
     * Get TPS for a specific world (Folia region-aware)
     */
    public double getWorldTps(World world) {
        if (world == null) {
            return getGlobalTps();
        }
        
        if (RegionTPS.isAvailable()) {
            try {
                // Get TPS from the world's spawn region as representative sample
                double[] regionTps = RegionTPS.getSpawnRegionTPS(world);
                if (regionTps != null && regionTps.length > 0) {
                    double tps = regionTps[0]; // 1-minute average
                    return Math.round(tps * 10.0) / 10.0;
                }
            } catch (Exception e) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Could not get region TPS for world " + world.getName() + ": " + e.getMessage())
                        .color(TextColor.color(0xFFFF00))
                ));
            }
        }
        
        // Fall back to global TPS for Paper servers or if region TPS unavailable
        return getGlobalTps();
    }
    
    /**
     * Get MSPT for a specific world
     */
    public double getWorldMspt(World world) {
        // Per-world MSPT is not tracked, use global
        return getGlobalMspt();
    }
    
    /**
     * Get TPS for a specific region (Folia-specific)
     * 
     * @param world the world
     * @param chunkX the chunk X coordinate
     * @param chunkZ the chunk Z coordinate
     * @return the region TPS, or fallback if not available
     */
    public double getRegionTps(World world, int chunkX, int chunkZ) {
        if (world == null) {
            return getGlobalTps();
        }
        
        if (RegionTPS.isAvailable()) {
            try {
                double[] regionTps = RegionTPS.getRegionTPS(world, chunkX, chunkZ);
                if (regionTps != null && regionTps.length > 0) {
                    double tps = regionTps[0]; // 1-minute average
                    return Math.round(tps * 10.0) / 10.0;
                }
            } catch (Exception e) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Could not get region TPS for chunk [" + chunkX + ", " + chunkZ + "] in world " + world.getName() + ": " + e.getMessage())
                        .color(TextColor.color(0xFFFF00))
                ));
            }
        }
        
        // Fall back to global TPS
        return getGlobalTps();
    }
    
    /**
     * Get all TPS values with Folia compatibility
     */
    public double[] getAllTpsValues() {
        try {
            // May fail when not on a region thread
            double[] tpsArray = Bukkit.getServer().getTPS();
            // Needs at least three values for the 1, 5 and 15 minute slots; a shorter array falls
            // through to the fixed fallback.
            if (tpsArray != null && tpsArray.length >= 3) {
                // Round all values
                for (int i = 0; i < tpsArray.length; i++) {
                    // Rounds the server's array in place before returning it.
                    tpsArray[i] = Math.round(tpsArray[i] * 10.0) / 10.0;
                }
                return tpsArray;
            }
        } catch (Exception e) {
            // Handle Folia context errors gracefully
            String errorMsg = e.getMessage();
            if (errorMsg != null && errorMsg.contains("Not on any region")) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("All TPS values not available in current context (Folia limitation), using fallback")
                        .color(TextColor.color(0xFFFF00))
                ));
            } else {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Failed to get all TPS values from server API: " + errorMsg)
                        .color(TextColor.color(0xFF0000))
                ));
            }
        }
        
        // Return fallback array with perfect TPS
        return new double[]{20.0, 20.0, 20.0};
    }
    
    /**
     * Check if running on Folia
     */
    public boolean isFoliaServer() {
        return RegionTPS.isAvailable();
    }
    
    /**
     * Get formatted TPS component for display
     */
    public Component getFormattedTps(double tps) {
        Component tpsComponent;
        // Thresholds are lower bounds: exactly 19.0 is green and 14.9 is red.
        if (tps >= 19.0) {
            tpsComponent = Component.text(String.format("%.1f", tps)).color(TextColor.color(0x00FF00)); // Green
        } else if (tps >= 17.0) {
            tpsComponent = Component.text(String.format("%.1f", tps)).color(TextColor.color(0xFFFF00)); // Yellow
        } else if (tps >= 15.0) {
            tpsComponent = Component.text(String.format("%.1f", tps)).color(TextColor.color(0xFF6600)); // Orange
        } else {
            tpsComponent = Component.text(String.format("%.1f", tps)).color(TextColor.color(0xFF0000)); // Red
        }
        return tpsComponent;
    }
    
    /**
     * Get formatted MSPT component for display
     */
    public Component getFormattedMspt(double mspt) {
        Component msptComponent;
        // Upper bounds, inclusive: 50.0 is yellow and 50.01 is orange.
        if (mspt <= 45.0) {
            msptComponent = Component.text(String.format("%.2f", mspt)).color(TextColor.color(0x00FF00)); // Green
        } else if (mspt <= 50.0) {
            msptComponent = Component.text(String.format("%.2f", mspt)).color(TextColor.color(0xFFFF00)); // Yellow
        } else if (mspt <= 60.0) {
            msptComponent = Component.text(String.format("%.2f", mspt)).color(TextColor.color(0xFF6600)); // Orange
        } else {
            msptComponent = Component.text(String.format("%.2f", mspt)).color(TextColor.color(0xFF0000)); // Red
        }
        return msptComponent;
    }
    
    /**
     * Update fallback cache with current values
     * Uses safe methods that avoid context errors
     */
    private void updateFallbackCache() {
        try {
            // Update global values using safe getters
            double globalTps = getGlobalTps(); // This has fallback handling
            double globalMspt = getGlobalMspt(); // This has fallback handling
            
            // The values read here may already be the fallback, so a failed read stores the
            // previous cached value again.
            fallbackTps.put("global", globalTps);
            fallbackMspt.put("global", globalMspt);
            
            // Update world values
            for (World world : Bukkit.getWorlds()) {
                try {
                    // World entries use a "world:" prefix so they cannot clash with the "global"
                    // key.
                    String worldKey = "world:" + world.getName();
                    fallbackTps.put(worldKey, getWorldTps(world));
                    fallbackMspt.put(worldKey, getWorldMspt(world));
                } catch (Exception worldException) {
                    // Skip this world if we can't get TPS
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                        Component.text("Could not update cache for world " + world.getName() + ": " + worldException.getMessage())
                            .color(TextColor.color(0xFFFF00))
                    ));
                }
            }
            
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Failed to update fallback cache: " + e.getMessage())
                    .color(TextColor.color(0xFF0000))
            ));
        }
    }
    
    /**
     * Update fallback cache from proper scheduler context
     */
    public void safeUpdateCache() {
        try {
            // Use Folia's global scheduler to ensure we're in a safe context
            plugin.getServer().getGlobalRegionScheduler().execute(plugin, this::updateFallbackCache);
        } catch (Exception e) {
            // If scheduler fails, just attempt direct update with error handling
            updateFallbackCache();
        }
    }
    
    /**
     * Shutdown the TPS monitor
     */
    public void shutdown() {
        // Once cleared, getGlobalTps and getGlobalMspt return their hard-coded defaults until the
        // cache is filled again.
        fallbackTps.clear();
        fallbackMspt.clear();
        plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
            Component.text("TPSMonitor shutdown completed")
                .color(TextColor.color(0x00FF00))
        ));
    }
}
