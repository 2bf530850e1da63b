package me.bloodred.perfobooster.explosion;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Anti-Chain Explosions System
 *
 * This optimization limits explosion chain reactions:
 *
 * BACKGROUND: In Minecraft, explosions can trigger other explosions (like TNT chains),
 * leading to heavy server load when players use large amounts of explosives.
 *
 * Chain Detection:
 * 1. Chain Prevention: Cancels explosions primed within range of a recent explosion
 * 2. Explosion Cooldown: Prevents rapid explosion spam at the same location
 * 3. Block Ignition Control: Removes TNT from explosion block lists so it is not ignited
 * 4. Range Detection: Uses the configured chain radius to group nearby explosions
 */
public class AntiChainExplosions implements Listener {
    private final PerfoBooster plugin;
    private boolean enabled;

    // Configuration options
    private boolean preventTntChains; // Prevent explosions from priming TNT nearby
    private boolean preventCreeperChains; // Prevent creeper explosions from chaining
    private boolean preventCrystalChains; // Prevent crystal explosions from chaining
    private boolean preventBlockIgnition; // Prevent explosions from igniting TNT
    private double chainRadius; // Radius to check for chain explosions
    private int maxChainLength;
    private long chainCooldownMs; // Cooldown in milliseconds to prevent spam
    private Set<EntityType> featureExcludedExplosions;
    private boolean debugMode;

    // Track recent explosions to detect chains
    private final Set<String> recentExplosions = ConcurrentHashMap.newKeySet();
    private final Set<Location> protectedLocations = ConcurrentHashMap.newKeySet();

