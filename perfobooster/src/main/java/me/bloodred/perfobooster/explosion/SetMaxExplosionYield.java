/*
 * Caps the strength values of explosions by reading per-source limits from config once and then
 * lowering event values in three Bukkit listeners. Prime and entity-explode events pick a limit
 * from the source entity's runtime type through getMaxYieldForEntity, skipping configured excluded
 * entity types. Block explosions use only the general maxYield. Handlers never raise a value: each
 * compares the current value with min(current, limit) and writes back only when it shrank. The
 * constructor must load config before deciding whether to register. shutdown() detaches the
 * handlers.
 */
package me.bloodred.perfobooster.explosion;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Location;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Sets maximum explosion yield/block break radius
 */
public class SetMaxExplosionYield implements Listener {
    
    /**
     * Supplies config, server access and the console message prefix used by every log line.
     */
    private final PerfoBooster plugin;
    
    // Configuration values
    private boolean enabled;
    /**
     * General limit, used for a null source on prime, for entity types with no specific branch,
     * for all block explosions and when the limit lookup throws.
     */
    private float maxYield;
    private float maxTntYield;
    private float maxCreeperYield;
    private float maxFireballYield;
    private float maxWitherSkullYield;
    private float maxEnderCrystalYield;
    /**
     * Built only when the feature is enabled and stays null otherwise, which is why every handler
     * tests enabled before reading it.
     */
    private Set<EntityType> featureExcludedExplosions;
    /**
     * Cached once at load; the catch blocks instead reread the debug key from config on each
     * failure.
     */
    private boolean debugMode;
    
