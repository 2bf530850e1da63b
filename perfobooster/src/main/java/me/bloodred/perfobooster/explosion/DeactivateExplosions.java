/*
 * Stops or defangs explosions on a Paper server, either always for chosen explosion sources or for
 * every source while measured TPS stays below a threshold. Settings are read once from the plugin
 * config in the constructor. The constructor then registers the three event handlers and, if
 * low-TPS mode is on, a repeating global-region task that flips a shared volatile flag.
 * ExplosionPrimeEvent is cancelled outright, with an optional sound and a block-safe damage blast
 * in its place; EntityExplodeEvent and BlockExplodeEvent still fire but lose their block list and
 * drops. Counters kept by the prime handler are reported on shutdown, which unregisters the
 * handlers and cancels the task.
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

/**
 * This class manages the deactivation of explosions to improve server performance.
 * It can cancel explosions based on TPS conditions or specific explosion types.
 */
public class DeactivateExplosions implements Listener {

    private final PerfoBooster plugin;
    /**
     * False when the config turns the feature off or when loading the config throws; every handler
     * returns at once in that case.
     */
    private boolean enabled;
    /**
     * Strict upper bound: a TPS equal to it counts as healthy, so with 15.0 explosions are
     * deactivated at 14.99 but not at 15.0.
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
    /**
     * Serves as both the delay and the period of the monitoring task; the default of 100 ticks is
     * five seconds at a full 20 TPS.
     */
    private int checkIntervalTicks;
    /**
     * Entity types that skip every check in the two entity handlers; this stays null unless
     * loadConfig gets past the enabled check.
     */
    private Set<EntityType> featureExcludedExplosions;
    private boolean debugMode;

    /**
     * Written by the monitoring task and read from event handlers that may run on other threads,
     * so volatile makes each flip visible to them; it stays false until the task's first run.
     */
    private volatile boolean explosionsCurrentlyDeactivated = false;
    /**
     * Null when low-TPS mode is off or scheduling failed; shutdown checks for this before
     * cancelling.
     */
    private ScheduledTask tpsMonitoringTask;
    /**
     * Atomic because prime events may be handled on several region threads at once.
     */
    private final AtomicInteger cancelledExplosions = new AtomicInteger(0);
    /**
     * Counts every prime event that reaches the handler while enabled, excluded types included,
     * whereas the cancelled count grows only when a prime event is cancelled.
     */
    private final AtomicInteger totalExplosions = new AtomicInteger(0);