    public AntiChainExplosions(PerfoBooster plugin) {
        this.plugin = plugin;
        try {
            if (plugin == null) {
                throw new IllegalArgumentException("Plugin cannot be null");
            }
            
            // Config is read before registration, so a disabled or failed config leaves the
            // listener unregistered and the status task unstarted.
            loadConfig();
            
            if (enabled) {
                plugin.getServer().getPluginManager().registerEvents(this, plugin);
                startTrackingStatusTask();
                
                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                        Component.text("Anti-Chain Explosions enabled with radius: " + chainRadius)
                            .color(TextColor.color(0x00FF00))
                    ));
                }
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Failed to initialize AntiChainExplosions: " + e.getMessage())
                    .color(TextColor.color(0xFF0000))
            ));
            e.printStackTrace();
            // Rethrowing lets the caller see the failure instead of keeping a half-built instance.
            throw e; // Re-throw to prevent partial initialization
        }
    }

    private void loadConfig() {
        try {
            enabled = plugin.getConfig().getBoolean("explosionOptimization.antiChainExplosions.enabled", true);

            // When disabled, the remaining fields keep their Java defaults because none of them
            // are read.
            if (!enabled) {
                return;
            }

            preventTntChains = plugin.getConfig().getBoolean("explosionOptimization.antiChainExplosions.preventTntChains", true);
            preventCreeperChains = plugin.getConfig().getBoolean("explosionOptimization.antiChainExplosions.preventCreeperChains", false);
            preventCrystalChains = plugin.getConfig().getBoolean("explosionOptimization.antiChainExplosions.preventCrystalChains", true);
            preventBlockIgnition = plugin.getConfig().getBoolean("explosionOptimization.antiChainExplosions.preventBlockIgnition", true);
            chainRadius = plugin.getConfig().getDouble("explosionOptimization.antiChainExplosions.chainRadius", 8.0);
            maxChainLength = plugin.getConfig().getInt("explosionOptimization.antiChainExplosions.maxChainLength", 3);
            chainCooldownMs = plugin.getConfig().getLong("explosionOptimization.antiChainExplosions.chainCooldownMs", 1000);
            debugMode = plugin.getConfig().getBoolean("debug", false);
        
            // Load feature excluded explosions list
            featureExcludedExplosions = new HashSet<>();
            List<String> featureExcludedExplosionNames = plugin.getConfig().getStringList("explosionOptimization.antiChainExplosions.excludedExplosions");
            for (String explosionName : featureExcludedExplosionNames) {
                try {
                    // Names are upper-cased first, so entries in the list match EntityType
                    // constants regardless of case.
                    EntityType entityType = EntityType.valueOf(explosionName.toUpperCase());
                    featureExcludedExplosions.add(entityType);
                } catch (IllegalArgumentException e) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Invalid feature excluded explosion entity in antiChainExplosions config: " + explosionName)
                        .color(TextColor.color(0xFF0000))
                    ));
                }
            } 
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error loading AntiChainExplosions config: " + e.getMessage())
                    .color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
            // Any other config error turns the whole feature off, so the constructor then
            // registers nothing.
            enabled = false; // Disable on config error
        }
    }

    /**
     * Cancels explosions that are primed near a recent explosion
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onExplosionPrime(@NotNull ExplosionPrimeEvent event) {
        if (!enabled) return;
        
        try {
            Entity entity = event.getEntity();
            Location location = entity.getLocation();
        
            // Excluded entity types are neither cancelled nor tracked, so they never start a
            // protected area of their own.
            if (entity != null && featureExcludedExplosions.contains(entity.getType())) {
                return;
            }      
            
            // Check if this explosion should be prevented based on type and configuration
            if (shouldPreventChain(entity, location)) {
                event.setCancelled(true);
                
                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                        Component.text("Prevented chain explosion for " + entity.getType().name() + 
                            " at " + formatLocation(location))
                            .color(TextColor.color(0xFFFF00))
                    ));
                }
                return;
            }
            
            // Track this explosion location to detect potential chains
            trackExplosion(location);
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error in AntiChainExplosions onExplosionPrime: " + e.getMessage())
                    .color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Track explosion events to build chain detection data
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityExplode(@NotNull EntityExplodeEvent event) {
        if (!enabled) return;
        
        try {
            Entity entity = event.getEntity();
            Location location = event.getLocation();
            
            if (entity != null && featureExcludedExplosions.contains(entity.getType())) {
                return;
            }
 
            // Modify block list to prevent this explosion from igniting TNT
            if (preventBlockIgnition && entity != null) {
                List<Block> blocks = event.blockList();
                Iterator<Block> iterator = blocks.iterator();
                int removedTnt = 0;
                
                while (iterator.hasNext()) {
                    Block block = iterator.next();
                    if (block.getType() == Material.TNT) {
                        iterator.remove();
                        removedTnt++;
                    }
                }
                
                if (debugMode && removedTnt > 0) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                        Component.text("Prevented " + removedTnt + " TNT blocks from being ignited by " + 
                            entity.getType().name())
                            .color(TextColor.color(0xFFFF00))
                    ));
                }
            }
            
            // Add explosion location to protected areas to prevent chain reactions
            addProtectedArea(location);
            
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error in AntiChainExplosions onEntityExplode: " + e.getMessage())
                    .color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Block explosion handling with chain prevention
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockExplode(@NotNull BlockExplodeEvent event) {
        if (!enabled) return;
        
        try {
            Location location = event.getBlock().getLocation();
            
            // Prevent block explosion if too close to protected areas
            if (shouldPreventBlockExplosion(location)) {
                event.setCancelled(true);
                
                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                        Component.text("Prevented chain block explosion at " + formatLocation(location))
                            .color(TextColor.color(0xFFFF00))
                    ));
                }
                return;
            }
            
            // Handle block ignition prevention
            if (preventBlockIgnition) {
                List<Block> blocks = event.blockList();
                Iterator<Block> iterator = blocks.iterator();
                int removedTnt = 0;
                
                while (iterator.hasNext()) {
                    Block block = iterator.next();
                    if (block.getType() == Material.TNT) {
                        iterator.remove();
                        removedTnt++;
                    }
                }
                
                if (debugMode && removedTnt > 0) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                        Component.text("Prevented " + removedTnt + " TNT blocks from being ignited by block explosion")
                            .color(TextColor.color(0xFFFF00))
                    ));
                }
            }
            
            // Track this explosion
            addProtectedArea(location);
            trackExplosion(location);
            
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error in AntiChainExplosions onBlockExplode: " + e.getMessage())
                    .color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Determine if an explosion should be prevented based on chain detection logic
     */
    private boolean shouldPreventChain(Entity entity, Location location) {
        try {
            // Skip if entity type is not enabled for chain prevention
            if (entity instanceof TNTPrimed && !preventTntChains) {
                return false;
            }
            if (entity instanceof Creeper && !preventCreeperChains) {
                return false;
            }
            if (entity instanceof EnderCrystal && !preventCrystalChains) {
                return false;
            }
            
            // Check if location is too close to existing protected areas
            for (Location protectedLoc : protectedLocations) {
                // The world check comes first because Location.distance throws when the two
                // locations are in different worlds.
                if (protectedLoc.getWorld().equals(location.getWorld()) && 
                    protectedLoc.distance(location) <= chainRadius) {
                    return true; // This would be a chain explosion
                }
            }
            
            // Check if we've seen recent explosions in this area (chain reaction detection)
            String locationKey = getLocationKey(location);
            // Used when no protected point is in range; a location in the same snapped cell as a
            // recent explosion is also treated as a chain.
            return recentExplosions.contains(locationKey);
            
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error in shouldPreventChain: " + e.getMessage())
                    .color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
            // An error here lets the explosion go ahead rather than cancelling it.
            return false; // Default to allowing explosion on error
        }
    }

    /**
     * Track an explosion location and set cleanup timer
     */
    private void trackExplosion(Location location) {
        try {
            String locationKey = getLocationKey(location);
            recentExplosions.add(locationKey);
            
            // Remove from tracking after cooldown period
            plugin.getServer().getAsyncScheduler().runDelayed(plugin, (task) -> {
                recentExplosions.remove(locationKey);
            }, chainCooldownMs, TimeUnit.MILLISECONDS);
            
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error in trackExplosion: " + e.getMessage())
                    .color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Add a protected area where chain explosions should be prevented
     */
    private void addProtectedArea(Location location) {
        try {
            // A clone is stored so later changes to the caller's Location cannot move the stored
            // point; removal still matches because Location equality compares world, coordinates
            // and rotation.
            protectedLocations.add(location.clone());
            
            // Remove from protection after cooldown period
            plugin.getServer().getAsyncScheduler().runDelayed(plugin, (task) -> {
                // Each protected point lasts chainCooldownMs after it was added, so a value of
                // 1000 keeps a point active for about one second.
                protectedLocations.remove(location);
            }, chainCooldownMs, TimeUnit.MILLISECONDS);
            
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error in addProtectedArea: " + e.getMessage())
                    .color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Generate a location key for tracking purposes
     */
    private String getLocationKey(Location location) {
        if (location == null || location.getWorld() == null) {
            // Locations without a world share one key, so all of them group together.
            return "unknown";
        }
        
        // Round to chain radius precision for grouping nearby explosions
        int x = (int) Math.round(location.getX() / chainRadius) * (int) chainRadius;
        int y = (int) Math.round(location.getY() / chainRadius) * (int) chainRadius;
        int z = (int) Math.round(location.getZ() / chainRadius) * (int) chainRadius;
        
        // The world name is part of the key, so the same snapped coordinates in two worlds stay
        // separate.
        return location.getWorld().getName() + ":" + x + ":" + y + ":" + z;
    }

    /**
     * Start the periodic tracking status task
     */
    private void startTrackingStatusTask() {
        try {
            // Every 30 seconds, after an initial 30 second delay, this only logs the set sizes in
            // debug mode; expiry of entries is handled by the per-entry delayed tasks.
            plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, (task) -> {
                // Nothing is logged while both sets are empty, which keeps an idle server's
                // console quiet.
                if (debugMode && (!recentExplosions.isEmpty() || !protectedLocations.isEmpty())) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Anti-chain tracking: " + recentExplosions.size() + " recent explosions, " +
                        protectedLocations.size() + " protected areas")
                        .color(TextColor.color(0x00FFFF))
                    ));
                }
            }, 30, 30, TimeUnit.SECONDS);
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error starting cleanup task: " + e.getMessage())
                    .color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Helper method to format locations for logging
     */
    private String formatLocation(Location location) {
        if (location == null) {
            return "unknown";
        }
        // One decimal place per axis is enough for log output.
        return String.format("%.1f,%.1f,%.1f", location.getX(), location.getY(), location.getZ());
    }

    /**
     * Determine if a block explosion should be prevented based on chain detection logic
     */
    private boolean shouldPreventBlockExplosion(Location location) {
        try {
            // Check if location is too close to existing protected areas
            for (Location protectedLoc : protectedLocations) {
                if (protectedLoc.getWorld().equals(location.getWorld()) && 
                    protectedLoc.distance(location) <= chainRadius) {
                    return true; // This would be a chain explosion
                }
            }
            
            // Check if we've seen recent explosions in this area (chain reaction detection)
            String locationKey = getLocationKey(location);
            return recentExplosions.contains(locationKey);
            
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error in shouldPreventBlockExplosion: " + e.getMessage())
                    .color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
            // An error here lets the block explosion go ahead rather than cancelling it.
            return false; // Default to allowing explosion on error
        }
    }

    /**
     * Shutdown the optimization and clear tracking data
     */
    public void shutdown() {
        HandlerList.unregisterAll(this);
        // Clearing the sets does not cancel delayed removal tasks already scheduled; those later
        // remove entries that are already gone.
        recentExplosions.clear();
        protectedLocations.clear();
        
        if (debugMode) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Anti-Chain Explosions optimization shut down")
                    .color(TextColor.color(0x00FF00))
            ));
        }
    }

    /**
     * Get the current status of the optimization
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get the number of tracked recent explosions
     */
    public int getTrackedExplosions() {
        return recentExplosions.size();
    }

    /**
     * Get the number of protected areas
     */
    public int getProtectedAreas() {
        return protectedLocations.size();
    }
}
