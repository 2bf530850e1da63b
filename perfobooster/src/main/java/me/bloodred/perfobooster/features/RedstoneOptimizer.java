/*
 * Limits redstone activity in two ways. Physics events on blocks whose material name matches a
 * list of redstone-like words count against a shared per-tick budget, which a one-tick global task
 * resets to zero; events past the budget are cancelled. Player clicks on such blocks are counted
 * per player, and a burst above the limit puts the player on a timed blacklist that cancels their
 * clicks. A second task every five seconds lifts expired blacklists and drops idle entries, and
 * public methods let other code query and clear blacklists.
 */
package me.bloodred.perfobooster.features;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class RedstoneOptimizer implements Listener {
    private final PerfoBooster plugin;
    private ScheduledTask resetTask;
    private ScheduledTask blacklistCleanupTask;

    // Configuration
    private boolean throttleEnabled;
    private int maxUpdatesPerTick;
    /**
     * Incremented by matching physics events and zeroed by the per-tick reset task, so it holds
     * the count since the last reset.
     */
    private final AtomicInteger currentTickUpdates = new AtomicInteger(0);

    private boolean playerAntiSpamEnabled;
    private int maxInteractions;
    private long resetPeriodMillis;
    private boolean useActionBar;
    /**
     * One entry per player UUID, created on their first click on a matching block and removed on
     * quit, by the cleanup task or at shutdown.
     */
    private final ConcurrentHashMap<UUID, PlayerSpamData> playerData = new ConcurrentHashMap<>();

    /**
     * Mutable per-player state: isBlacklisted together with blacklistedUntil marks a block, and
     * notificationSent limits the "blocked" message to one per block.
     */
    private static class PlayerSpamData {
        public int interactions = 0;
        public long lastInteraction = 0;
        public long blacklistedUntil = 0;
        public boolean isBlacklisted = false;
        public boolean notificationSent = false; // To avoid spamming messages
    }

    public RedstoneOptimizer(PerfoBooster plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        loadConfig();
        startScheduledTasks();
    }

    private void loadConfig() {
        // Load throttle config
        throttleEnabled = plugin.getConfig().getBoolean("redstoneOptimization.throttleRedstoneTicks.enabled", true);
        maxUpdatesPerTick = plugin.getConfig().getInt("redstoneOptimization.throttleRedstoneTicks.maxUpdatesPerTick", 100);

        // Load anti-spam config
        playerAntiSpamEnabled = plugin.getConfig().getBoolean("redstoneOptimization.playerAntiSpam.enabled", true);
        maxInteractions = plugin.getConfig().getInt("redstoneOptimization.playerAntiSpam.maxInteractions", 15);
        int resetPeriodTicks = plugin.getConfig().getInt("redstoneOptimization.playerAntiSpam.resetPeriod", 20);
        // The default of 20 ticks gives 1000 ms, so a blacklist lasts one second unless configured
        // longer.
        resetPeriodMillis = resetPeriodTicks * 50L; // Convert ticks to milliseconds (50 ms per tick)
        useActionBar = plugin.getConfig().getBoolean("redstoneOptimization.playerAntiSpam.useActionBar", true);
    }

    @EventHandler
    public void onBlockPhysics(BlockPhysicsEvent event) {
        if (!throttleEnabled) return;

        // Reset counter each tick (handled by scheduled task)
        if (currentTickUpdates.get() == 0) {
            // We'll reset in the scheduled task
        }

        // Check if this is a redstone-related block
        if (isRedstoneRelated(event.getBlock().getType().name())) {
            // Only matching blocks are counted; with the default of 100, the 101st matching
            // physics event in a tick and every later one until the reset are cancelled.
            if (currentTickUpdates.incrementAndGet() > maxUpdatesPerTick) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public synchronized void onPlayerInteract(PlayerInteractEvent event) {
        if (!playerAntiSpamEnabled) return;

        // Only handle right/left clicks on blocks
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        // Check if the clicked block is redstone-related
        if (event.getClickedBlock() == null || !isRedstoneRelated(event.getClickedBlock().getType().name())) {
            return;
        }

        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // Creates the entry the first time a player clicks a matching block.
        PlayerSpamData data = playerData.computeIfAbsent(playerId, k -> new PlayerSpamData());

        // Check if player is blacklisted
        if (data.isBlacklisted) {
            if (currentTime < data.blacklistedUntil) {
                event.setCancelled(true);
                if (!data.notificationSent) {
                    // Integer division rounds down, so 2,900 ms left shows as 2 seconds and
                    // anything under one second shows as 0.
                    long remainingSeconds = (data.blacklistedUntil - currentTime) / 1000;
                    sendMessage(player, "§cYou are temporarily blocked from using redstone! " +
                            remainingSeconds + " seconds remaining.");
                    data.notificationSent = true;
                }
                return;
            } else {
                // Blacklist time is over, reset data
                data.isBlacklisted = false;
                data.interactions = 0;
                data.blacklistedUntil = 0;
                data.notificationSent = false;
                sendMessage(player, "§aYou can now use redstone again!");
                plugin.getLogger().info("Removed redstone blacklist for player: " + player.getName());
            }
        }

        // Reset the count after more than 1 second without interaction
        if (currentTime - data.lastInteraction > 1000) {
            // The count restarts only after a gap of over a second, so clicks spaced under a
            // second apart keep adding up. With the default limit of 15, the sixteenth such click
            // triggers the blacklist.
            data.interactions = 0;
        }

        data.interactions++;
        data.lastInteraction = currentTime;

        // Check if blacklist is needed
        if (data.interactions > maxInteractions) {
            // The click that crosses the limit is itself cancelled, and the count is zeroed so a
            // fresh burst is needed once the block ends.
            data.isBlacklisted = true;
            data.blacklistedUntil = currentTime + resetPeriodMillis;
            data.interactions = 0; // Reset interactions count
            data.notificationSent = false;
            event.setCancelled(true);

            // Send message to player
            long blacklistSeconds = resetPeriodMillis / 1000;
            // The division rounds down, so the default 1000 ms reports 1 second and 1500 ms would
            // also report 1.
            sendMessage(player, "§cYou have been temporarily blocked from using redstone for " +
                    blacklistSeconds + " seconds due to spam!");
            plugin.getLogger().warning("Player " + player.getName() + " has been blacklisted for redstone spam for " +
                    blacklistSeconds + " seconds");
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        PlayerSpamData data = playerData.get(playerId);

        // Remove player data only if they are not blacklisted
        if (data != null && !data.isBlacklisted) {
            // Blacklisted entries are kept so the block still applies if the player rejoins before
            // it ends; the cleanup task removes them later, once lifted and idle.
            playerData.remove(playerId);
        }
    }

    private void sendMessage(Player player, String message) {
        // Which channel is used is fixed at config load by useActionBar.
        if (useActionBar) {
            // Action bar message
            player.sendActionBar(message);
        } else {
            // Regular chat message
            player.sendMessage(message);
        }
    }

    private boolean isRedstoneRelated(String blockType) {
        // Matches substrings of the material name, so OAK_TRAPDOOR, IRON_DOOR and STICKY_PISTON
        // all match, as does any name containing REDSTONE.
        return blockType.contains("REDSTONE") ||
                blockType.contains("PISTON") ||
                blockType.contains("BUTTON") ||
                blockType.contains("LEVER") ||
                blockType.contains("PRESSURE_PLATE") ||
                blockType.contains("DOOR") ||
                blockType.contains("TRAPDOOR") ||
                blockType.contains("COMPARATOR") ||
                blockType.contains("REPEATER") ||
                blockType.contains("DISPENSER") ||
                blockType.contains("DROPPER") ||
                blockType.contains("HOPPER") ||
                blockType.contains("OBSERVER") ||
                blockType.contains("DAYLIGHT_DETECTOR") ||
                blockType.contains("TNT");
    }

    /**
     * The reset task is scheduled even when throttling is off, while the cleanup task exists only
     * if anti-spam was enabled at load; both handles are kept for shutdown.
     */
    private void startScheduledTasks() {
        // Reset throttle counter every tick
        resetTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> currentTickUpdates.set(0), 1L, 1L);

        // Periodically clean up expired blacklists (every 5 seconds)
        if (playerAntiSpamEnabled) {
            blacklistCleanupTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> {
                long currentTime = System.currentTimeMillis();

                // Clean up expired blacklists, under the lock the click handler holds
                synchronized (this) {
                    // Unblocked entries go after 30 s without a click. Expired blacklists are
                    // cleared in place and kept, so those entries leave on a later run once they
                    // have been idle for 30 s.
                    playerData.entrySet().removeIf(entry -> {
                        PlayerSpamData data = entry.getValue();
                        UUID playerId = entry.getKey();

                        // Remove player data if no blacklist and last interaction was more than 30 seconds ago
                        if (!data.isBlacklisted && currentTime - data.lastInteraction > 30000) {
                            return true;
                        }

                        // Remove blacklist if it has expired
                        if (data.isBlacklisted && currentTime >= data.blacklistedUntil) {
                            data.isBlacklisted = false;
                            data.interactions = 0;
                            data.blacklistedUntil = 0;
                            data.notificationSent = false;

                            // Try to send message if player is online
                            Player player = plugin.getServer().getPlayer(playerId);
                            // The player may be offline, because quitting keeps blacklisted
                            // entries.
                            if (player != null && player.isOnline()) {
                                sendMessage(player, "§aYou can now use redstone again!");
                            }

                            plugin.getLogger().info("Automatically removed expired redstone blacklist for UUID: " + playerId);
                        }

                        return false;
                    });
                }
            }, 100L, 100L); // Every 5 seconds
        }
    }

    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (resetTask != null) {
            resetTask.cancel();
        }
        // This handle is null when anti-spam was disabled at load, since the cleanup task is never
        // created then.
        if (blacklistCleanupTask != null) {
            blacklistCleanupTask.cancel();
        }
        playerData.clear();
    }

    // Checks whether a player is currently blacklisted
    public boolean isPlayerBlacklisted(UUID playerId) {
        PlayerSpamData data = playerData.get(playerId);
        if (data == null) return false;

        // Check if blacklist has expired
        if (data.isBlacklisted && System.currentTimeMillis() >= data.blacklistedUntil) {
            data.isBlacklisted = false;
            data.blacklistedUntil = 0;
            data.interactions = 0;
            data.notificationSent = false;
            return false;
        }

        return data.isBlacklisted;
    }

    // Method to get the number of interactions
    public int getPlayerInteractions(UUID playerId) {
        PlayerSpamData data = playerData.get(playerId);
        return data != null ? data.interactions : 0;
    }

    // Method to get remaining blacklist time (in milliseconds)
    public long getBlacklistTimeRemaining(UUID playerId) {
        PlayerSpamData data = playerData.get(playerId);
        if (data != null && data.isBlacklisted) {
            long remaining = data.blacklistedUntil - System.currentTimeMillis();
            // Clamped at zero for a blacklist whose time has passed but which has not yet been
            // lifted.
            return Math.max(0, remaining);
        }
        return 0;
    }

    // Method to manually clear a player's blacklist
    public void clearPlayerBlacklist(UUID playerId) {
        // Only an existing entry is reset; an unknown UUID does nothing and is not logged.
        PlayerSpamData data = playerData.get(playerId);
        if (data != null) {
            data.isBlacklisted = false;
            data.blacklistedUntil = 0;
            data.interactions = 0;
            data.notificationSent = false;

            // Send message to player if online
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null && player.isOnline()) {
                sendMessage(player, "§aYour redstone blacklist has been cleared by an administrator!");
            }

            plugin.getLogger().info("Manually cleared redstone blacklist for UUID: " + playerId);
        }
    }

    // Clears every active blacklist
    public void clearAllBlacklists() {
        int cleared = 0;
        // Resets entries without messaging players, and logs how many had been blacklisted.
        for (PlayerSpamData data : playerData.values()) {
            if (data.isBlacklisted) {
                data.isBlacklisted = false;
                data.blacklistedUntil = 0;
                data.interactions = 0;
                data.notificationSent = false;
                cleared++;
            }
        }
        plugin.getLogger().info("Cleared " + cleared + " redstone blacklists");
    }
}
