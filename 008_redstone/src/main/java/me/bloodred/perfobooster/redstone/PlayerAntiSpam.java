package me.bloodred.perfobooster.redstone;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Counts clicks on redstone-like blocks per player and, after more than maxInteractions clicks
 * without a gap over one second, cancels further clicks until resetPeriod expires. Cancelling only
 * affects this plugin's event; the rules here hold only when enabled is true at construction.
 */
public class PlayerAntiSpam implements Listener {
    private final PerfoBooster plugin;
    private boolean playerAntiSpamEnabled;
    private int maxInteractions;
    private long resetPeriodMillis;
    private boolean useActionBar;

    // Concurrent storage for thread safety
    private final ConcurrentHashMap<UUID, PlayerSpamData> playerData = new ConcurrentHashMap<>();
    private ScheduledTask blacklistCleanupTask;

    /**
     * Mutable per-player state, read and written from the event thread and from the async cleanup
     * task; the map is concurrent but the fields are not, so the click handler and the cleanup
     * task change them under the listener's lock.
     */
    private static class PlayerSpamData {
        public int interactions = 0;
        public long lastInteraction = 0;
        public long blacklistedUntil = 0;
        public boolean isBlacklisted = false;
        public boolean notificationSent = false;
    }

    public PlayerAntiSpam(PerfoBooster plugin) {
        this.plugin = plugin;
        // Config must load before the enabled check below, because it decides whether listeners
        // and the cleanup task exist at all.
        loadConfig();
        if (playerAntiSpamEnabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startScheduledTasks();
        }
    }

    private void loadConfig() {
        playerAntiSpamEnabled = plugin.getConfig().getBoolean("redstoneOptimization.playerAntiSpam.enabled", true);
        if (!playerAntiSpamEnabled) return;

        maxInteractions = plugin.getConfig().getInt("redstoneOptimization.playerAntiSpam.maxInteractions", 15);
        int resetPeriodTicks = plugin.getConfig().getInt("redstoneOptimization.playerAntiSpam.resetPeriod", 20);
        // Ticks become milliseconds at 50 ms per tick, so the default 20 ticks is a 1000 ms block;
        // the long literal keeps large tick counts from overflowing int.
        resetPeriodMillis = resetPeriodTicks * 50L; // Convert ticks to milliseconds
        useActionBar = plugin.getConfig().getBoolean("redstoneOptimization.playerAntiSpam.useActionBar", true);
    }

