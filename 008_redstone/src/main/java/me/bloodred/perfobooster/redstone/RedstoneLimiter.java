/*
 * Caps how many redstone parts may sit near a block by cancelling placements and clicks and
 * forcing redstone signals to zero in crowded areas. The place, click and signal handlers each
 * call isLimitExceeded, which reuses a cached count for the exact block position or scans the
 * surrounding sphere through countRedstoneComponents and stores the result. Two concurrent maps,
 * keyed by the same world-and-coordinates string, hold the counts and their timestamps and are
 * kept in step. Placing or breaking a component drops entries near it, a task every ten minutes
 * drops stale ones, and shutdown or clearCache empties both. Settings are read once at
 * construction, and the handlers and the task are registered only when the feature is enabled.
 */
package me.bloodred.perfobooster.redstone;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Limits redstone parts per area: placements and clicks are cancelled and redstone signals forced
 * to 0 when the sphere of checkRadius around the block holds more than maxComponents listed
 * materials.
 */
public class RedstoneLimiter implements Listener {
    private final PerfoBooster plugin;
    private boolean enabled;
    private int maxComponents;
    private int checkRadius;
    private boolean useActionBar;
    /**
     * Tokens read from config, of which onPlayerInteract checks only ALL, BREAK and RIGHT_CLICK.
     * This field, like the other settings, is left unset (null here) when the feature is disabled,
     * because loadConfig returns early.
     */
    private Set<String> allowedInteractions;

    // Periodic task that evicts expired cache entries
    private ScheduledTask cacheCleanupTask;

    // Cache for component counts to avoid repeated complex calculations
    private final ConcurrentHashMap<String, Integer> componentCountCache = new ConcurrentHashMap<>();
    /**
     * Holds the time each count was computed, under the same key as componentCountCache;
     * isLimitExceeded trusts a count only while this timestamp is younger than cacheExpirationMs.
     */
    private final ConcurrentHashMap<String, Long> cacheTimestamps = new ConcurrentHashMap<>();
    /**
     * Counts are reused for up to 10 seconds per exact block; placing or breaking a component
     * invalidates those nearby.
     */
    private final long cacheExpirationMs = 10000; // 10 seconds cache expiration

    // Set of materials that are considered redstone components
    private static final EnumSet<Material> REDSTONE_MATERIALS = EnumSet.of(
        Material.REDSTONE_WIRE,
        Material.REDSTONE_TORCH,
        Material.REDSTONE_WALL_TORCH,
        Material.REDSTONE_BLOCK,
        Material.REDSTONE_LAMP,
        Material.REPEATER,
        Material.COMPARATOR,
        Material.PISTON,
        Material.STICKY_PISTON,
        Material.DISPENSER,
        Material.DROPPER,
        Material.HOPPER,
        Material.OBSERVER,
        Material.DAYLIGHT_DETECTOR,
        Material.TRIPWIRE_HOOK,
        Material.TNT,
        Material.NOTE_BLOCK,
        Material.JUKEBOX,
        Material.LEVER,
        Material.STONE_BUTTON,
        Material.OAK_BUTTON,
        Material.SPRUCE_BUTTON,
        Material.BIRCH_BUTTON,
        Material.JUNGLE_BUTTON,
        Material.ACACIA_BUTTON,
        Material.DARK_OAK_BUTTON,
        Material.CRIMSON_BUTTON,
        Material.WARPED_BUTTON,
        Material.POLISHED_BLACKSTONE_BUTTON,
        Material.STONE_PRESSURE_PLATE,
        Material.OAK_PRESSURE_PLATE,
        Material.SPRUCE_PRESSURE_PLATE,
        Material.BIRCH_PRESSURE_PLATE,
        Material.JUNGLE_PRESSURE_PLATE,
        Material.ACACIA_PRESSURE_PLATE,
        Material.DARK_OAK_PRESSURE_PLATE,
        Material.CRIMSON_PRESSURE_PLATE,
        Material.WARPED_PRESSURE_PLATE,
        Material.LIGHT_WEIGHTED_PRESSURE_PLATE,
        Material.HEAVY_WEIGHTED_PRESSURE_PLATE,
        Material.POLISHED_BLACKSTONE_PRESSURE_PLATE,
        Material.ACTIVATOR_RAIL,
        Material.DETECTOR_RAIL,
        Material.POWERED_RAIL,
        Material.RAIL,
        Material.REDSTONE_ORE,
        Material.DEEPSLATE_REDSTONE_ORE,
        Material.TARGET,
        Material.LIGHTNING_ROD,
        Material.SCULK_SENSOR,
        Material.CALIBRATED_SCULK_SENSOR
    );

    /**
     * Config is read first because both registration and the cleanup task depend on enabled; a
     * disabled limiter listens to nothing and schedules nothing.
     */
    public RedstoneLimiter(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();
        if (enabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startCacheCleanup();
        }
    }

