/*
 * Keeps entity load down in two ways. Repeating per-world tasks remove entities of configured
 * types that are far from every player, and breed and spawner events are cancelled once a chunk
 * reaches its cap. Each world task, anchored at block 0, 64, 0, walks the world's entities and
 * sends each match to its own region for the name and distance check. The per-chunk counters are
 * shared between the event handlers and a global task that clears them after at least a minute,
 * and shutdown cancels every task and empties the maps.
 */
package me.bloodred.perfobooster.features;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;

public class EntityManager implements Listener {

    private final PerfoBooster plugin;
    private final Set<EntityType> targetEntityTypes = new HashSet<>();
    /**
     * Keys are "world:x:z" strings built from the chunk, for example "world:3:-2". The maps are
     * concurrent because the handlers and the global reset task write them from different threads.
     */
    private final Map<String, Integer> chunkBreedingCount = new ConcurrentHashMap<>(); // Chunk -> Breed Count
    private final Map<String, Integer> spawnerSpawnCount = new ConcurrentHashMap<>(); // Chunk -> Spawn Count
    private final Map<UUID, Long> lastCleanupTime = new HashMap<>(); // Track last cleanup time

    private int despawnRange;
    private int checkInterval;
    private boolean ignoreNametag;
    private int breedLimit;
    private int spawnerLimit;
    private boolean enabled;
    private boolean farmLimitingEnabled;
    private List<ScheduledTask> scheduledTasks = new ArrayList<>();

    public EntityManager(PerfoBooster plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        loadConfig();
        startCleanupTask();
    }

    private void loadConfig() {
        targetEntityTypes.clear();

        List<String> entityTypeNames = plugin.getConfig().getStringList("entityManagement.aggressiveDespawning.entityTypes");
        // Names must match EntityType constants exactly, since valueOf is case-sensitive: "ZOMBIE"
        // is added, while "zombie" is logged as invalid and skipped.
        for (String name : entityTypeNames) {
            try {
                EntityType type = EntityType.valueOf(name);
                targetEntityTypes.add(type);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid entity type in config: " + name);
            }
        }

        ignoreNametag = plugin.getConfig().getBoolean("entityManagement.aggressiveDespawning.ignoreNamedEntities", true);
        despawnRange = plugin.getConfig().getInt("entityManagement.aggressiveDespawning.despawnRange", 64);
        // The interval is in seconds; the default 10 becomes 200 ticks for both repeating tasks.
        checkInterval = plugin.getConfig().getInt("entityManagement.aggressiveDespawning.checkInterval", 10);
        breedLimit = plugin.getConfig().getInt("entityManagement.farmRateLimiting.breedLimit", 5);
        spawnerLimit = plugin.getConfig().getInt("entityManagement.farmRateLimiting.spawnerLimit", 8);
        enabled = plugin.getConfig().getBoolean("entityManagement.aggressiveDespawning.enabled", true);
        farmLimitingEnabled = plugin.getConfig().getBoolean("entityManagement.farmRateLimiting.enabled", true);
    }

