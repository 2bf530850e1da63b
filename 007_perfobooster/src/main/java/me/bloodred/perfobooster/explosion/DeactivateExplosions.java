/*
 * Cancels or softens explosions, based on per-source toggles and on server TPS. The constructor
 * loads settings, registers the three explosion handlers and, if low-TPS mode is on, starts a
 * global repeating task. That task flips a shared volatile flag whenever TPS falls below or rises
 * back to the threshold. Entity explosions are stopped at prime time, or at explode time they keep
 * their blast but lose the blocks they would break and their drops. Block explosions are handled
 * only while the low-TPS flag is set. Counters record how many prime events were seen and how many
 * were cancelled.
 */
package me.bloodred.perfobooster.explosion;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import me.bloodred.perfobooster.PerfoBooster;
import me.bloodred.perfobooster.util.TPSMonitor;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Location;
import org.bukkit.Sound;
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

public class DeactivateExplosions implements Listener {

    private final PerfoBooster plugin;
    /**
     * Also forced to false when reading the config throws, so the handlers then do nothing.
     */
    private boolean enabled;
    /**
     * Compared with a strict less-than, so TPS exactly at the threshold counts as healthy.
     */
    private double tpsThreshold;
    private boolean deactivateOnLowTps;
    private boolean deactivateTnt;
    private boolean deactivateCreepers;
    private boolean deactivateCrystals;
    private boolean deactivateFireballs;
    private boolean deactivateWitherSkulls;
    private boolean deactivateBlockExplosions;
    private boolean allowExplosionDamage;
    private boolean allowExplosionSound;
    private int checkIntervalTicks;
    /**
     * Stays null when the feature is disabled in config; every handler returns on !enabled before
     * reading it.
     */
    private Set<EntityType> featureExcludedExplosions;
    private boolean debugMode;

    /**
     * Written by the global scheduler task and read by event handlers that may run on other
     * threads; volatile makes each flip visible to them.
     */
    private volatile boolean explosionsCurrentlyDeactivated = false;
    private ScheduledTask tpsMonitoringTask;
    /**
     * Atomic so that increments from handlers running at the same time are not lost.
     */
    private final AtomicInteger cancelledExplosions = new AtomicInteger(0);
    private final AtomicInteger totalExplosions = new AtomicInteger(0);

