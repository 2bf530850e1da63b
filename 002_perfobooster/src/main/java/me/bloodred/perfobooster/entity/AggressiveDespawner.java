/*
 * Runs a repeating task per world that scans that world's entities and removes the ones the class
 * description allows, handing each removal to the scheduler at the entity's location. loadConfig
 * turns the configured names into a set of entity types. startCleanupTask then starts one task for
 * each world loaded at that moment, pinned to the world's spawn region. shutdown cancels these
 * tasks and empties the type set.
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

/**
 * Periodically removes entities of the configured types that would despawn by themselves, are not
 * invulnerable, optionally not named, and farther than despawnRange from all players in their world.
 */
public class AggressiveDespawner implements Listener {
    private final PerfoBooster plugin;
    /**
     * Filled from config names in upper case, so "zombie" and "ZOMBIE" map to the same constant;
     * an empty set makes every scan remove nothing.
     */
    private final Set<EntityType> targetEntityTypes = new HashSet<>();
    private int despawnRange;
    private int checkInterval;
    private boolean ignoreNametag;
    private boolean enabled;
    private final List<ScheduledTask> scheduledTasks = new ArrayList<>();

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

        // Cleared first so that a repeated load does not keep types from an earlier list.
        targetEntityTypes.clear();
        List<String> entityTypeNames = plugin.getConfig().getStringList("entityManagement.aggressiveDespawning.entityTypes");
        for (String name : entityTypeNames) {
            try {
                EntityType type = EntityType.valueOf(name.toUpperCase());
                targetEntityTypes.add(type);
            } catch (IllegalArgumentException e) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(
                                Component.text("Invalid entity type in config for aggressiveDespawning: " + name).color(TextColor.color(0xFF0000))
                        )
                );
            }
        }
        ignoreNametag = plugin.getConfig().getBoolean("entityManagement.aggressiveDespawning.ignoreNamedEntities", true);
        despawnRange = plugin.getConfig().getInt("entityManagement.aggressiveDespawning.despawnRange", 64);
        checkInterval = plugin.getConfig().getInt("entityManagement.aggressiveDespawning.checkInterval", 10);
    }

    private void startCleanupTask() {
        if (!enabled) return;
        for (World world : Bukkit.getWorlds()) {
            Location spawnLocation = world.getSpawnLocation();
            if (spawnLocation == null) spawnLocation = new Location(world, 0, 64, 0);
            // The first scan runs after 100 ticks, then every checkInterval * 20 ticks, so the
            // default 10 seconds gives 200 ticks. The long literal keeps the product from
            // overflowing int.
            ScheduledTask task = plugin.getServer().getRegionScheduler().runAtFixedRate(plugin, spawnLocation, schedulerTask -> cleanupEntitiesInRegion(world), 100, checkInterval * 20L);
            scheduledTasks.add(task);
        }
    }

    private void cleanupEntitiesInRegion(World world) {
        // With no players in the world nothing is removed, even though no entity is near a player.
        if (!enabled || world.getPlayers().isEmpty()) return;

        List<Entity> entitiesToRemove = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            // Living entities kept when no player is near are skipped, so this only touches
            // entities that would despawn by themselves.
            if (!targetEntityTypes.contains(entity.getType()) || (entity instanceof LivingEntity living && !living.getRemoveWhenFarAway()) || entity.isInvulnerable()) continue;

            boolean shouldRemove = true;
            // A null or empty custom name counts as unnamed.
            if (ignoreNametag && entity.getCustomName() != null && !entity.getCustomName().isEmpty()) {
                shouldRemove = false;
            }
            if (shouldRemove) {
                boolean playerNearby = false;
                for (Player player : world.getPlayers()) {
                    // Only players located in this world can keep an entity.
                    if (!player.isOnline() || player.getLocation().getWorld() == null || !player.getLocation().getWorld().equals(world)) continue;
                    // Compared squared to avoid a square root. The default range 64 gives 4096, so
                    // an entity 60 blocks away (3600) is kept and one 65 blocks away (4225) is
                    // removed.
                    if (entity.getLocation().distanceSquared(player.getLocation()) <= (despawnRange * despawnRange)) {
                        playerNearby = true;
                        break;
                    }
                }
                if (playerNearby) shouldRemove = false;
            }
            if (shouldRemove) entitiesToRemove.add(entity);
        }

        // Removals are collected first and then scheduled at each entity's own location, so the
        // entity list is not changed while it is being iterated.
        for (Entity entity : entitiesToRemove) {
            plugin.getServer().getRegionScheduler().execute(plugin, entity.getLocation(), entity::remove);
        }
    }

    public void shutdown() {
        for (ScheduledTask task : scheduledTasks) {
            if (task != null && !task.isCancelled()) task.cancel();
        }
        scheduledTasks.clear();
        targetEntityTypes.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }
}
