/*
 * Keeps one cached component count per area key, fills it by scanning blocks around a location,
 * and checks block placements, clicks and current changes against it. An area key names a chunk,
 * or in RADIUS mode a grid cell half the radius wide, so one cached count serves every location in
 * that chunk or cell. Placing or breaking a component drops the key so the next check rescans. A
 * global task empties the whole cache every 6000 ticks. Placements and clicks over the limit are
 * cancelled with a message, and current changes over it are set to zero.
 */
package me.bloodred.perfobooster.redstone;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.ConcurrentHashMap;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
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
 * Caps redstone components per chunk or per radius area by blocking placement, interaction and
 * current changes once the cached count passes maxComponents.
 */
public class RedstoneLimiter implements Listener {
    /**
     * CHUNK scans the whole chunk column; RADIUS scans a sphere of checkRadius blocks around the
     * location being checked.
     */
    public enum CheckMode { CHUNK, RADIUS }

    private final PerfoBooster plugin;
    private boolean enabled;
    private CheckMode checkMode;
    private int maxComponents;
    private int checkRadius;
    private boolean useActionBar;

    // Concurrent cache for area component counts
    private final ConcurrentHashMap<String, Integer> areaComponentCount = new ConcurrentHashMap<>();
    private ScheduledTask cleanupTask;

    public RedstoneLimiter(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();
        if (enabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startCleanupTask();
        }
    }

    private void loadConfig() {
        this.enabled = plugin.getConfig().getBoolean("redstoneOptimization.redstoneLimiter.enabled", true);
        if (!enabled) return;

        // Upper-cased before lookup, so "radius" is accepted; any other name falls back to CHUNK.
        String modeString = plugin.getConfig().getString("redstoneOptimization.redstoneLimiter.checkMode", "CHUNK");
        try {
            this.checkMode = CheckMode.valueOf(modeString.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Invalid check mode for RedstoneLimiter: " + modeString + ", defaulting to CHUNK")
                            .color(TextColor.color(0xFFFF00))));
            this.checkMode = CheckMode.CHUNK;
        }