    public SetMaxExplosionYield(PerfoBooster plugin) {
    this.plugin = plugin;
    
    try {
        // Validate plugin instance
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        
        // Config has to be loaded first because the enabled flag it sets decides whether the
        // handlers are registered at all.
        loadConfig();
        
        if (enabled) {
            // Register events on this class
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            
            if (debugMode) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Max Explosion Yield enabled with max yield: " + maxYield).color(TextColor.color(0x00FF00))
                ));
            }
        }
        
    } catch (Exception e) {
        plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
            Component.text("Failed to initialize SetMaxExplosionYield: " + e.getMessage()).color(TextColor.color(0xFF0000))
        ));
        e.printStackTrace();
        // Rethrown after logging so the code that builds this listener sees that construction
        // failed.
        throw e;
    }
}
    
    private void loadConfig() {
        try {
            enabled = plugin.getConfig().getBoolean("explosionOptimization.maxExplosionYield.enabled", false);
            
            // When disabled, all other fields keep their Java defaults (0, false, null), so the
            // getters below report zero limits.
            if (!enabled) {
                return;
            }
            
            // Read as doubles and narrowed to float because the Bukkit event getters and setters
            // work in float.
            maxYield = (float) plugin.getConfig().getDouble("explosionOptimization.maxExplosionYield.maxYield", 4.0);
            maxTntYield = (float) plugin.getConfig().getDouble("explosionOptimization.maxExplosionYield.maxTntYield", 4.0);
            maxCreeperYield = (float) plugin.getConfig().getDouble("explosionOptimization.maxExplosionYield.maxCreeperYield", 3.0);
            maxFireballYield = (float) plugin.getConfig().getDouble("explosionOptimization.maxExplosionYield.maxFireballYield", 1.0);
            maxWitherSkullYield = (float) plugin.getConfig().getDouble("explosionOptimization.maxExplosionYield.maxWitherSkullYield", 1.0);
            maxEnderCrystalYield = (float) plugin.getConfig().getDouble("explosionOptimization.maxExplosionYield.maxEnderCrystalYield", 6.0);
            
            debugMode = plugin.getConfig().getBoolean("debug", false);
            
            // Load entity types excluded from the limit, reporting invalid names
            featureExcludedExplosions = new HashSet<>();
            List<String> featureExcludedExplosionNames = plugin.getConfig().getStringList("explosionOptimization.maxExplosionYield.excludedExplosions");
            for (String explosionName : featureExcludedExplosionNames) {
                try {
                    // Names are upper-cased before the enum lookup, so "creeper" matches CREEPER;
                    // a name listed twice collapses in the set, and an unknown name is reported
                    // and skipped without aborting the load.
                    EntityType entityType = EntityType.valueOf(explosionName.toUpperCase());
                    featureExcludedExplosions.add(entityType);
                } catch (IllegalArgumentException e) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                        Component.text("Invalid feature excluded explosion entity in maxExplosionYield config: " + explosionName).color(TextColor.color(0xFF0000))
                    ));
                }
            }
        } catch (Exception e) {
            // Any other load failure ends with enabled set to false, so the constructor does not
            // register the listener.
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error loading SetMaxExplosionYield config: " + e.getMessage()).color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
            // Disable feature if config loading fails
            enabled = false;
        }
    }
    
    /**
     * HIGH priority runs after LOW and NORMAL listeners, so their radius changes are already
     * applied, while HIGHEST and MONITOR listeners still run afterwards; cancelled events are not
     * skipped.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onExplosionPrime(@NotNull ExplosionPrimeEvent event) {
        if (!enabled) return;
        
        try {
            Entity entity = event.getEntity();
            // A null entity is never treated as excluded; it falls through and is capped by the
            // general maxYield.
            if (entity != null && featureExcludedExplosions.contains(entity.getType())) {
                return;
            }
            
            float currentYield = event.getRadius();
            float newYield = getMaxYieldForEntity(entity, currentYield);
            
            // Example: a creeper primes at radius 5.0 with maxCreeperYield 3.0, so newYield is 3.0
            // and the radius is set to 3.0; at radius 2.0 the min stays 2.0 and nothing is written
            // or logged.
            if (currentYield > newYield) {
                event.setRadius(newYield);
                
                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                        Component.text("Reduced explosion yield from " + currentYield + " to " + newYield + " for " + entity.getType().name()).color(TextColor.color(0xFFFF00))
                    ));
                }
            }
        } catch (Exception e) {
            // The error is logged and swallowed, so the explosion goes ahead with whatever radius
            // it had when the failure occurred.
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error in SetMaxExplosionYield onExplosionPrime: " + e.getMessage()).color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityExplode(@NotNull EntityExplodeEvent event) {
        if (!enabled) return;
        
        try {
            Entity entity = event.getEntity();
            // Unlike the prime handler, an explosion with no source entity is left untouched here.
            if (entity == null) return;
            
            if (featureExcludedExplosions.contains(entity.getType())) return;
            
            // The same per-type limits used for the prime radius are compared against this event's
            // yield value.
            float currentYield = event.getYield();
            float newYield = getMaxYieldForEntity(entity, currentYield);
            
            if (currentYield > newYield) {
                event.setYield(newYield);
                
                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                        Component.text("Reduced entity explosion yield from " + currentYield + " to " + newYield + " for " + entity.getType().name()).color(TextColor.color(0xFFFF00))
                    ));
                }
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error in SetMaxExplosionYield onEntityExplode: " + e.getMessage()).color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockExplode(@NotNull BlockExplodeEvent event) {
        if (!enabled) return;
        
        try {
            // Block explosions have no source entity, so exclusions do not apply and only maxYield
            // caps them; with maxYield 4.0, a yield of 5.0 becomes 4.0.
            float currentYield = event.getYield();
            float newYield = Math.min(currentYield, maxYield);
            
            if (currentYield > newYield) {
                event.setYield(newYield);
                
                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                        Component.text("Reduced block explosion yield from " + currentYield + " to " + newYield + " at " + formatLocation(event.getBlock().getLocation())).color(TextColor.color(0xFFFF00))
                    ));
                }
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error in SetMaxExplosionYield onBlockExplode: " + e.getMessage()).color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Chooses the limit by instanceof, so subclasses share their parent's branch and the first
     * matching branch wins; the result is always min(currentYield, limit), never above the input.
     */
    private float getMaxYieldForEntity(Entity entity, float currentYield) {
        try {
            if (entity == null) {
                return Math.min(currentYield, maxYield);
            }
            
            // Apply specific limits for different entity types
            if (entity instanceof TNTPrimed) {
                return Math.min(currentYield, maxTntYield);
            } else if (entity instanceof Creeper) {
                return Math.min(currentYield, maxCreeperYield);
            } else if (entity instanceof WitherSkull) {
                // Before Fireball, since a wither skull is also a Fireball.
                return Math.min(currentYield, maxWitherSkullYield);
            } else if (entity instanceof Fireball) {
                return Math.min(currentYield, maxFireballYield);
            } else if (entity instanceof EnderCrystal) {
                // Ender crystals default to 6.0, the highest default of the per-type limits.
                return Math.min(currentYield, maxEnderCrystalYield);
            } else {
                return Math.min(currentYield, maxYield);
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Error in getMaxYieldForEntity: " + e.getMessage()).color(TextColor.color(0xFFFF00))
            ));
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
            // If choosing a limit throws, the general cap is still applied instead of leaving the
            // value unchanged.
            return Math.min(currentYield, maxYield);
        }
    }
    
    public void shutdown() {
        // Removes every handler registered for this listener; the enabled flag and limits stay as
        // they are.
        HandlerList.unregisterAll(this);
        if (debugMode) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                Component.text("Max Explosion Yield optimization shut down").color(TextColor.color(0x00FF00))
            ));
        }
    }
    
    // Getters
    public boolean isEnabled() {
        // True only if the config switch was on and loading the remaining settings did not fail.
        return enabled;
    }
    
    /**
     * Zero when the feature was disabled at load, since loadConfig returns before reading any
     * limit.
     */
    public float getMaxYield() {
        return maxYield;
    }
    
    public float getMaxTntYield() {
        return maxTntYield;
    }
    
    public float getMaxCreeperYield() {
        return maxCreeperYield;
    }
    
    private String formatLocation(Location location) {
        if (location == null) return "unknown";
        // Prints coordinates to one decimal, for example 12.0,64.0,-3.5; a null location prints
        // "unknown".
        return String.format("%.1f,%.1f,%.1f", location.getX(), location.getY(), location.getZ());
    }
}
