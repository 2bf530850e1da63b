/*
 * Rate-limits players' clicks on blocks whose material name looks redstone-related, and blocks a
 * player's clicks for a configured period after they exceed the limit. Per-player counters live in
 * one concurrent map keyed by UUID: the click handler creates and updates entries, the quit
 * handler drops non-blacklisted ones, and an async task running every 100 ms expires blacklists
 * and prunes stale entries. The click handler is a synchronized method and the cleanup task locks
 * the same instance, so those two never change an entry at the same time. The constructor loads
 * the config and registers the listeners and task only when the feature is enabled.
 */
package me.bloodred.perfobooster.redstone;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Prevents players from rapidly activating redstone components.
 * Implements a blacklist system for players who exceed redstone interaction rate limits.
 */
public class PlayerAntiSpam implements Listener {

    private final PerfoBooster plugin;

    // Anti-spam settings
    private boolean playerAntiSpamEnabled;
    /**
     * A player is blacklisted on the click that takes the count above this value, so with the
     * default 15 the 16th counted click triggers it.
     */
    private int maxInteractions;
    /**
     * Length of a blacklist, converted from the configured ticks at 50 ms each.
     */
    private long resetPeriodMillis;
    private boolean useActionBar;
    private Set<Material> featureExcludedComponents;

    // Per-player data storage using ConcurrentHashMap
    private final ConcurrentHashMap<UUID, PlayerSpamData> playerData = new ConcurrentHashMap<>();

    private ScheduledTask blacklistCleanupTask;

    // Player spam data structure
    private static class PlayerSpamData {
        /**
         * Clicks counted in the current window; reset when more than 1000 ms pass between clicks,
         * on blacklisting, and on blacklist expiry.
         */
        public int interactions = 0;
        /**
         * Time of the last counted click; clicks rejected during a blacklist do not update it, and
         * the cleanup task uses it to find entries idle for over 30 seconds.
         */
        public long lastInteraction = 0;
        public long blacklistedUntil = 0;
        public boolean isBlacklisted = false;
        /**
         * Makes the "blocked" message go out once per blacklist, on the first rejected click.
         */
        public boolean notificationSent = false;
    }

    public PlayerAntiSpam(PerfoBooster plugin) {
        this.plugin = plugin;

        loadConfig();

        if (playerAntiSpamEnabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startScheduledTasks();
        }
    }