    private void startCleanupTask() {
        // Returning here also skips the counter-reset task. With despawning off, the breed and
        // spawner counts are then cleared only by shutdown, even when farm limiting is on.
        if (!enabled) return;

        // Schedule cleanup tasks for each world's region
        for (World world : Bukkit.getWorlds()) {
            // Use the world origin as the region scheduler target location
            Location spawnLocation = new Location(world, 0, 64, 0);

            ScheduledTask task = plugin.getServer().getRegionScheduler().runAtFixedRate(
                plugin,
                spawnLocation,
                (schedulerTask) -> cleanupEntitiesInRegion(world),
                20L, // Initial delay in ticks
                checkInterval * 20L // Interval in ticks
            );
            scheduledTasks.add(task);
        }

        // Global tracker for breeding and spawner counts
        // The all-zero UUID serves only as the single key for the global reset timestamp.
        lastCleanupTime.put(UUID.fromString("00000000-0000-0000-0000-000000000000"), System.currentTimeMillis());

        // Schedule global tracker clearing
        ScheduledTask trackerTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
            plugin,
            (t) -> {
                // The task fires every checkInterval seconds but clears only once more than 60000
                // ms have passed. With the default 10 seconds it runs about 1, 11, 21 and so on
                // seconds after start, so the first clear lands near 61 seconds.
                long currentTime = System.currentTimeMillis();
                long lastTime = lastCleanupTime.getOrDefault(
                    UUID.fromString("00000000-0000-0000-0000-000000000000"),
                    0L
                );

                // Reset tracking counts if a new cleanup cycle has started
                if (currentTime - lastTime > 60000) { // One minute between resets
                    chunkBreedingCount.clear();
                    spawnerSpawnCount.clear();
                    lastCleanupTime.put(UUID.fromString("00000000-0000-0000-0000-000000000000"), currentTime);
                }
            },
            20L,
            checkInterval * 20L
        );
        scheduledTasks.add(trackerTask);
    }

    private void cleanupEntitiesInRegion(World world) {
        if (!enabled) return;

        // The type filter runs in the origin region's task, and each match is rescheduled onto the
        // region at the entity's location, so the entity is read and removed there.
        for (Entity entity : world.getEntities()) {
            if (targetEntityTypes.contains(entity.getType())) {
                plugin.getServer().getRegionScheduler().execute(plugin, entity.getLocation(), () -> {
                    boolean shouldRemove = true;

                    // Skip entities with names if enabled
                    if (ignoreNametag && entity.getCustomName() != null && !entity.getCustomName().isEmpty()) {
                        shouldRemove = false;
                    }

                    // Check distance from players
                    double minDistanceSquared = world.getPlayers().stream()
                        .mapToDouble(player -> player.getLocation().distanceSquared(entity.getLocation()))
                        .min()
                        .orElse(Double.MAX_VALUE);

                    // The range is in blocks and compared squared: the default 64 gives 4096, so
                    // an entity 70 blocks away (4900) is removable and one 60 blocks away (3600)
                    // is kept.
                    if (minDistanceSquared <= despawnRange * despawnRange) {
                        shouldRemove = false;
                    }

                    if (shouldRemove) {
                        entity.remove();
                    }
                });
            }
        }
    }

    @EventHandler
    public void onEntityBreed(EntityBreedEvent event) {
        if (!farmLimitingEnabled) return;

        Chunk chunk = event.getEntity().getLocation().getChunk();
        String chunkKey = chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();

        // With the default breedLimit of 5, counts 0 through 4 pass and are raised to 5. The sixth
        // breed in that chunk sees 5 and is cancelled until the counters are next cleared.
        int currentCount = chunkBreedingCount.getOrDefault(chunkKey, 0);
        if (currentCount >= breedLimit) {
            event.setCancelled(true);
            return;
        }

        chunkBreedingCount.put(chunkKey, currentCount + 1);
    }

    @EventHandler
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        if (!farmLimitingEnabled) return;

        Chunk chunk = event.getSpawner().getChunk();
        String chunkKey = chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();

        // The same rule applies to spawners with a default cap of 8, so the ninth spawn in a chunk
        // within one reset window is cancelled.
        int currentCount = spawnerSpawnCount.getOrDefault(chunkKey, 0);
        if (currentCount >= spawnerLimit) {
            event.setCancelled(true);
            return;
        }

        spawnerSpawnCount.put(chunkKey, currentCount + 1);
    }

    public void shutdown() {
        // Cancel all scheduled tasks
        for (ScheduledTask task : scheduledTasks) {
            if (task != null) {
                task.cancel();
            }
        }
        scheduledTasks.clear();

        // Clear data structures
        chunkBreedingCount.clear();
        spawnerSpawnCount.clear();
        lastCleanupTime.clear();
    }
}