    public DeactivateExplosions(PerfoBooster plugin) {
        this.plugin = plugin;
        try {
            if (plugin == null) {
                throw new IllegalArgumentException("Plugin cannot be null");
            }

            // loadConfig catches its own errors and turns the feature off, so a bad config does
            // not make this constructor fail.
            loadConfig();

            if (enabled) {
                plugin.getServer().getPluginManager().registerEvents(this, plugin);

                // Without monitoring, explosionsCurrentlyDeactivated stays false, so only the
                // per-type toggles apply and block explosions are never touched.
                if (deactivateOnLowTps) {
                    startTpsMonitoring();
                }

                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                            .append(Component.text("Deactivate Explosions enabled with TPS threshold: " + tpsThreshold)
                                    .color(TextColor.color(0x00FF00))));
                }
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Failed to initialize DeactivateExplosions: " + e.getMessage())
                            .color(TextColor.color(0xFF0000))));
            e.printStackTrace();
            // Rethrown after logging so the caller sees that construction failed.
            throw e;
        }
    }

    private void loadConfig() {
        try {
            enabled = plugin.getConfig().getBoolean("explosionOptimization.deactivateExplosions.enabled", true);
            // Returning here leaves every other setting at its field default, including a null
            // exclusion set.
            if (!enabled) return;

            tpsThreshold = plugin.getConfig().getDouble("explosionOptimization.deactivateExplosions.tpsThreshold", 15.0);
            deactivateOnLowTps = plugin.getConfig().getBoolean("explosionOptimization.deactivateExplosions.deactivateOnLowTps", true);
            deactivateTnt = plugin.getConfig().getBoolean("explosionOptimization.deactivateExplosions.deactivateTnt", true);
            deactivateCreepers = plugin.getConfig().getBoolean("explosionOptimization.deactivateExplosions.deactivateCreepers", false);
            deactivateCrystals = plugin.getConfig().getBoolean("explosionOptimization.deactivateExplosions.deactivateCrystals", true);
            deactivateFireballs = plugin.getConfig().getBoolean("explosionOptimization.deactivateExplosions.deactivateFireballs", true);
            deactivateWitherSkulls = plugin.getConfig().getBoolean("explosionOptimization.deactivateExplosions.deactivateWitherSkulls", true);
            deactivateBlockExplosions = plugin.getConfig().getBoolean("explosionOptimization.deactivateExplosions.deactivateBlockExplosions", true);
            allowExplosionDamage = plugin.getConfig().getBoolean("explosionOptimization.deactivateExplosions.allowExplosionDamage", false);
            allowExplosionSound = plugin.getConfig().getBoolean("explosionOptimization.deactivateExplosions.allowExplosionSound", true);
            // Used as both the initial delay and the period of the TPS check; the default of 100
            // ticks means a check about every five seconds at 20 TPS.
            checkIntervalTicks = plugin.getConfig().getInt("explosionOptimization.deactivateExplosions.checkIntervalTicks", 100);
            debugMode = plugin.getConfig().getBoolean("debug", false);

            featureExcludedExplosions = new HashSet<>();
            List<String> featureExcludedExplosionNames = plugin.getConfig()
                    .getStringList("explosionOptimization.deactivateExplosions.excludedExplosions");
            for (String explosionName : featureExcludedExplosionNames) {
                try {
                    // Matching is case-insensitive; names that are not entity types are logged and
                    // ignored.
                    EntityType entityType = EntityType.valueOf(explosionName.toUpperCase());
                    featureExcludedExplosions.add(entityType);
                } catch (IllegalArgumentException e) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                            .append(Component.text("Invalid feature excluded explosion entity in deactivateExplosions config: " + explosionName)
                                    .color(TextColor.color(0xFF0000))));
                }
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Error loading DeactivateExplosions config: " + e.getMessage())
                            .color(TextColor.color(0xFFFF00))));

            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }

            // Set a safe default
            enabled = false;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onExplosionPrime(@NotNull ExplosionPrimeEvent event) {
        if (!enabled) return;

        try {
            // Counted before the exclusion check, so excluded and allowed explosions count toward
            // the total too. Only prime events are counted; entity and block explode events are
            // not.
            totalExplosions.incrementAndGet();

            Entity entity = event.getEntity();

            // Skip excluded entity types
            if (entity != null && featureExcludedExplosions.contains(entity.getType())) {
                return;
            }

            if (shouldDeactivateExplosion(entity)) {
                // Cancelling the prime event stops the explosion from happening at all. The effect
                // handler below can then replay only the sound and a blast of the primed radius
                // that breaks no blocks.
                event.setCancelled(true);
                cancelledExplosions.incrementAndGet();

                // Handle explosion effects safely
                handleExplosionEffects(entity, event.getEntity().getLocation(), event.getRadius());

                // Logged only for cancelled primes; the replacement blast itself is created with
                // the primed radius as its power.
                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                            .append(Component.text("Deactivated explosion for " + entity.getType().name() +
                                    " at " + formatLocation(entity.getLocation()))
                                    .color(TextColor.color(0xFFFF00))));
                }
            }
        } catch (Exception e) {
            // Catch any unexpected errors to prevent the plugin from breaking
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Error in DeactivateExplosions onExplosionPrime: " + e.getMessage())
                            .color(TextColor.color(0xFFFF00))));

            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityExplode(@NotNull EntityExplodeEvent event) {
        if (!enabled) return;

        try {
            Entity entity = event.getEntity();

            // Skip excluded entity types
            if (entity != null && featureExcludedExplosions.contains(entity.getType())) {
                return;
            }

            // At this stage the explosion goes ahead and can still hurt entities, but it breaks no
            // blocks and drops nothing.
            if (shouldDeactivateExplosion(entity)) {
                // Clear the block list instead of cancelling the event
                event.blockList().clear();

                // Set yield to 0 to prevent item drops
                event.setYield(0);

                // The explosion itself still deals its damage, so only the sound is played; a
                // replacement blast from the same entity would fire this event again.
                handleExplosionEffects(null, event.getLocation(), 0f);

                if (debugMode) {
                    // The exploding entity can be null here, so the log falls back to a
                    // placeholder.
                    String entityName = entity != null ? entity.getType().name() : "Unknown";
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                            .append(Component.text("Deactivated entity explosion for " + entityName +
                                    " at " + formatLocation(event.getLocation()))
                                    .color(TextColor.color(0xFFFF00))));
                }
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Error in DeactivateExplosions onEntityExplode: " + e.getMessage())
                            .color(TextColor.color(0xFFFF00))));

            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockExplode(@NotNull BlockExplodeEvent event) {
        // Both the block-explosion toggle and the shared low-TPS state must allow it, so with
        // monitoring off this handler never changes anything.
        if (!enabled || !deactivateBlockExplosions) return;

        try {
            // No per-type toggles apply here; the TPS state alone decides.
            if (shouldDeactivateBlockExplosion()) {
                // Clear the block list
                event.blockList().clear();

                // Set yield to 0 to prevent item drops
                event.setYield(0);

                // A null entity means handleExplosionEffects plays at most the sound.
                handleExplosionEffects(null, event.getBlock().getLocation(), 0f);

                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                            .append(Component.text("Deactivated block explosion at " +
                                    formatLocation(event.getBlock().getLocation()))
                                    .color(TextColor.color(0xFFFF00))));
                }
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Error in DeactivateExplosions onBlockExplode: " + e.getMessage())
                            .color(TextColor.color(0xFFFF00))));

            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    private boolean shouldDeactivateExplosion(Entity entity) {
        try {
            // Check if explosions are currently deactivated due to TPS
            if (deactivateOnLowTps && explosionsCurrentlyDeactivated) {
                return true;
            }

            // Check specific entity types
            if (entity instanceof TNTPrimed && deactivateTnt) {
                return true;
            }

            if (entity instanceof Creeper && deactivateCreepers) {
                return true;
            }

            if (entity instanceof EnderCrystal && deactivateCrystals) {
                return true;
            }

            // A wither skull is also a Fireball, so it is tested first and follows its own
            // toggle whatever the fireball toggle says.
            if (entity instanceof WitherSkull) {
                return deactivateWitherSkulls;
            }

            if (entity instanceof Fireball && deactivateFireballs) {
                return true;
            }

            // Reached by any other entity type and by a null entity while TPS is healthy.
            return false;
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Error in shouldDeactivateExplosion: " + e.getMessage())
                            .color(TextColor.color(0xFFFF00))));

            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }

            return false; // Default to not deactivating on error
        }
    }

    private boolean shouldDeactivateBlockExplosion() {
        try {
            // Only deactivate block explosions if we're in low TPS mode
            return deactivateOnLowTps && explosionsCurrentlyDeactivated;
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Error in shouldDeactivateBlockExplosion: " + e.getMessage())
                            .color(TextColor.color(0xFFFF00))));

            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }

            return false; // Default to not deactivating on error
        }
    }

    private void handleExplosionEffects(Entity entity, Location location, float power) {
        try {
            // Skip if the location or its world is null
            if (location == null || location.getWorld() == null) {
                return;
            }

            // Play explosion sound
            if (allowExplosionSound) {
                // Plays at the location at full volume and normal pitch.
                location.getWorld().playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
            }

            // Apply explosion damage if allowed
            if (allowExplosionDamage && entity != null) {
                // Create an explosion of the blast's power without fire or block damage
                location.getWorld().createExplosion(
                        location,
                        power, // Power of the deactivated blast
                        false, // No fire
                        false, // No breaking blocks
                        entity // Source entity
                );
            }
        } catch (Exception e) {
            // Just log the error, don't throw
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Error in handleExplosionEffects: " + e.getMessage())
                            .color(TextColor.color(0xFFFF00))));

            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    private void startTpsMonitoring() {
        try {
            // Use Folia's global region scheduler to run periodically
            tpsMonitoringTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> {
                try {
                    TPSMonitor tpsMonitor = plugin.getTpsMonitor();
                    // If no monitor is available, the flag keeps its last value until a later
                    // check.
                    if (tpsMonitor != null) {
                        double currentTps = tpsMonitor.getGlobalTps();
                        // With the default threshold of 15.0, a reading of 14.8 deactivates
                        // explosions and a reading of 15.0 turns them back on.
                        boolean shouldDeactivate = currentTps < tpsThreshold;

                        // Only update and log if the state has changed
                        if (shouldDeactivate != explosionsCurrentlyDeactivated) {
                            // The flag is written only on a change, so debug output shows one line
                            // for each switch instead of one per check.
                            explosionsCurrentlyDeactivated = shouldDeactivate;

                            if (debugMode) {
                                String status = shouldDeactivate ? "DEACTIVATED" : "ACTIVATED";
                                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                                        .append(Component.text("Explosions " + status + " due to TPS: " +
                                                String.format("%.2f", currentTps))
                                                .color(shouldDeactivate ? TextColor.color(0xFF0000) : TextColor.color(0x00FF00))));
                            }
                        }
                    }
                } catch (Exception e) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                            .append(Component.text("Error in TPS monitoring: " + e.getMessage())
                                    .color(TextColor.color(0xFFFF00))));

                    if (plugin.getConfig().getBoolean("debug", false)) {
                        e.printStackTrace();
                    }
                }
            }, checkIntervalTicks, checkIntervalTicks);
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Error starting TPS monitoring: " + e.getMessage())
                            .color(TextColor.color(0xFFFF00))));

            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    private String formatLocation(Location location) {
        // Lets log lines that are built with a missing location still print.
        if (location == null) {
            return "unknown";
        }
        // Rounds each coordinate to one decimal, so x = 12.34, y = 64, z = -3.06 prints as
        // "12.3,64.0,-3.1" in the default locale.
        return String.format("%.1f,%.1f,%.1f", location.getX(), location.getY(), location.getZ());
    }

    /**
     * Unregisters the listener, stops the TPS task and reports the counters.
     */
    public void shutdown() {
        // After this call, no handler in this class receives events.
        HandlerList.unregisterAll(this);
        if (tpsMonitoringTask != null) {
            tpsMonitoringTask.cancel();
        }
        if (debugMode) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Deactivate Explosions optimization shut down. Cancelled " +
                            cancelledExplosions.get() + "/" + totalExplosions.get() + " explosions")
                            .color(TextColor.color(0x00FF00))));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True only while the TPS task last saw TPS below the threshold; always false when monitoring
     * never started.
     */
    public boolean areExplosionsDeactivated() {
        return explosionsCurrentlyDeactivated;
    }

    public int getCancelledExplosions() {
        return cancelledExplosions.get();
    }

    public int getTotalExplosions() {
        return totalExplosions.get();
    }

    /**
     * Stays 0.0 when the feature is disabled in config, because loadConfig returns before reading
     * it.
     */
    public double getTpsThreshold() {
        return tpsThreshold;
    }
}
