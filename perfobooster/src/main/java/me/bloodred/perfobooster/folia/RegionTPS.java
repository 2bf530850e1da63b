package me.bloodred.perfobooster.folia;

import java.lang.reflect.Method;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Utility class for interacting with Folia's region TPS API
 * Uses reflection to detect if the method is available and call it safely
 */
public class RegionTPS {
    private static Method getRegionTPSMethod;
    private static boolean foliaRegionTPSAvailable = false;
    private static boolean initialized = false;
    
    /**
     * Initialize the RegionTPS utility
     * This method detects if Folia's region TPS API is available
     * 
     * @param plugin The plugin instance
     */
    public static void initialize(PerfoBooster plugin) {
        // Detection runs once per class load; later calls keep the first result even if a
        // different plugin instance is passed.
        if (initialized) {
            return;
        }
        
        try {
            // Try to get the method using reflection
            getRegionTPSMethod = Bukkit.getServer().getClass().getMethod("getRegionTPS", World.class, int.class, int.class);
            // Set only after getMethod succeeds, so getRegionTPS never sees the flag true with a
            // null method.
            foliaRegionTPSAvailable = true;
            
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Folia region TPS method found and available").color(TextColor.color(0x00FF00))));
        } catch (NoSuchMethodException | SecurityException e) {
            // Method not found, which is expected on standard Paper servers
            foliaRegionTPSAvailable = false;
            
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Folia region TPS method not available, using standard Paper TPS").color(TextColor.color(0xFFFF00))));
        }
        
        // Marked initialized on both paths, so a missing method is not looked up again.
        initialized = true;
    }
    
    /**
     * Check if Folia's region TPS API is available
     * 
     * @return true if the API is available, false otherwise
     */
    public static boolean isAvailable() {
        return foliaRegionTPSAvailable;
    }
    
    /**
     * Get the TPS for the region containing a chunk using Folia's API
     * Returns null if the API is not available
     * 
     * @param world The world containing the region
     * @param chunkX The X coordinate of the chunk
     * @param chunkZ The Z coordinate of the chunk
     * @return The TPS for the specified region, or null if not available
     */
    public static double[] getRegionTPS(World world, int chunkX, int chunkZ) {
        // Before initialize runs the flag is false, so callers get null rather than an exception.
        if (!foliaRegionTPSAvailable || getRegionTPSMethod == null || world == null) {
            return null;
        }
        
        try {
            // Call the method using reflection
            Object result = getRegionTPSMethod.invoke(Bukkit.getServer(), world, chunkX, chunkZ);
            // Any other return type, including null, falls through to the final null, so callers
            // only ever see a double array or null.
            if (result instanceof double[]) {
                return (double[]) result;
            }
        } catch (Exception e) {
            // Something went wrong, return null
            return null;
        }
        
        return null;
    }
    
    /**
     * Get the TPS for a region at the spawn point
     * This is a convenience method that calculates the spawn chunk coordinates
     * 
     * @param world The world containing the spawn point
     * @return The TPS for the spawn region, or null if not available
     */
    public static double[] getSpawnRegionTPS(World world) {
        if (world == null) {
            return null;
        }
        
        try {
            // Calculate spawn chunk coordinates
            Location spawnLoc = world.getSpawnLocation();
            // Shifting right by 4 divides by 16 and rounds toward negative infinity, e.g. block -1
            // gives chunk -1 and block 31 gives chunk 1, which integer division would get wrong
            // for negatives.
            int spawnX = spawnLoc.getBlockX() >> 4; // Convert to chunk coordinates
            int spawnZ = spawnLoc.getBlockZ() >> 4; // Convert to chunk coordinates
            
            return getRegionTPS(world, spawnX, spawnZ);
        } catch (Exception e) {
            return null;
        }
    }
}