        this.maxComponents = plugin.getConfig().getInt("redstoneOptimization.redstoneLimiter.maxComponents", 100);
        this.checkRadius = plugin.getConfig().getInt("redstoneOptimization.redstoneLimiter.checkRadius", 16);
        this.useActionBar = plugin.getConfig().getBoolean("redstoneOptimization.redstoneLimiter.useActionBar", true);
    }

    private void startCleanupTask() {
        if (!enabled) return;
        // Clear the count cache every 5 minutes
        cleanupTask = plugin.getServer().getGlobalRegionScheduler()
                .runAtFixedRate(plugin, (task) -> areaComponentCount.clear(), 6000L, 6000L);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!enabled || !isRedstoneComponent(event.getBlock().getType())) return;

        // The placed block is already in the world when this event fires, so the rescan counts it.
        // Example with maxComponents 100: 99 present plus the new one gives 100 and is allowed,
        // while 100 present gives 101 and the placement is cancelled.
        Location location = event.getBlock().getLocation();
        // Counted afresh with the placed block, as a cached count misses later placements
        areaComponentCount.remove(getAreaKey(location));
        if (isAreaOverLimit(location)) {
            event.setCancelled(true);
            // The block is taken back, so the count just cached holds one too many
            areaComponentCount.remove(getAreaKey(location));
            sendLimitMessage(event.getPlayer(), "placement");
        }
    }

    /**
     * MONITOR with ignoreCancelled runs last and only for breaks that go ahead, so a cancelled
     * break keeps the cached count.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // A removed component no longer counts, so its area is counted afresh
        if (!enabled || !isRedstoneComponent(event.getBlock().getType())) return;
        areaComponentCount.remove(getAreaKey(event.getBlock().getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRedstoneEvent(BlockRedstoneEvent event) {
        // Applies to every block's current change, not only listed components, and uses the cached
        // count when there is one.
        if (!enabled) return;

        Location location = event.getBlock().getLocation();
        // A HIGHEST-priority handler such as the one in DeactivateRedstone runs after this one.
        if (isAreaOverLimit(location)) {
            event.setNewCurrent(0);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!enabled || event.getClickedBlock() == null) return;

        // Physical and air actions are skipped; only clicks on a block are checked.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            if (!isRedstoneComponent(event.getClickedBlock().getType())) return;

            Location location = event.getClickedBlock().getLocation();
            if (isAreaOverLimit(location)) {
                event.setCancelled(true);
                sendLimitMessage(event.getPlayer(), "interaction");
            }
        }
    }

    /**
     * A cache miss runs a full scan on the calling thread. Later calls with any location that maps
     * to the same key reuse the result until it is removed or cleared.
     */
    private boolean isAreaOverLimit(Location location) {
        String areaKey = getAreaKey(location);

        // Check cached value first
        Integer cachedCount = areaComponentCount.get(areaKey);
        if (cachedCount != null) {
            // Over only above maxComponents, so with 100 a 100th block can be placed.
            return cachedCount > maxComponents;
        }

        // Count components and cache the result
        int componentCount = countRedstoneComponents(location);
        areaComponentCount.put(areaKey, componentCount);

        return componentCount > maxComponents;
    }

    private String getAreaKey(Location location) {
        if (checkMode == CheckMode.CHUNK) {
            Chunk chunk = location.getChunk();
            return location.getWorld().getName() + "_" + chunk.getX() + "_" + chunk.getZ();
        } else {
            // For radius mode, use a grid-based approach for better caching
            int gridSize = Math.max(1, checkRadius / 2);
            int gridX = Math.floorDiv(location.getBlockX(), gridSize) * gridSize;
            int gridZ = Math.floorDiv(location.getBlockZ(), gridSize) * gridSize;
            // The radius is part of the key, so a count taken with another radius is never reused.
            return location.getWorld().getName() + "_" + gridX + "_" + gridZ + "_r" + checkRadius;
        }
    }

    private int countRedstoneComponents(Location location) {
        int count = 0;

        if (checkMode == CheckMode.CHUNK) {
            // Chunk.getBlock takes chunk-relative x and z from 0 to 15; y runs from the minimum
            // height up to the maximum, which is not included.
            Chunk chunk = location.getChunk();
            World world = location.getWorld();

            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Example: a world with heights from -64 up to 320 has 384 layers, so one scan
                    // reads 16 × 16 × 384 = 98,304 blocks.
                    for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                        Block block = chunk.getBlock(x, y, z);
                        if (isRedstoneComponent(block.getType())) {
                            count++;
                        }
                    }
                }
            }
        } else {
            World world = location.getWorld();
            int centerX = location.getBlockX();
            int centerY = location.getBlockY();
            int centerZ = location.getBlockZ();

            // The sphere is centred on the location that missed the cache, not on the cell, and is
            // clipped at the world's height limits. Example: radius 16 loops over 33 × 33 × 33 =
            // 35,937 positions and counts only those within Euclidean distance 16.
            for (int x = centerX - checkRadius; x <= centerX + checkRadius; x++) {
                for (int y = Math.max(world.getMinHeight(), centerY - checkRadius);
                     y <= Math.min(world.getMaxHeight() - 1, centerY + checkRadius); y++) {
                    for (int z = centerZ - checkRadius; z <= centerZ + checkRadius; z++) {
                        double distance = Math.sqrt(Math.pow(x - centerX, 2) +
                                Math.pow(y - centerY, 2) +
                                Math.pow(z - centerZ, 2));

                        if (distance <= checkRadius) {
                            Block block = world.getBlockAt(x, y, z);
                            if (isRedstoneComponent(block.getType())) {
                                count++;
                            }
                        }
                    }
                }
            }
        }

        return count;
    }

    private void sendLimitMessage(Player player, String action) {
        // Example: "Redstone placement blocked! Too many redstone components in this chunk (limit:
        // 100)" in CHUNK mode, with "area" in RADIUS mode.
        String message = "§cRedstone " + action + " blocked! Too many redstone components in this " +
                (checkMode == CheckMode.CHUNK ? "chunk" : "area") + " (limit: " + maxComponents + ")";

        if (useActionBar) {
            player.sendActionBar(Component.text(message));
        } else {
            player.sendMessage(message);
        }
    }

    /**
     * Substring match on the material name, except TNT, which must match exactly; the word list
     * also includes rails, fence gates, note blocks and jukeboxes.
     */
    private static boolean isRedstoneComponent(Material material) {
        String materialName = material.name().toUpperCase();
        return materialName.contains("REDSTONE") ||
                materialName.contains("PISTON") ||
                materialName.contains("BUTTON") ||
                materialName.contains("LEVER") ||
                materialName.contains("PRESSURE_PLATE") ||
                materialName.contains("COMPARATOR") ||
                materialName.contains("REPEATER") ||
                materialName.contains("DISPENSER") ||
                materialName.contains("DROPPER") ||
                materialName.contains("HOPPER") ||
                materialName.contains("OBSERVER") ||
                materialName.contains("DAYLIGHT_DETECTOR") ||
                materialName.equals("TNT") ||
                materialName.contains("RAIL") ||
                materialName.contains("DOOR") ||
                materialName.contains("TRAPDOOR") ||
                materialName.contains("FENCE_GATE") ||
                materialName.contains("NOTE_BLOCK") ||
                materialName.contains("JUKEBOX");
    }

    /**
     * The handlers are unregistered before the cache is emptied, and any later instance starts
     * with an empty cache and rescans on demand.
     */
    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (cleanupTask != null && !cleanupTask.isCancelled()) {
            cleanupTask.cancel();
        }
        areaComponentCount.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * These getters return null or zero when the feature is disabled, because loadConfig returns
     * before setting the fields.
     */
    public CheckMode getCheckMode() {
        return checkMode;
    }

    public int getMaxComponents() {
        return maxComponents;
    }

    public int getCheckRadius() {
        return checkRadius;
    }
}