    private void startScheduledTasks() {
        if (!playerAntiSpamEnabled) return;

        // Schedule cleanup task using AsyncScheduler
        blacklistCleanupTask = plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, (task) -> {
            long currentTime = System.currentTimeMillis();
            // Runs off the main thread, under the lock the click handler holds; blacklisted entries
            // are never dropped here, so an ended block must first be reset below and then sit idle
            // 30 seconds before removal.
            synchronized (this) {
                playerData.entrySet().removeIf(entry -> {
                    PlayerSpamData data = entry.getValue();
                    UUID playerId = entry.getKey();

                    // Remove inactive player data after 30 seconds of inactivity
                    if (!data.isBlacklisted && currentTime - data.lastInteraction > 30000) {
                        return true;
                    }

                    // Handle expired blacklists
                    if (data.isBlacklisted && currentTime >= data.blacklistedUntil) {
                        data.isBlacklisted = false;
                        data.interactions = 0;
                        data.blacklistedUntil = 0;
                        data.notificationSent = false;

                        Player player = plugin.getServer().getPlayer(playerId);
                        if (player != null && player.isOnline()) {
                            sendMessage(player, Component.text("You can now use redstone again!")
                                .color(TextColor.color(0x00FF00)));
                        }
                        return false;
                    }
                    return false;
                });
            }
        }, 100, 100, TimeUnit.MILLISECONDS); // Check every 100ms
    }

    @EventHandler
    public synchronized void onPlayerInteract(PlayerInteractEvent event) {
        if (!playerAntiSpamEnabled) return;

        // Skip if action is not right click block or left click block
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK &&
            event.getAction() != Action.LEFT_CLICK_BLOCK) return;

        // Skip if block is not redstone related
        if (event.getClickedBlock() == null ||
            !isRedstoneRelated(event.getClickedBlock().getType().name())) return;

        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // Creates the entry on first matching click, so a player who never touches redstone has no
        // data.
        PlayerSpamData data = playerData.computeIfAbsent(playerId, k -> new PlayerSpamData());

        // Check if player is blacklisted
        if (data.isBlacklisted) {
            if (currentTime < data.blacklistedUntil) {
                event.setCancelled(true);
                // Only the first blocked click per blacklist sends a message, so spam clicks do
                // not flood the action bar or chat.
                if (!data.notificationSent) {
                    // Integer division rounds down, so 1999 ms left shows as 1 second and under
                    // one second shows 0.
                    long remainingSeconds = (data.blacklistedUntil - currentTime) / 1000;
                    sendMessage(player, Component.text(
                        "You are temporarily blocked from using redstone! " +
                        remainingSeconds + " seconds remaining.")
                        .color(TextColor.color(0xFF0000)));
                    data.notificationSent = true;
                }
                return;
            } else {
                // Reset blacklist status if time has expired
                data.isBlacklisted = false;
                data.interactions = 0;
                data.blacklistedUntil = 0;
                data.notificationSent = false;
                sendMessage(player, Component.text(
                    "You can now use redstone again!")
                    .color(TextColor.color(0x00FF00)));
            }
        }

        // Reset counter if last interaction was more than 1 second ago
        if (currentTime - data.lastInteraction > 1000) {
            data.interactions = 0;
        }

        // Increment interaction counter
        data.interactions++;
        data.lastInteraction = currentTime;

        // Check if player has exceeded the maximum interactions
        if (data.interactions > maxInteractions) {
            data.isBlacklisted = true;
            data.blacklistedUntil = currentTime + resetPeriodMillis;
            data.interactions = 0;
            data.notificationSent = false;

            event.setCancelled(true);
            // Rounded down, so a period under 20 ticks reports 0 seconds.
            long blacklistSeconds = resetPeriodMillis / 1000;
            sendMessage(player, Component.text(
                "You have been temporarily blocked from using redstone for " +
                blacklistSeconds + " seconds due to spam!")
                .color(TextColor.color(0xFF0000)));

            // Log the blacklist event
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                .append(Component.text("Player " + player.getName() +
                " has been blacklisted for redstone spam for " +
                blacklistSeconds + " seconds")
                .color(TextColor.color(0xFF0000))));
        }
    }

    // Handle player quit to clean up data
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!playerAntiSpamEnabled) return;

        // Remove player from tracking if they are not blacklisted
        UUID playerId = event.getPlayer().getUniqueId();
        PlayerSpamData data = playerData.get(playerId);
        // Blacklisted players stay tracked after leaving so rejoining does not lift the block
        // early.
        if (data != null && !data.isBlacklisted) {
            playerData.remove(playerId);
        }
    }

    private void sendMessage(Player player, Component message) {
        if (useActionBar) {
            player.sendActionBar(message);
        } else {
            player.sendMessage(message);
        }
    }


    /**
     * Substring match on the material name, so any name containing these words counts; "DOOR"
     * already covers every "TRAPDOOR".
     */
    private static boolean isRedstoneRelated(String blockType) {
        String upperType = blockType.toUpperCase();
        return upperType.contains("REDSTONE") ||
               upperType.contains("PISTON") ||
               upperType.contains("BUTTON") ||
               upperType.contains("LEVER") ||
               upperType.contains("PRESSURE_PLATE") ||
               upperType.contains("DOOR") ||
               upperType.contains("TRAPDOOR") ||
               upperType.contains("COMPARATOR") ||
               upperType.contains("REPEATER") ||
               upperType.contains("DISPENSER") ||
               upperType.contains("DROPPER") ||
               upperType.contains("HOPPER") ||
               upperType.contains("OBSERVER") ||
               upperType.contains("DAYLIGHT_DETECTOR") ||
               upperType.contains("TNT");
    }

    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (blacklistCleanupTask != null && !blacklistCleanupTask.isCancelled()) {
            blacklistCleanupTask.cancel();
        }
        playerData.clear();
    }

    public boolean isEnabled() { return playerAntiSpamEnabled; }

}