    private void loadConfig() {
        enabled = plugin.getConfig().getBoolean("redstoneOptimization.redstoneLimiter.enabled", true);
        if (!enabled) return;

        maxComponents = plugin.getConfig().getInt("redstoneOptimization.redstoneLimiter.maxComponents", 100);
        checkRadius = plugin.getConfig().getInt("redstoneOptimization.redstoneLimiter.checkRadius", 16);
        useActionBar = plugin.getConfig().getBoolean("redstoneOptimization.redstoneLimiter.useActionBar", true);
        // A missing list yields an empty set, so with no entries every click on a listed component
        // goes through the area check.
        allowedInteractions = new HashSet<>(plugin.getConfig()
                .getStringList("redstoneOptimization.redstoneLimiter.allowedInteractions"));

        // A limit of 0 would be exceeded by any single part, and a radius of 0 or less would scan
        // at most the centre block, so both fall back to their defaults with a console warning.
        if (maxComponents <= 0) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Warning: RedstoneLimiter maxComponents must be positive, using default value 100")
                            .color(TextColor.color(0xFFFF00))));

            maxComponents = 100;
        }
        if (checkRadius <= 0) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Warning: RedstoneLimiter checkRadius must be positive, using default value 16")
                            .color(TextColor.color(0xFFFF00))));

            checkRadius = 16;
        }
    }

    private void startCacheCleanup() {
        if (!enabled) return;

        // Clean cache every 10 minutes to prevent memory leaks using AsyncScheduler
        cacheCleanupTask = plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, (task) -> {
            long currentTime = System.currentTimeMillis();
            // Walks the timestamp map and removes the matching count along with each expired
            // timestamp. With a 600-second period an entry can sit up to ten minutes past its
            // 10-second validity, but isLimitExceeded ignores it once it is stale.
            cacheTimestamps.entrySet().removeIf(entry -> {
                if (currentTime - entry.getValue() > cacheExpirationMs) {
                    componentCountCache.remove(entry.getKey());
                    return true;
                }
                return false;
            });
        }, 600, 600, TimeUnit.SECONDS);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Only materials in REDSTONE_MATERIALS are limited; any other placement passes untouched
        // and leaves the cache alone.
        if (!enabled || !isRedstoneComponent(event.getBlock().getType())) return;

        Player player = event.getPlayer();
        Location location = event.getBlock().getLocation();

        // The block being placed is already in the world, so it is counted too; the limit is
        // exceeded above maxComponents, so the maxComponents-th block can be placed.
        if (isLimitExceeded(location)) {
            event.setCancelled(true);
            sendLimitMessage(player,
                "Cannot place redstone component: area limit exceeded!");
        }
        // Invalidate cache whether the block stays or is taken back
        invalidateCache(location);
    }

    /**
     * Runs at MONITOR and skips cancelled breaks, so the cache is invalidated only once the break
     * has gone through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // A broken component no longer counts around it
        if (!enabled || !isRedstoneComponent(event.getBlock().getType())) return;
        invalidateCache(event.getBlock().getLocation());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only clicks on a block are considered; a click in the air has no clicked block and
        // returns here.
        if (!enabled || event.getClickedBlock() == null) return;

        if (event.getAction() == Action.RIGHT_CLICK_BLOCK ||
            event.getAction() == Action.LEFT_CLICK_BLOCK) {

            Block block = event.getClickedBlock();
            if (!isRedstoneComponent(block.getType())) return;

            Player player = event.getPlayer();
            Location location = block.getLocation();

            // Check allowed interactions
            if (allowedInteractions.contains("ALL")) return;
            // BREAK exempts left clicks and RIGHT_CLICK exempts right clicks; a click of the other
            // kind still goes to the area check.
            if (event.getAction() == Action.LEFT_CLICK_BLOCK &&
                allowedInteractions.contains("BREAK")) return;
            if (event.getAction() == Action.RIGHT_CLICK_BLOCK &&
                allowedInteractions.contains("RIGHT_CLICK")) return;

            if (isLimitExceeded(location)) {
                event.setCancelled(true);
                sendLimitMessage(player,
                    "Cannot interact with redstone: area limit exceeded!");
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockRedstone(BlockRedstoneEvent event) {
        // Runs for every block whose redstone current changes, with no material filter, so any
        // powered block in a crowded area is forced to 0, and a cache miss here costs a full
        // sphere scan.
        if (!enabled) return;

        Location location = event.getBlock().getLocation();

        if (isLimitExceeded(location)) {
            // Prevent redstone power updates if limit is exceeded
            event.setNewCurrent(0);
        }
    }

    /**
     * With maxComponents 100, a count of 100 returns false and 101 returns true. A cached count is
     * used only when its timestamp is under 10,000 ms old and the count entry still exists, since
     * the two maps are written separately; otherwise the sphere is rescanned and both maps are
     * overwritten.
     */
    private boolean isLimitExceeded(Location location) {
        String cacheKey = getCacheKey(location);
        long currentTime = System.currentTimeMillis();

        // Check cache first
        Long cacheTime = cacheTimestamps.get(cacheKey);
        if (cacheTime != null && (currentTime - cacheTime) < cacheExpirationMs) {
            Integer cachedCount = componentCountCache.get(cacheKey);
            if (cachedCount != null) {
                return cachedCount > maxComponents;
            }
        }

        // Calculate component count if not cached or expired
        int componentCount = countRedstoneComponents(location);

        // Update cache
        componentCountCache.put(cacheKey, componentCount);
        cacheTimestamps.put(cacheKey, currentTime);

        return componentCount > maxComponents;
    }

    /**
     * With checkRadius 16 the loops visit up to 33 × 33 × 33 = 35,937 positions and read only
     * those whose distance from the centre is at most 16. The y range is clamped to the world's
     * minimum height and maxHeight - 1, so no position outside the buildable range is read.
     */
    private int countRedstoneComponents(Location location) {
        int count = 0;
        int centerX = location.getBlockX();
        int centerY = location.getBlockY();
        int centerZ = location.getBlockZ();

        // Iterate through the cube with radius checkRadius
        for (int x = centerX - checkRadius; x <= centerX + checkRadius; x++) {
            for (int z = centerZ - checkRadius; z <= centerZ + checkRadius; z++) {
                for (int y = Math.max(location.getWorld().getMinHeight(), centerY - checkRadius);
                     y <= Math.min(location.getWorld().getMaxHeight() - 1, centerY + checkRadius); y++) {

                    // Check if the block is within the spherical radius (optimization)
                    double distance = Math.sqrt(Math.pow(x - centerX, 2) +
                                              Math.pow(y - centerY, 2) +
                                              Math.pow(z - centerZ, 2));

                    if (distance <= checkRadius) {
                        Block block = location.getWorld().getBlockAt(x, y, z);
                        Material material = block.getType();

                        // Skip air blocks for performance
                        if (material == Material.AIR) continue;

                        if (isRedstoneComponent(material)) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Example: world "my_world" at block (1, 64, -3) gives "my_world_1_64_-3"; invalidateCache
     * relies on this layout when it parses keys back into coordinates.
     */
    private String getCacheKey(Location location) {
        // Create a cache key based on world and exact block location
        return location.getWorld().getName() + "_" +
               location.getBlockX() + "_" + location.getBlockY() + "_" + location.getBlockZ();
    }

    private void invalidateCache(Location location) {
        String cacheKey = getCacheKey(location);
        componentCountCache.remove(cacheKey);
        cacheTimestamps.remove(cacheKey);

        // Also invalidate nearby cache entries
        int centerX = location.getBlockX();
        int centerY = location.getBlockY();
        int centerZ = location.getBlockZ();

        // Remove cache entries that might be affected by this change
        String worldName = location.getWorld().getName();
        // Iterates the count map and removes the matching timestamp along with each hit, keeping
        // both maps in step. With checkRadius 16, any cached position within 32 blocks of the
        // change is dropped. Keys whose remainder does not parse as three integers are kept,
        // through either the length check or the catch.
        componentCountCache.entrySet().removeIf(entry -> {
            String key = entry.getKey();
            if (key.startsWith(worldName + "_")) {
                try {
                    // Parse only the coordinates after the world name, which may itself contain '_'
                    String[] parts = key.substring(worldName.length() + 1).split("_");
                    if (parts.length < 3) return false;

                    int x = Integer.parseInt(parts[0]);
                    int y = Integer.parseInt(parts[1]);
                    int z = Integer.parseInt(parts[2]);

                    // Check if this cached location is within checkRadius * 2 of the changed block
                    double distance = Math.sqrt(Math.pow(x - centerX, 2) +
                                              Math.pow(y - centerY, 2) +
                                              Math.pow(z - centerZ, 2));
                    if (distance <= checkRadius * 2) {
                        cacheTimestamps.remove(key);
                        return true;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return false;
        });
    }

    private void sendLimitMessage(Player player, String message) {
        Component formattedMessage = Component.text(message)
           .color(TextColor.color(0xFF0000));

        // Whether the text goes to the action bar or to chat is decided only by the useActionBar
        // setting read at load.
        if (useActionBar) {
            player.sendActionBar(formattedMessage);
        } else {
            player.sendMessage(formattedMessage);
        }
    }

    private static boolean isRedstoneComponent(Material material) {
        return REDSTONE_MATERIALS.contains(material);
    }

    /**
     * Unregisters the handlers, cancels the cleanup task if it was started, then empties both
     * maps; when the limiter was disabled the task field is null and only the unregister and the
     * clears take effect.
     */
    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (cacheCleanupTask != null && !cacheCleanupTask.isCancelled()) {
            cacheCleanupTask.cancel();
        }
        componentCountCache.clear();
        cacheTimestamps.clear();
    }

    public boolean isEnabled() { return enabled; }
    public int getMaxComponents() { return maxComponents; }
    public int getCheckRadius() { return checkRadius; }
    public boolean isUseActionBar() { return useActionBar; }
    /**
     * Returns the live set rather than a copy, so changes made by a caller change what
     * onPlayerInteract exempts; null when the limiter is disabled.
     */
    public Set<String> getAllowedInteractions() { return allowedInteractions; }
    public int getCacheSize() { return componentCountCache.size(); }

    // Clear cache manually if needed
    public void clearCache() {
        // Empties both maps so the next check at any position rescans its sphere; settings are not
        // reloaded.
        componentCountCache.clear();
        cacheTimestamps.clear();
    }
}
