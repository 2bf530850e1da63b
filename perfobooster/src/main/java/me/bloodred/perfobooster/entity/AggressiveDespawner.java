/*
 * Periodically removes entities of configured types from every world that has players, as long as
 * no player is within range. The constructor reads the config first. Only if the feature is
 * enabled does it register the listener and start one repeating task on the global region
 * scheduler. Each run takes a copy of each world's entity list and hands every entity to the
 * region scheduler for that entity's location. There, processEntityForDespawn applies the filters
 * and removes whatever passes them. The settings are written only during construction, and
 * shutdown cancels the task with no public way to restart it.
 */
package me.bloodred.perfobooster.entity;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Periodically removes vulnerable, unnamed entities of configured types that would despawn by
 * themselves and have no player within despawnRange; runs only when enabled at construction.
 */
public class AggressiveDespawner implements Listener {

    private final PerfoBooster plugin;
    private boolean enabled;
    private DespawnMode despawnMode;
    /**
     * Read according to despawnMode: REMOVE processes only the listed types, while KEEP processes
     * every type not listed.
     */
    private final Set<EntityType> targetEntityTypes = new HashSet<>();
    private boolean ignoreNametag;
    @SuppressWarnings("FieldCanBeLocal")
    private double despawnRange;
    /**
     * Seconds between scans; multiplied by 20 when scheduling, so the default of 10 repeats every
     * 200 ticks.
     */
    private int checkInterval;
    private boolean debugMode;
    /**
     * Holds the global repeating task so that shutdown can cancel it.
     */
    private final List<ScheduledTask> scheduledTasks = new ArrayList<>();

    public enum DespawnMode {
        REMOVE,
        KEEP
    }

    /**
     * loadConfig must run first because it sets enabled; when disabled, nothing is registered or
     * scheduled and despawnMode stays null.
     */
    public AggressiveDespawner(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();
        if (enabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startCleanupTask();
        }
    }

