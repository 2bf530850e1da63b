package me.bloodred.perfobooster.redstone;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
 * RedstoneLimiter component
 * Controls and limits redstone components to prevent excessive redstone circuits
 * from affecting server performance.
 */
public class RedstoneLimiter implements Listener {
    
    private final PerfoBooster plugin;
    
    // Settings from config
    private boolean enabled;
    private int maxComponents;
    private int checkRadius;
    private boolean useActionBar;
    private Set<String> allowedInteractions;
    private Set<Material> featureExcludedComponents;
    
    // Caching to improve performance
    private final ConcurrentHashMap<String, Integer> componentCountCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> cacheTimestamps = new ConcurrentHashMap<>();
    private final long cacheExpirationMs = 10000; // 10 seconds cache
    
    // Scheduled tasks
    private ScheduledTask cacheCleanupTask;
    
    // All redstone component materials for counting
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
    
    public RedstoneLimiter(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();
        
        // Listeners and cleanup start only when enabled, so the handlers can rely on loadConfig
        // having filled every setting.
        if (enabled) {
            // Register events
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            
            // Start periodic cache cleanup
            startCacheCleanup();
        }
    }
    
    private void loadConfig() {
        // Check if component is enabled
        enabled = plugin.getConfig().getBoolean("redstoneOptimization.redstoneLimiter.enabled", true);
        // When disabled, the other settings are never loaded and keep Java defaults (0, false,
        // null). That is only acceptable because the constructor then registers no listeners and
        // starts no task.
        if (!enabled) return;
        
        // Load settings
        maxComponents = plugin.getConfig().getInt("redstoneOptimization.redstoneLimiter.maxComponents", 100);
        checkRadius = plugin.getConfig().getInt("redstoneOptimization.redstoneLimiter.checkRadius", 16);
        useActionBar = plugin.getConfig().getBoolean("redstoneOptimization.redstoneLimiter.useActionBar", true);
        // A missing list gives an empty set, so every listed component interaction is subject to
        // the limit.
        allowedInteractions = new HashSet<>(plugin.getConfig().getStringList("redstoneOptimization.redstoneLimiter.allowedInteractions"));
        
        // Load feature-excluded components
        featureExcludedComponents = new HashSet<>();
        List<String> featureExcludedComponentNames = plugin.getConfig().getStringList("redstoneOptimization.redstoneLimiter.excludedComponents");
        for (String componentName : featureExcludedComponentNames) {
            try {
                // Names are upper-cased so config entries like "hopper" match the enum. Unknown
                // names are reported and skipped, not fatal.
                Material material = Material.valueOf(componentName.toUpperCase());
                featureExcludedComponents.add(material);
            } catch (IllegalArgumentException e) {
                plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Invalid feature excluded component in redstoneLimiter config: " + componentName)
                        .color(TextColor.color(0xFF0000))));
            }
        }
        
        // Validate settings
        if (maxComponents <= 0) {
            plugin.getServer().getConsoleSender().sendMessage(
                plugin.getPrefix().append(Component.text("Warning: RedstoneLimiter maxComponents must be positive, using default value 100")
                    .color(TextColor.color(0xFFFF00))));
            maxComponents = 100;
        }
        
        // Zero or negative values fall back to the defaults, so the scan loops always cover at
        // least the center block.
        if (checkRadius <= 0) {
            plugin.getServer().getConsoleSender().sendMessage(
                plugin.getPrefix().append(Component.text("Warning: RedstoneLimiter checkRadius must be positive, using default value 16")
                    .color(TextColor.color(0xFFFF00))));
            checkRadius = 16;
        }
    }
    
    private void startCacheCleanup() {
        if (!enabled) return;
        
        // Schedule cache cleanup every 10 minutes using the async scheduler
        cacheCleanupTask = plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, task -> {
            // This runs on the async scheduler every 600 seconds and removes entries older than 10
            // s from both maps. Between runs, stale entries stay in memory but isLimitExceeded
            // ignores them.
            long currentTime = System.currentTimeMillis();
            cacheTimestamps.entrySet().removeIf(entry -> {
                // Removing the count inside the timestamp loop keeps the two maps' key sets
                // aligned.
                if (currentTime - entry.getValue() > cacheExpirationMs) {
                    componentCountCache.remove(entry.getKey());
                    return true;
                }
                return false;
            });
        }, 600, 600, TimeUnit.SECONDS); // Initial delay: 600 seconds, period: 600 seconds
    }
    
    /**
     * Handle block placement to check for redstone limit
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Non-redstone and excluded materials return before the area scan.
        if (!enabled || !isRedstoneComponent(event.getBlock().getType()) || 
            featureExcludedComponents.contains(event.getBlock().getType())) return;
        
        Player player = event.getPlayer();
        Location location = event.getBlock().getLocation();
        
        // Check if limit is exceeded
        int currentCount = countRedstoneComponents(location);
        // The placed block is already set and counts itself, so the limit is exceeded once the area
        // already holds maxComponents: with the default of 100, a placement is refused when more
        // than 100 components are counted. This path always scans and never reads the cache.
        if (currentCount > maxComponents) {
            event.setCancelled(true);
            
            // Send message to player
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", player.getName());
            placeholders.put("max_components", String.valueOf(maxComponents));
            placeholders.put("radius", String.valueOf(checkRadius));
            placeholders.put("current_count", String.valueOf(currentCount));
            
            plugin.getMessageManager().sendRedstoneLimiterMessage(player, "cannot_place",
                placeholders, useActionBar);
        }
        
        // Invalidate cache for the affected area, whether the block stays or is taken back
        invalidateCache(location);
    }
    
    /**
     * Handle block breaks, which lower the counts cached around the broken component
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!enabled || !isRedstoneComponent(event.getBlock().getType()) || 
            featureExcludedComponents.contains(event.getBlock().getType())) return;
        
        invalidateCache(event.getBlock().getLocation());
    }
    
    /**
     * Handle player interactions with redstone components
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only block clicks are checked, and getClickedBlock must be non-null for the lookups
        // below.
        if (!enabled || event.getClickedBlock() == null || 
            (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_BLOCK)) return;
        
        Block block = event.getClickedBlock();
        if (!isRedstoneComponent(block.getType()) || 
            featureExcludedComponents.contains(block.getType())) return;
        
        Player player = event.getPlayer();
        Location location = block.getLocation();
        
        // Check if interaction is allowed
        if (allowedInteractions.contains("ALL")) return;
        // A left click is treated as a break attempt, so "BREAK" allows left clicks and
        // "RIGHT_CLICK" allows right clicks. "ALL" allows both.
        if (event.getAction() == Action.LEFT_CLICK_BLOCK && allowedInteractions.contains("BREAK")) return;
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && allowedInteractions.contains("RIGHT_CLICK")) return;
        
        // Check if limit is exceeded
        int currentCount = countRedstoneComponents(location);
        if (currentCount > maxComponents) {
            event.setCancelled(true);
            
            // Send message to player
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", player.getName());
            placeholders.put("max_components", String.valueOf(maxComponents));
            placeholders.put("radius", String.valueOf(checkRadius));
            placeholders.put("current_count", String.valueOf(currentCount));
            
            plugin.getMessageManager().sendRedstoneLimiterMessage(player, "cannot_interact",
                placeholders, useActionBar);
        }
    }
    
    /**
     * Handle redstone events to prevent activation if limit is exceeded
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockRedstone(BlockRedstoneEvent event) {
        // This handler has no isRedstoneComponent check, so any block firing a redstone event is
        // limited, unless its material is excluded.
        if (!enabled || featureExcludedComponents.contains(event.getBlock().getType())) return;
        
        Location location = event.getBlock().getLocation();
        
        // Check if we need to limit redstone activation
        if (isLimitExceeded(location)) {
            // Cancel redstone activation
            event.setNewCurrent(0);
        }
    }
    
    /**
     * Check if component count limit is exceeded in the area
     */
    private boolean isLimitExceeded(Location location) {
        String cacheKey = getCacheKey(location);
        long currentTime = System.currentTimeMillis();
        
        // Check if we have a valid cache entry
        Long cacheTime = cacheTimestamps.get(cacheKey);
        // A cached count is reused only for the same exact block and only within cacheExpirationMs
        // (10 s). Otherwise the area is scanned again.
        if (cacheTime != null && currentTime - cacheTime < cacheExpirationMs) {
            Integer cachedCount = componentCountCache.get(cacheKey);
            if (cachedCount != null) {
                // Both maps are checked because the cleanup task and invalidateCache remove from
                // them one after the other. A timestamp without a count falls through to a fresh
                // scan.
                return cachedCount > maxComponents;
            }
        }
        
        // Cache miss - count components
        int componentCount = countRedstoneComponents(location);
        
        // Update cache
        componentCountCache.put(cacheKey, componentCount);
        // The timestamp is written after the count, so a reader that finds a fresh timestamp
        // normally also finds a count.
        cacheTimestamps.put(cacheKey, currentTime);
        
        return componentCount > maxComponents;
    }
    
    /**
     * Count redstone components in the area
     */
    private int countRedstoneComponents(Location location) {
        int count = 0;
        int centerX = location.getBlockX();
        int centerY = location.getBlockY();
        int centerZ = location.getBlockZ();
        
        // Iterate the bounding cube, clamped to the world's height limits
        for (int x = centerX - checkRadius; x <= centerX + checkRadius; x++) {
            for (int z = centerZ - checkRadius; z <= centerZ + checkRadius; z++) {
                // Y is clamped to the world's build range, and the max height is exclusive, hence
                // the -1. Near the floor or ceiling the scan covers fewer layers and the count can
                // only shrink.
                for (int y = Math.max(location.getWorld().getMinHeight(), centerY - checkRadius); 
                     y <= Math.min(location.getWorld().getMaxHeight() - 1, centerY + checkRadius); y++) {
                    
                    // Check if within spherical radius
                    double distance = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2) + Math.pow(z - centerZ, 2));
                    // Only blocks inside the sphere are counted, not the whole cube. With radius
                    // 16 the cube holds 33^3 = 35,937 positions and the sphere about 17,000, and
                    // each call repeats this scan.
                    if (distance <= checkRadius) {
                        Block block = location.getWorld().getBlockAt(x, y, z);
                        Material material = block.getType();
                        
                        // Only listed materials count, and excluded ones are skipped just as they
                        // are in the event handlers.
                        if (material != Material.AIR && isRedstoneComponent(material) &&
                            !featureExcludedComponents.contains(material)) {
                            count++;
                        }
                    }
                }
            }
        }
        
        return count;
    }
    
    /**
     * Generate cache key from location
     */
    private String getCacheKey(Location location) {
        // The key is world name plus block coordinates joined by "_", for example
        // "world_10_64_-5". Negative coordinates keep their "-", so only the world name can add
        // extra underscores, and invalidateCache depends on that.
        return location.getWorld().getName() + "_" + location.getBlockX() + "_" + location.getBlockY() + "_" + location.getBlockZ();
    }
    
    /**
     * Invalidate cache for the affected area
     */
    private void invalidateCache(Location location) {
        // Invalidate the entry for this exact location
        String cacheKey = getCacheKey(location);
        componentCountCache.remove(cacheKey);
        cacheTimestamps.remove(cacheKey);
        
        // Create a radius of cache invalidation
        int centerX = location.getBlockX();
        int centerY = location.getBlockY();
        int centerZ = location.getBlockZ();
        String worldName = location.getWorld().getName();
        
        // Invalidate cache entries within a spherical radius around the location
        componentCountCache.entrySet().removeIf(entry -> {
            String key = entry.getKey();
            if (key.startsWith(worldName + "_")) {
                try {
                    // Parse only the coordinates after the world name, which may itself contain '_'
                    String[] parts = key.substring(worldName.length() + 1).split("_");
                    // Parsing starts after "worldName_", so a world name like "my_world" still
                    // leaves exactly three coordinate parts. Keys from another world whose name
                    // begins with this one's plus "_" may not split into three numbers; they are
                    // skipped here or by the NumberFormatException catch.
                    if (parts.length != 3) return false;
                    
                    int x = Integer.parseInt(parts[0]);
                    int y = Integer.parseInt(parts[1]);
                    int z = Integer.parseInt(parts[2]);
                    
                    // Check if within spherical radius
                    double distance = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2) + Math.pow(z - centerZ, 2));
                    // Entries up to twice checkRadius away are dropped, since any key within that
                    // distance may share counted blocks with this spot. With the default radius of
                    // 16, that means keys within 32 blocks.
                    if (distance <= checkRadius * 2) { // Cache invalidation radius is 2x checkRadius
                        cacheTimestamps.remove(key);
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // Ignore invalid cache keys
                }
            }
            return false;
        });
    }
    
    /**
     * Check if material is a redstone component
     */
    private static boolean isRedstoneComponent(Material material) {
        return REDSTONE_MATERIALS.contains(material);
    }
    
    /**
     * Clean up tasks on plugin disable
     */
    public void shutdown() {
        HandlerList.unregisterAll(this);
        // The cancel is guarded because the task is null when the limiter started disabled.
        if (cacheCleanupTask != null && !cacheCleanupTask.isCancelled()) {
            cacheCleanupTask.cancel();
        }
        
        componentCountCache.clear();
        cacheTimestamps.clear();
    }
    
    /**
     * Check if this component is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Get max components limit
     */
    public int getMaxComponents() {
        return maxComponents;
    }
    
    /**
     * Get check radius
     */
    public int getCheckRadius() {
        return checkRadius;
    }
    
    /**
     * Check if messages should be sent via action bar
     */
    public boolean isUseActionBar() {
        return useActionBar;
    }
    
    /**
     * Get allowed interactions
     */
    public Set<String> getAllowedInteractions() {
        // This returns the live set, not a copy.
        return allowedInteractions;
    }
    
    /**
     * Get cache size for monitoring
     */
    public int getCacheSize() {
        return componentCountCache.size();
    }
    
    /**
     * Clear all cached component counts
     */
    public void clearCache() {
        componentCountCache.clear();
        cacheTimestamps.clear();
    }
}
