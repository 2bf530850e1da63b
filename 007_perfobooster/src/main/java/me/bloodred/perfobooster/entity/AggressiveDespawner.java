/*
 * Periodically removes unwanted entities from every loaded world. The constructor reads the
 * settings and, if the feature is enabled, schedules one repeating task per world that scans all
 * of that world's entities. An entity is removed only if it passes every check: it must be
 * eligible, match the configured type list for the current mode, have no custom name when names
 * are protected, and have no online player within the despawn range. The entities found are
 * collected during the scan. Removal is then handed back to the scheduler, one call per entity.
 * shutdown cancels the tasks.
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
import org.bukkit.event.Listener;

public class AggressiveDespawner implements Listener {

    private final PerfoBooster plugin;
    /**
     * When false, loadConfig returns before reading anything else, so the remaining settings keep
     * their field defaults; the cleanup pass checks this flag before it touches despawnMode.
     */
    private boolean enabled;
    /**
     * Decides how targetEntityTypes is read: in REMOVE mode only listed types are removed, and in
     * KEEP mode every type that is not listed is removed.
     */
    private DespawnMode despawnMode;
    private final Set<EntityType> targetEntityTypes = new HashSet<>();
    private boolean ignoreNametag;
    /**
     * Radius in blocks, read from config as an int. It is only ever compared squared.
     */
    private double despawnRange;
    /**
     * Given in seconds and turned into ticks at 20 ticks per second when the tasks are scheduled.
     */
    private int checkInterval;
    private boolean debugMode;
    /**
     * Holds one repeating task per world that existed when the tasks started; shutdown cancels
     * them.
     */
    private final List<ScheduledTask> scheduledTasks = new ArrayList<>();

    public enum DespawnMode {
        REMOVE,
        KEEP
    }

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
        if (!enabled) return;

        targetEntityTypes.clear();
        List<String> entityTypeNames = plugin.getConfig().getStringList("entityManagement.aggressiveDespawning.entityTypes");
        for (String name : entityTypeNames) {
            try {
                // Names are upper-cased first, so "zombie" and "ZOMBIE" both match. Unknown names
                // are logged and skipped. An empty or fully invalid list makes REMOVE mode remove
                // nothing and KEEP mode remove every eligible type.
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
            // The mode is case-insensitive. An unknown value falls back to REMOVE after a warning.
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

        // Run for each world
        for (World world : Bukkit.getWorlds()) {
            // The spawn location only picks which region's scheduler runs the task. If it is null,
            // the world origin at height 64 is used instead.
            Location spawnLocation = world.getSpawnLocation();
            if (spawnLocation == null) {
                spawnLocation = new Location(world, 0.0, 64.0, 0.0);
            }
            // The task waits 100 ticks before its first run and then repeats every checkInterval *
            // 20 ticks, so the default of 10 gives one scan every 200 ticks. Each run scans the
            // whole world, not just the region around spawn.
            ScheduledTask task = plugin.getServer().getRegionScheduler().runAtFixedRate(plugin,
                    spawnLocation,
                    schedulerTask -> cleanupEntitiesInRegion(world),
                    100L, checkInterval * 20L);

            scheduledTasks.add(task);
        }
    }

    private void cleanupEntitiesInRegion(World world) {
        // A world with no players is skipped entirely, so its entities are never removed, whatever
        // their type.
        if (!enabled || world.getPlayers().isEmpty()) return;

        List<Entity> entitiesToRemove = new ArrayList<>();

        for (Entity entity : world.getEntities()) {
            // Skip items, entities that never despawn by themselves and invulnerable entities
            if (entity.getType() == EntityType.ITEM || (entity instanceof LivingEntity living && !living.getRemoveWhenFarAway())
                    || entity.isInvulnerable()) {
                // Dropped items, living entities kept when no player is near and invulnerable
                // entities are never removed, whatever the mode.
                continue;
            }

            // Set below from the mode switch; later checks can only turn it back to false, never
            // to true.
            boolean shouldProcess = false;

            // Check if entity type is in our target list based on despawn mode
            switch (despawnMode) {
                case REMOVE:
                    shouldProcess = targetEntityTypes.contains(entity.getType());
                    break;
                case KEEP:
                    shouldProcess = !targetEntityTypes.contains(entity.getType());
                    break;
            }

            if (!shouldProcess) continue;

            // Check if entity has a custom name and should be ignored
            if (ignoreNametag && entity.getCustomName() != null && !entity.getCustomName().isEmpty()) {
                shouldProcess = false;
            }

            // Only check players if we haven't already decided to keep the entity
            if (shouldProcess) {
                // Check if any player is nearby
                boolean playerNearby = false;
                for (Player player : world.getPlayers()) {
                    // Offline players never keep an entity alive.
                    if (!player.isOnline()) continue;

                    Location playerLoc = player.getLocation();
                    // Squared distances are compared so no square root is needed. With a range of
                    // 64 the limit is 4096, so an entity 60 blocks from a player (3600) is kept
                    // and one 70 blocks away (4900) is not.
                    if (playerLoc.getWorld() != null && playerLoc.getWorld().equals(world) &&
                            entity.getLocation().distanceSquared(playerLoc) <= despawnRange * despawnRange) {
                        playerNearby = true;
                        break;
                    }
                }

                // If a player is nearby, don't remove
                if (playerNearby) {
                    shouldProcess = false;
                }
            }

            if (shouldProcess) {
                entitiesToRemove.add(entity);
            }
        }

        // Remove the entities
        if (debugMode && !entitiesToRemove.isEmpty()) {
            // One summary line is logged for the batch before the per-entity lines.
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("AggressiveDespawner: Removing " + entitiesToRemove.size() + " entities in world " + world.getName())
                            .color(TextColor.color(0x00FFFF))));
        }

        for (Entity entity : entitiesToRemove) {
            if (debugMode) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                        .append(Component.text("AggressiveDespawner: Removing " + entity.getType().name() +
                                         " at " + entity.getLocation())
                                .color(TextColor.color(0x00FFFF))));
            }
            // Removal is queued on the scheduler that owns the entity's location, so it happens
            // after this scan rather than during it.
            plugin.getServer().getRegionScheduler().execute(plugin, entity.getLocation(), entity::remove);
        }
    }

    /**
     * Cancels only tasks that are still active, then empties the task list and the type set; the
     * enabled flag is left unchanged.
     */
    public void shutdown() {
        // Cancel all scheduled tasks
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

    public DespawnMode getDespawnMode() {
        return despawnMode;
    }
}