    /**
     * Loads player anti-spam configuration
     */
    private void loadConfig() {
        playerAntiSpamEnabled = plugin.getConfig().getBoolean("redstoneOptimization.playerAntiSpam.enabled", true);
        if (!playerAntiSpamEnabled) return;

        maxInteractions = plugin.getConfig().getInt("redstoneOptimization.playerAntiSpam.maxInteractions", 15);

        // Convert ticks to milliseconds
        int resetPeriodTicks = plugin.getConfig().getInt("redstoneOptimization.playerAntiSpam.resetPeriod", 20);
        // Example: the default 20 ticks gives 1000 ms, so by default a blacklist lasts one second.
        resetPeriodMillis = resetPeriodTicks * 50L; // 50ms per tick

        useActionBar = plugin.getConfig().getBoolean("redstoneOptimization.playerAntiSpam.useActionBar", true);

        featureExcludedComponents = new HashSet<>();
        List<String> featureExcludedComponentNames = plugin.getConfig().getStringList("redstoneOptimization.playerAntiSpam.excludedComponents");
        for (String componentName : featureExcludedComponentNames) {
            try {
                Material material = Material.valueOf(componentName.toUpperCase());
                featureExcludedComponents.add(material);
            } catch (IllegalArgumentException e) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Invalid feature excluded component in playerAntiSpam config: " + componentName).color(TextColor.color(0xFF0000))));
            }
        }
    }

    /**
     * Starts scheduled tasks for blacklist cleanup
     */
    private void startScheduledTasks() {
        if (!playerAntiSpamEnabled) return;

        // Starts after 100 ms and repeats every 100 ms off the main thread, so an expired
        // blacklist is noticed within about 100 ms even if the player never clicks again.
        blacklistCleanupTask = plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, task -> {
            long currentTime = System.currentTimeMillis();

            // Use removeIf for automatic cleanup, under the lock the click handler holds
            synchronized (this) {
                playerData.entrySet().removeIf(entry -> {
                    PlayerSpamData data = entry.getValue();
                    UUID playerId = entry.getKey();

                    // Remove old non-blacklisted entries
                    if (!data.isBlacklisted && currentTime - data.lastInteraction > 30000) {
                        return true;
                    }

                    // Update blacklist status
                    if (data.isBlacklisted && currentTime >= data.blacklistedUntil) {
                        data.isBlacklisted = false;
                        data.interactions = 0;
                        data.blacklistedUntil = 0;
                        data.notificationSent = false;

                        // Send unblock notification
                        Player player = plugin.getServer().getPlayer(playerId);
                        if (player != null && player.isOnline()) {
                            Map<String, String> placeholders = new HashMap<>();
                            placeholders.put("player", player.getName());
                            plugin.getMessageManager().sendRedstoneAntiSpamMessage(player, "unblocked", placeholders, useActionBar);
                        }
                        return false;
                    }

                    return false;
                });
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Monitors player interactions with redstone components
     */
    @EventHandler
    public synchronized void onPlayerInteract(PlayerInteractEvent event) {
        if (!playerAntiSpamEnabled) return;

        // Only interested in right and left clicks on blocks
        if ((event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_BLOCK) ||
                event.getClickedBlock() == null) {
            return;
        }

        // Only track redstone-related blocks
        if (!isRedstoneRelated(event.getClickedBlock().getType().name())) {
            return;
        }

        // Exclusions are checked after the name test, so listing a material only matters if its
        // name already matches there.
        if (featureExcludedComponents.contains(event.getClickedBlock().getType())) {
            return;
        }

        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // Get or create player data
        PlayerSpamData data = playerData.computeIfAbsent(playerId, k -> new PlayerSpamData());

        // If player is already blacklisted
        if (data.isBlacklisted) {
            // A click during the blacklist is cancelled and returns before the counting below, so
            // it neither adds to the count nor extends the blacklist.
            if (currentTime < data.blacklistedUntil) {
                // Still blacklisted, cancel the event
                event.setCancelled(true);

                // Send notification on first attempt
                if (!data.notificationSent) {
                    // Whole seconds by integer division, e.g. 1500 ms left is shown as 1.
                    long remainingSeconds = (data.blacklistedUntil - currentTime) / 1000;

                    // Use message manager
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("player", player.getName());
                    placeholders.put("remaining_seconds", String.valueOf(remainingSeconds));
                    plugin.getMessageManager().sendRedstoneAntiSpamMessage(player, "blocked", placeholders, useActionBar);

                    data.notificationSent = true;
                }

                return;
            } else {
                // Blacklist expired, reset
                data.isBlacklisted = false;
                // Whichever of this branch or the cleanup task sees the expiry first resets the
                // entry under the shared lock. The other then finds it no longer blacklisted, so
                // only one "unblocked" message is sent. After the reset, this click falls through
                // and is counted as the first of a new window.
                data.interactions = 0;
                data.blacklistedUntil = 0;
                data.notificationSent = false;

                // Send unblock notification
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", player.getName());
                plugin.getMessageManager().sendRedstoneAntiSpamMessage(player, "unblocked", placeholders, useActionBar);
            }
        }

        // Reset counter if it's a new interaction period
        if (currentTime - data.lastInteraction > 1000) { // 1 second window
            // The window is measured from the previous click, not the first one. Clicks spaced 900
            // ms apart therefore keep adding up and can reach the limit, while any gap over 1000
            // ms starts the count again.
            data.interactions = 0;
        }

        data.interactions++;
        data.lastInteraction = currentTime;

        // Check if player has exceeded the limit
        if (data.interactions > maxInteractions) {
            // The click that crosses the limit is itself cancelled; notificationSent is cleared so
            // the first click rejected afterwards sends the "blocked" message.
            data.isBlacklisted = true;
            data.blacklistedUntil = currentTime + resetPeriodMillis;
            data.interactions = 0; // Reset counter
            data.notificationSent = false;

            // Cancel the event
            event.setCancelled(true);

            // Send blacklist notification
            long blacklistSeconds = resetPeriodMillis / 1000;
            // The announced seconds truncate: 30 ticks gives 1500 ms and a message of 1 second,
            // and anything under 20 ticks announces 0.
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", player.getName());
            placeholders.put("seconds", String.valueOf(blacklistSeconds));
            plugin.getMessageManager().sendRedstoneAntiSpamMessage(player, "blacklisted", placeholders, useActionBar);

            // Log to console
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text(
                                    "Player " + player.getName() + " has been blacklisted for redstone spam for " +
                                            blacklistSeconds + " seconds")
                            .color(TextColor.color(0xFF0000))));
        }
    }

    /**
     * Cleans up data when players disconnect
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!playerAntiSpamEnabled) return;

        UUID playerId = event.getPlayer().getUniqueId();
        // Only remove non-blacklisted entries
        PlayerSpamData data = playerData.get(playerId);
        // Blacklisted entries are kept after a quit, so the blacklist still applies if the player
        // rejoins before it ends; the cleanup task later expires and prunes them.
        if (data != null && !data.isBlacklisted) {
            playerData.remove(playerId);
        }
    }

    /**
     * Determines if a block type is related to redstone mechanics
     */
    private static boolean isRedstoneRelated(String blockType) {
        // Matching is by substring of the material name, so OAK_DOOR and STONE_BUTTON match, as
        // does any other material whose name contains one of these words.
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

    /**
     * Cleans up resources when plugin is disabled
     */
    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (blacklistCleanupTask != null && !blacklistCleanupTask.isCancelled()) {
            blacklistCleanupTask.cancel();
        }

        // Runs after the listener is unregistered and the task cancelled, so neither adds entries
        // back once the map is emptied.
        playerData.clear();
    }

    /**
     * Gets whether the feature is enabled
     */
    public boolean isEnabled() {
        return playerAntiSpamEnabled;
    }
}
