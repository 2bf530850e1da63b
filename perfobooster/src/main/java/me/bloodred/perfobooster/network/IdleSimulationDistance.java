package me.bloodred.perfobooster.network;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Reduces simulation distance for idle players
 */
public class IdleSimulationDistance implements Listener {
    
    private final PerfoBooster plugin;
    private ScheduledTask task;
    
    // Configuration values
    private boolean idleSimulationDistanceEnabled;
    private long idleThresholdTicks;
    private int idleSimulationDistance;
    private int defaultSimulationDistance;
    private boolean debugMode;
    
    // Activity tracking
    private final Map<UUID, PlayerActivityData> playerActivityMap = new ConcurrentHashMap<>();
    
    /**
     * Constructor for IdleSimulationDistance
     * @param plugin The main plugin instance
     */
    public IdleSimulationDistance(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();
        
        if (idleSimulationDistanceEnabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startIdleCheckTask();
        }
    }
    
    /**
     * Load configuration
     */
    private void loadConfig() {
        idleSimulationDistanceEnabled = plugin.getConfig().getBoolean("playerNetworkOptimization.idleSimulationDistance.enabled", true);
        
        if (!idleSimulationDistanceEnabled) {
            return;
        }
        
        int idleThresholdSeconds = plugin.getConfig().getInt("playerNetworkOptimization.idleSimulationDistance.idleThresholdSeconds", 30);
        // Seconds are stored as ticks at 20 per second, then turned back into milliseconds at 50
        // per tick; the default 30 s gives 600 ticks and 30000 ms.
        idleThresholdTicks = idleThresholdSeconds * 20L; // Convert to ticks
        
        idleSimulationDistance = plugin.getConfig().getInt("playerNetworkOptimization.idleSimulationDistance.idleSimulationDistance", 1);
        defaultSimulationDistance = plugin.getConfig().getInt("playerNetworkOptimization.idleSimulationDistance.defaultSimulationDistance", 10);
        debugMode = plugin.getConfig().getBoolean("debug", false);
        
        // Ensure minimum values
        if (idleThresholdTicks < 20) {
            idleThresholdTicks = 20;
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Idle threshold too low, set to minimum 1 second").color(TextColor.color(0xFFFF00))
            ));
        }
        
        if (idleSimulationDistance < 1) {
            idleSimulationDistance = 1;
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Idle simulation distance too low, set to minimum 1").color(TextColor.color(0xFFFF00))
            ));
        }
        
        if (defaultSimulationDistance < 1) {
            // An invalid default falls back to 10 rather than being clamped to 1, unlike the idle
            // distance above.
            defaultSimulationDistance = 10;
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Default simulation distance invalid, set to 10").color(TextColor.color(0xFFFF00))
            ));
        }
    }
    
    /**
     * Start the idle check task
     */
    private void startIdleCheckTask() {
        if (!idleSimulationDistanceEnabled) {
            return;
        }
        
        // Check for idle players every 5 ticks
        task = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, scheduledTask -> checkIdlePlayers(), 5L, 5L);
    }
    
    /**
     * Check for idle players and adjust their simulation distance
     */
    private void checkIdlePlayers() {
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }
        
        // Wall-clock milliseconds are used for idle timing, not ticks, so lag spikes do not extend
        // the idle threshold.
        long currentTime = System.currentTimeMillis();
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.isOnline()) {
                continue;
            }
            
            UUID playerId = player.getUniqueId();
            PlayerActivityData activityData = playerActivityMap.get(playerId);
            
            if (activityData == null) {
                // Initialize activity data for new players
                activityData = new PlayerActivityData();
                activityData.lastActivityTime = currentTime;
                activityData.isIdle = false;
                // A player first seen here only gets a baseline this pass; idleness is judged from
                // the next pass on, and their current distance is recorded as the value to restore
                // later.
                activityData.originalSimulationDistance = getPlayerSimulationDistance(player);
                playerActivityMap.put(playerId, activityData);
                continue;
            }
            
            // Check if player has been idle for longer than the threshold
            long timeSinceLastActivity = currentTime - activityData.lastActivityTime;
            long idleThresholdMs = idleThresholdTicks * 50L; // Convert ticks to milliseconds
            
            // isIdle is flipped on the checking thread before the region task runs, so this loop
            // does not schedule the same change twice.
            if (!activityData.isIdle && timeSinceLastActivity >= idleThresholdMs) {
                // Player just became idle
                setPlayerIdle(player, activityData);
            } else if (activityData.isIdle && timeSinceLastActivity < idleThresholdMs) {
                // Player is no longer idle
                setPlayerActive(player, activityData);
            }
        }
    }
    
    /**
     * Set a player as idle and reduce their simulation distance
     * @param player The player to set as idle
     * @param activityData The player's activity data
     */
    private void setPlayerIdle(Player player, PlayerActivityData activityData) {
        activityData.isIdle = true;
        
        // Schedule the actual simulation distance change on the player's region
        plugin.getServer().getRegionScheduler().execute(plugin, player.getLocation(), () -> {
            if (player.isOnline()) {
                if (!setPlayerSimulationDistance(player, idleSimulationDistance)) {
                    // Not lowered: marked active again so the next check retries
                    activityData.isIdle = false;
                    return;
                }
                
                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                        Component.text("Player " + player.getName() + " is now idle, simulation distance set to " + idleSimulationDistance).color(TextColor.color(0xFFFF00))
                    ));
                }
            }
        });
    }
    
    /**
     * Set a player as active and restore their simulation distance
     * @param player The player to set as active
     * @param activityData The player's activity data
     */
    private void setPlayerActive(Player player, PlayerActivityData activityData) {
        activityData.isIdle = false;
        
        // Schedule the actual simulation distance change on the player's region
        plugin.getServer().getRegionScheduler().execute(plugin, player.getLocation(), () -> {
            if (player.isOnline()) {
                if (!setPlayerSimulationDistance(player, activityData.originalSimulationDistance)) {
                    // Not restored: marked idle again so the next check retries
                    activityData.isIdle = true;
                    return;
                }
                
                if (debugMode) {
                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                        Component.text("Player " + player.getName() + " is now active, simulation distance restored to " + activityData.originalSimulationDistance).color(TextColor.color(0x00FF00))
                    ));
                }
            }
        });
    }
    
    /**
     * Update a player's activity timestamp
     * @param player The player to update
     */
    private void updatePlayerActivity(Player player) {
        if (!idleSimulationDistanceEnabled) {
            return;
        }
        
        UUID playerId = player.getUniqueId();
        // Activity can arrive before the check task or the join handler has made an entry, so the
        // entry is created on demand with the current distance as the value to restore.
        PlayerActivityData activityData = playerActivityMap.computeIfAbsent(playerId, k -> {
            PlayerActivityData data = new PlayerActivityData();
            data.originalSimulationDistance = getPlayerSimulationDistance(player);
            return data;
        });
        
        activityData.lastActivityTime = System.currentTimeMillis();
        
        // If player was idle, make them active again
        if (activityData.isIdle) {
            // Restores at once on activity instead of waiting for the next 5-tick check.
            setPlayerActive(player, activityData);
        }
    }
    
    /**
     * Get a player's current simulation distance
     * @param player The player
     * @return The simulation distance
     */
    private int getPlayerSimulationDistance(Player player) {
        try {
            // If the call fails, the configured default is recorded as the distance to restore.
            return player.getSimulationDistance();
        } catch (Exception e) {
            // Fallback to default if there's an error getting the value
            return defaultSimulationDistance;
        }
    }
    
    /**
     * Set a player's simulation distance
     * @param player The player
     * @param distance The simulation distance
     * @return Whether the distance was set
     */
    private boolean setPlayerSimulationDistance(Player player, int distance) {
        try {
            player.setSimulationDistance(distance);
            return true;
        } catch (Exception e) {
            if (debugMode) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Failed to set simulation distance for " + player.getName() + ": " + e.getMessage()).color(TextColor.color(0xFF0000))
                ));
            }
            return false;
        }
    }
    
    // Event handlers to track player activity
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Only update activity if the player actually moved (not just rotated)
        if (event.getFrom().distanceSquared(event.getTo()) > 0.01) {
            updatePlayerActivity(event.getPlayer());
        }
    }
    
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // This event fires off the main thread; the concurrent map and the region-scheduled change
        // keep that usable from here.
        updatePlayerActivity(event.getPlayer());
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        updatePlayerActivity(event.getPlayer());
    }
    
    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        updatePlayerActivity(event.getPlayer());
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player) {
            updatePlayerActivity((Player) event.getWhoClicked());
        }
    }
    
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        updatePlayerActivity(event.getPlayer());
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        updatePlayerActivity(event.getPlayer());
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        PlayerActivityData activityData = new PlayerActivityData();
        activityData.lastActivityTime = System.currentTimeMillis();
        activityData.isIdle = false;
        activityData.originalSimulationDistance = getPlayerSimulationDistance(player);
        // Replaces any entry left from earlier, so the restore value is re-read at each join.
        playerActivityMap.put(playerId, activityData);
        
        if (debugMode) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Player " + player.getName() + " joined, tracking activity").color(TextColor.color(0x00FF00))
            ));
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // The entry is dropped without restoring the distance; a player who quits while idle keeps
        // no record here.
        playerActivityMap.remove(playerId);
        
        if (debugMode) {
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Player " + event.getPlayer().getName() + " left, stopped tracking activity").color(TextColor.color(0xFFFF00))
            ));
        }
    }
    
    /**
     * Shutdown the optimization and restore idle players' simulation distances
     */
    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
        
        // Restore idle players to their original simulation distance
        for (Map.Entry<UUID, PlayerActivityData> entry : playerActivityMap.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
                PlayerActivityData data = entry.getValue();
                if (data.isIdle) {
                    // Runs directly rather than through the region scheduler, since the scheduler
                    // may no longer accept tasks during shutdown.
                    setPlayerSimulationDistance(player, data.originalSimulationDistance);
                }
            }
        }
        
        playerActivityMap.clear();
    }
    
    /**
     * Check if idle simulation distance is enabled
     * @return true if enabled
     */
    public boolean isEnabled() {
        return idleSimulationDistanceEnabled;
    }
    
    /**
     * Get the number of active players
     * @return Number of active players
     */
    public int getActivePlayerCount() {
        // Counts only tracked players, so a player online but not yet seen by the check task or
        // any event is in neither count.
        return (int) playerActivityMap.values().stream()
                .filter(data -> !data.isIdle)
                .count();
    }
    
    /**
     * Get the number of idle players
     * @return Number of idle players
     */
    public int getIdlePlayerCount() {
        return (int) playerActivityMap.values().stream()
                .filter(data -> data.isIdle)
                .count();
    }
    
    /**
     * Data class for player activity tracking; event threads and the check task share it
     */
    private static class PlayerActivityData {
        volatile long lastActivityTime;
        volatile boolean isIdle;
        int originalSimulationDistance;
    }
}