    /**
     * Constructs a new DeactivateExplosions instance.
     *
     * @param plugin the PerfoBooster plugin instance
     */
    public DeactivateExplosions(PerfoBooster plugin) {
        this.plugin = plugin;

        try {
            if (plugin == null) {
                throw new IllegalArgumentException("Plugin cannot be null");
            }

            // The config must load before the enabled check below, and loading may itself clear
            // enabled when it throws.
            loadConfig();

            if (enabled) {
                // Handlers are registered only when enabled, so a disabled instance receives no
                // events at all.
                plugin.getServer().getPluginManager().registerEvents(this, plugin);

                if (deactivateOnLowTps) {
                    startTpsMonitoring();
                }

                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(
                            plugin.getPrefix().append(
                                    Component.text("Deactivate Explosions enabled with TPS threshold: " + tpsThreshold)
                                            .color(TextColor.color(0x00FF00))
                            )
                    );
                }
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                            Component.text("Failed to initialize DeactivateExplosions: " + e.getMessage())
                                    .color(TextColor.color(0xFF0000))
                    )
            );
            e.printStackTrace();
            // The failure is logged and then rethrown so that the caller sees construction failed.
            throw e;
        }
    }

    /**
     * Loads the explosion deactivation configuration settings from the plugin's configuration.
     */
    private void loadConfig() {
        try {
            enabled = plugin.getConfig().getBoolean("explosionOptimization.deactivateExplosions.enabled", true);

            if (!enabled) {
                // Returning early leaves the other settings at Java defaults and the exclusion set
                // null; the handlers never read them because they check enabled first.
                return;
            }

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
            checkIntervalTicks = plugin.getConfig().getInt("explosionOptimization.deactivateExplosions.checkIntervalTicks", 100);
            debugMode = plugin.getConfig().getBoolean("debug", false);

            // Load feature excluded explosions
            featureExcludedExplosions = new HashSet<>();
            List<String> featureExcludedExplosionNames = plugin.getConfig().getStringList("explosionOptimization.deactivateExplosions.excludedExplosions");
            for (String explosionName : featureExcludedExplosionNames) {
                try {
                    // Names are upper-cased before lookup, so a lower-case config entry matches
                    // the same constant; a name that matches no EntityType is reported and
                    // skipped, and the remaining entries still load.
                    EntityType entityType = EntityType.valueOf(explosionName.toUpperCase());
                    featureExcludedExplosions.add(entityType);
                } catch (IllegalArgumentException e) {
                    plugin.getServer().getConsoleSender().sendMessage(
                            plugin.getPrefix().append(
                                    Component.text("Invalid feature excluded explosion entity in deactivateExplosions config: " + explosionName)
                                            .color(TextColor.color(0xFF0000))
                            )
                    );
                }
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                            Component.text("Error loading DeactivateExplosions config: " + e.getMessage())
                                    .color(TextColor.color(0xFFFF00))
                    )
            );
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
            // Any other failure switches the feature off, so the constructor then skips
            // registration and monitoring.
            enabled = false;
        }
    }

    /**
     * All three handlers run at HIGHEST priority, so their decision comes after handlers
     * registered at lower priorities.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onExplosionPrime(@NotNull ExplosionPrimeEvent event) {
        if (!enabled) return;

        try {
            // Counted before the exclusion check, so excluded explosions still add to the total.
            totalExplosions.incrementAndGet();
            Entity entity = event.getEntity();

            // The null guard keeps a sourceless event away from contains; an excluded type is left
            // fully untouched.
            if (entity != null && featureExcludedExplosions.contains(entity.getType())) {
                return;
            }

            if (shouldDeactivateExplosion(entity)) {
                // Cancelling the prime stops the explosion before it happens, and this is the only
                // path that adds to the cancelled count.
                event.setCancelled(true);
                cancelledExplosions.incrementAndGet();

                // The sound and optional damage explosion are played here because cancelling the
                // prime event means the real explosion never happens; the damage blast keeps the
                // primed radius.
                handleExplosionEffects(entity, event.getEntity().getLocation(), event.getRadius());

                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(
                            plugin.getPrefix().append(
                                    Component.text("Deactivated explosion for " + entity.getType().name() +
                                                    " at " + formatLocation(entity.getLocation()))
                                            .color(TextColor.color(0xFFFF00))
                            )
                    );
                }
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                            Component.text("Error in DeactivateExplosions onExplosionPrime: " + e.getMessage())
                                    .color(TextColor.color(0xFFFF00))
                    )
            );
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

            // Same exclusion rule as the prime handler, applied again because this event can
            // arrive without a prior prime event for the entity.
            if (entity != null && featureExcludedExplosions.contains(entity.getType())) {
                return;
            }

            if (shouldDeactivateExplosion(entity)) {
                // Emptying the block list means no blocks are destroyed, and a zero yield means
                // nothing drops; neither step touches the cancelled counter.
                event.blockList().clear();
                event.setYield(0f);

                // The explosion itself still deals its damage, so only the sound is played; a
                // replacement blast from the same entity would fire this event again.
                handleExplosionEffects(null, event.getLocation(), 0f);

                if (debugMode) {
                    String entityName = entity != null ? entity.getType().name() : "Unknown";
                    plugin.getServer().getConsoleSender().sendMessage(
                            plugin.getPrefix().append(
                                    Component.text("Deactivated entity explosion for " + entityName +
                                                    " at " + formatLocation(event.getLocation()))
                                            .color(TextColor.color(0xFFFF00))
                            )
                    );
                }
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                            Component.text("Error in DeactivateExplosions onEntityExplode: " + e.getMessage())
                                    .color(TextColor.color(0xFFFF00))
                    )
            );
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockExplode(@NotNull BlockExplodeEvent event) {
        // Block explosions have no per-type toggle and no exclusion list; with
        // deactivateBlockExplosions on, they are neutralized only while low-TPS mode has tripped.
        if (!enabled || !deactivateBlockExplosions) return;

        try {
            if (shouldDeactivateBlockExplosion()) {
                event.blockList().clear();
                event.setYield(0f);

                // A null entity and zero power mean only the sound can play here, never a damage
                // blast.
                handleExplosionEffects(null, event.getBlock().getLocation(), 0f);

                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(
                            plugin.getPrefix().append(
                                    Component.text("Deactivated block explosion at " +
                                                    formatLocation(event.getBlock().getLocation()))
                                            .color(TextColor.color(0xFFFF00))
                            )
                    );
                }
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                            Component.text("Error in DeactivateExplosions onBlockExplode: " + e.getMessage())
                                    .color(TextColor.color(0xFFFF00))
                    )
            );
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Determines if an entity explosion should be deactivated based on current configuration and server conditions.
     *
     * @param entity the entity that is exploding
     * @return true if the explosion should be deactivated, false otherwise
     */
    private boolean shouldDeactivateExplosion(Entity entity) {
        try {
            // Low-TPS mode is checked first and overrides every per-type toggle: even with creeper
            // deactivation off in the config, a creeper still returns true while TPS is below the
            // threshold.
            if (deactivateOnLowTps && explosionsCurrentlyDeactivated) {
                return true;
            }

            // A null entity fails every instanceof test below, so it can be deactivated only
            // through the low-TPS branch above.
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

            // Entity types not matched above, or matched with their toggle off, explode normally
            // while TPS is healthy.
            return false;
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                            Component.text("Error in shouldDeactivateExplosion: " + e.getMessage())
                                    .color(TextColor.color(0xFFFF00))
                    )
            );
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
            // On error the explosion is allowed rather than suppressed.
            return false;
        }
    }

    /**
     * Determines if a block explosion should be deactivated based on current server conditions.
     *
     * @return true if the block explosion should be deactivated, false otherwise
     */
    private boolean shouldDeactivateBlockExplosion() {
        try {
            // Matches the first branch of shouldDeactivateExplosion, so entity and block
            // explosions trip together under low TPS.
            return deactivateOnLowTps && explosionsCurrentlyDeactivated;
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                            Component.text("Error in shouldDeactivateBlockExplosion: " + e.getMessage())
                                    .color(TextColor.color(0xFFFF00))
                    )
            );
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Handles the visual and audio effects when an explosion is deactivated.
     *
     * @param entity the entity that would have exploded (can be null)
     * @param location the location where the explosion would have occurred
     * @param power the power of the damage-only explosion
     */
    private void handleExplosionEffects(Entity entity, Location location, float power) {
        try {
            // Without a world, neither the sound nor the blast can be placed, so nothing happens.
            if (location == null || location.getWorld() == null) {
                return;
            }

            if (allowExplosionSound) {
                // Plays at volume 1 and pitch 1, once per neutralized explosion.
                location.getWorld().playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
            }

            // With fire and block breaking off, the replacement explosion deals the blast's damage
            // but breaks no blocks. The entity is passed as its source.
            if (allowExplosionDamage && entity != null) {
                // Only the prime handler passes an entity, so this blast is created only for
                // cancelled prime events, using the primed radius as its power.
                location.getWorld().createExplosion(location, power, false, false, entity);
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                            Component.text("Error in handleExplosionEffects: " + e.getMessage())
                                    .color(TextColor.color(0xFFFF00))
                    )
            );
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the TPS monitoring task that periodically checks the server's TPS and adjusts explosion deactivation accordingly.
     */
    private void startTpsMonitoring() {
        try {
            // Runs on the global region scheduler, first after checkIntervalTicks and then every
            // checkIntervalTicks; with the default of 100, the flag can lag a TPS change by up to
            // 100 ticks.
            tpsMonitoringTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> {
                try {
                    TPSMonitor tpsMonitor = plugin.getTpsMonitor();
                    // If the monitor isn't available yet, this run does nothing and the flag keeps
                    // its previous value.
                    if (tpsMonitor != null) {
                        double currentTps = tpsMonitor.getEffectiveTps();
                        // Example: with a threshold of 15.0, an effective TPS of 14.2 gives true;
                        // a later reading of exactly 15.0 gives false, because the comparison is
                        // strict.
                        boolean shouldDeactivate = currentTps < tpsThreshold;

                        // The flag is written and logged only when it changes, so a steady TPS
                        // produces no repeated messages.
                        if (shouldDeactivate != explosionsCurrentlyDeactivated) {
                            explosionsCurrentlyDeactivated = shouldDeactivate;

                            if (debugMode) {
                                String status = shouldDeactivate ? "DEACTIVATED" : "ACTIVATED";
                                plugin.getServer().getConsoleSender().sendMessage(
                                        plugin.getPrefix().append(
                                                Component.text("Explosions " + status +
                                                                " due to TPS: " + String.format("%.2f", currentTps))
                                                        .color(shouldDeactivate ?
                                                                TextColor.color(0xFF0000) :
                                                                TextColor.color(0x00FF00))
                                        )
                                );
                            }
                        }
                    }
                } catch (Exception ex) {
                    plugin.getServer().getConsoleSender().sendMessage(
                            plugin.getPrefix().append(
                                    Component.text("Error in TPS monitoring: " + ex.getMessage())
                                            .color(TextColor.color(0xFFFF00))
                            )
                    );
                    if (plugin.getConfig().getBoolean("debug", false)) {
                        ex.printStackTrace();
                    }
                }
            }, checkIntervalTicks, checkIntervalTicks);
        } catch (Exception e) {
            // If scheduling fails, the per-type toggles still work, but the low-TPS flag never
            // turns on.
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                            Component.text("Error starting TPS monitoring: " + e.getMessage())
                                    .color(TextColor.color(0xFFFF00))
                    )
            );
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats a location object as a string for logging purposes.
     *
     * @param location the location to format
     * @return formatted location string
     */
    private String formatLocation(Location location) {
        if (location == null) {
            return "unknown";
        }
        // One decimal per axis and no world name; for example, x 12.34, y 64, z -3.71 becomes
        // 12.3,64.0,-3.7.
        return String.format("%.1f,%.1f,%.1f", location.getX(), location.getY(), location.getZ());
    }

    /**
     * Shuts down the DeactivateExplosions feature: its handlers and TPS task stop, and its
     * statistics are logged in debug mode.
     */
    public void shutdown() {
        // Unregistering removes all three handlers of this instance at once, so no further events
        // reach it.
        HandlerList.unregisterAll(this);
        if (tpsMonitoringTask != null) {
            tpsMonitoringTask.cancel();
        }
        // Statistics are logged only in debug mode.
        if (debugMode) {
            // Reports cancelled prime events out of all prime events seen, for example "Cancelled
            // 3/10"; neutralized entity and block explosions appear in neither number.
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                            Component.text("Deactivate Explosions optimization shut down. " +
                                            "Cancelled " + cancelledExplosions.get() + "/" + totalExplosions.get() + " explosions")
                                    .color(TextColor.color(0x00FF00))
                    )
            );
        }
    }

    /**
     * Checks if the DeactivateExplosions feature is enabled in the configuration.
     *
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        // False both when the config turns the feature off and when loading the config threw.
        return enabled;
    }

    /**
     * Checks if explosions are currently deactivated based on TPS monitoring.
     *
     * @return true if explosions are deactivated, false otherwise
     */
    public boolean areExplosionsDeactivated() {
        // Reflects the last monitoring run; it is always false when low-TPS mode is off, since
        // only the monitoring task writes the flag.
        return explosionsCurrentlyDeactivated;
    }

    /**
     * Gets the number of explosions that have been cancelled by this feature.
     *
     * @return the count of cancelled explosions
     */
    public int getCancelledExplosions() {
        // Only cancelled prime events are counted here.
        return cancelledExplosions.get();
    }

    /**
     * Gets the total number of explosion events processed.
     *
     * @return the total explosion count
     */
    public int getTotalExplosions() {
        // Excluded entity types are included in this total.
        return totalExplosions.get();
    }

    /**
     * Gets the TPS threshold used for explosion deactivation.
     *
     * @return the TPS threshold
     */
    public double getTpsThreshold() {
        // Zero when the feature is disabled in the config, because loadConfig returns before
        // reading the threshold.
        return tpsThreshold;
    }
}