    private void loadConfig() {
        enabled = plugin.getConfig().getBoolean("entityManagement.aggressiveDespawning.enabled", true);
        // Returning early leaves every other setting at its Java default, which goes unread
        // because no task is started.
        if (!enabled) return;

        targetEntityTypes.clear();
        List<String> entityTypeNames = plugin.getConfig().getStringList("entityManagement.aggressiveDespawning.entityTypes");
        for (String name : entityTypeNames) {
            try {
                // Names are upper-cased, so "zombie" matches ZOMBIE; an unknown name is reported
                // in red and skipped without stopping the rest of the list.
                EntityType type = EntityType.valueOf(name.toUpperCase());
                targetEntityTypes.add(type);
            } catch (IllegalArgumentException e) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                        .append(Component.text("Invalid entity type in config for aggressiveDespawning: " + name)
                        .color(TextColor.color(0xFF0000))));
            }
        }

        String modeString = plugin.getConfig().getString("entityManagement.aggressiveDespawning.despawnMode", "REMOVE");
        try {
            // valueOf throws IllegalArgumentException for an unknown name, which the catch below
            // turns into REMOVE with a yellow warning.
            despawnMode = DespawnMode.valueOf(modeString.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Invalid despawn mode in config: " + modeString + ". Using REMOVE as default.")
                    .color(TextColor.color(0xFFFF00))));
            despawnMode = DespawnMode.REMOVE;
        }

        ignoreNametag = plugin.getConfig().getBoolean("entityManagement.aggressiveDespawning.ignoreNamedEntities", true);
        despawnRange = plugin.getConfig().getInt("entityManagement.aggressiveDespawning.despawnRange", 64);
        checkInterval = plugin.getConfig().getInt("entityManagement.aggressiveDespawning.checkInterval", 10);
        debugMode = plugin.getConfig().getBoolean("debug", false);
    }

    private void startCleanupTask() {
        if (!enabled) return;

        // Use GlobalRegionScheduler to drive the periodic scan
        ScheduledTask globalTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, schedulerTask -> {
            // This handles entities in any world where players are present
            for (World world : Bukkit.getWorlds()) {
                // Each world is guarded on its own, so a failure in one world does not stop the
                // scan of the others.
                try {
                    // Entities are dispatched to the RegionScheduler for the actual cleanup
                    cleanupEntitiesInRegion(world);
                } catch (Exception e) {
                    if (debugMode) {
                        plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                                .append(Component.text("AggressiveDespawner: Error cleaning up world " + world.getName() + ": " + e.getMessage())
                                        .color(TextColor.color(0xFFFF00))));
                    }
                }
            }
        }, 100L, checkInterval * 20L); // Start after 5 seconds, run every checkInterval seconds

        scheduledTasks.add(globalTask);
    }

    private void cleanupEntitiesInRegion(World world) {
        // Worlds without players are skipped entirely, so entities there are never examined.
        if (!enabled || world.getPlayers().isEmpty()) return;

        // Snapshot the world's entities; access may fail off the owning thread
        List<Entity> worldEntities;
        try {
            worldEntities = new ArrayList<>(world.getEntities());
        } catch (Exception e) {
            if (debugMode) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                        .append(Component.text("AggressiveDespawner: Could not get entities for world " + world.getName() + ": " + e.getMessage())
                                .color(TextColor.color(0xFFFF00))));
            }
            // A failed copy skips this world until the next scheduled run.
            return;
        }

        List<Entity> entitiesToRemove = new ArrayList<>();

        for (Entity entity : worldEntities) {
            try {
                // Dropped items are never considered, whatever the mode or type list.
                if (entity.getType() == EntityType.ITEM) continue;
                // This check only avoids scheduling work for entities that are already gone; it is
                // repeated on the region thread because the entity can die before that task runs.
                if (!entity.isValid() || entity.isDead()) continue;

                // Process entity on the region thread that owns its location
                plugin.getServer().getRegionScheduler().execute(plugin, entity.getLocation(), () -> {
                    processEntityForDespawn(entity, world, entitiesToRemove);
                });

            } catch (Exception e) {
                // Skip entities that can't be accessed safely
                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                            .append(Component.text("AggressiveDespawner: Skipped entity due to thread access issue: " + e.getMessage())
                                    .color(TextColor.color(0xFFFF00))));
                }
            }
        }
    }

    /**
     * Filters run in order (validity, far-away removal and invulnerability, mode and type, name,
     * player distance), and the entity is removed only if it passes every one. For example, in
     * REMOVE mode with ZOMBIE listed, an unnamed zombie 70 blocks from the only player has a
     * squared distance of 4900 > 4096 and is removed; at 60 blocks (3600) it stays.
     */
    private void processEntityForDespawn(Entity entity, World world, List<Entity> entitiesToRemove) {
        try {
            if (!entity.isValid() || entity.isDead()) return;
            // Entities that never despawn by themselves (living entities kept when no player is
            // near) and invulnerable ones are always kept, regardless of mode or type list.
            if ((entity instanceof LivingEntity living && !living.getRemoveWhenFarAway()) || entity.isInvulnerable()) return;

            boolean shouldProcess = false;
            // With an empty type list, REMOVE matches nothing while KEEP matches every entity that
            // reached this point.
            switch (despawnMode) {
                case REMOVE: shouldProcess = targetEntityTypes.contains(entity.getType()); break;
                case KEEP: shouldProcess = !targetEntityTypes.contains(entity.getType()); break;
            }
            if (!shouldProcess) return;

            // Only a non-empty custom name protects the entity, and only while ignoreNamedEntities
            // is true.
            if (ignoreNametag && entity.getCustomName() != null && !entity.getCustomName().isEmpty()) {
                shouldProcess = false;
            }

            if (shouldProcess) {
                boolean playerNearby = false;
                for (Player player : world.getPlayers()) {
                    // Offline players and players whose location is in another world do not count
                    // as nearby.
                    if (!player.isOnline()) continue;
                    Location playerLoc = player.getLocation();
                    if (playerLoc.getWorld() == null || !playerLoc.getWorld().equals(world)) continue;
                    // Comparing squared distances avoids a square root; the bound is inclusive, so
                    // a player exactly despawnRange away still protects the entity.
                    if (entity.getLocation().distanceSquared(playerLoc) <= (despawnRange * despawnRange)) {
                        playerNearby = true;
                        break;
                    }
                }
                if (playerNearby) {
                    shouldProcess = false;
                }
            }

            if (shouldProcess) {
                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                            .append(Component.text("AggressiveDespawner: Removing " + entity.getType().name() + " at " + entity.getLocation())
                                    .color(TextColor.color(0x00FFFF))));
                }
                entity.remove();
            }

        } catch (Exception e) {
            // Any exception ends the work for this one entity only and is reported only in debug
            // mode.
            if (debugMode) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                        .append(Component.text("AggressiveDespawner: Error processing entity: " + e.getMessage())
                                .color(TextColor.color(0xFFFF00))));
             }
        }
    }

    /**
     * Tasks already handed to the region scheduler are not cancelled here and may still run.
     */
    public void shutdown() {
        HandlerList.unregisterAll(this);
        for (ScheduledTask task : scheduledTasks) {
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
        }
        scheduledTasks.clear();
        targetEntityTypes.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns null when the feature was disabled at construction, since loadConfig then never sets
     * the mode.
     */
    public DespawnMode getDespawnMode() {
        return despawnMode;
    }
}
