/*
 * Limits how fast a player can click blocks whose type name contains a redstone-related word, and
 * blocks players who click too fast for a configured period. Each player has one PlayerSpamData
 * entry in a concurrent map. The click handler and a global task that runs every 100 ticks both
 * update these entries under this object's lock. The task drops idle entries and lifts expired
 * blocks. The click handler checks expiry too, so a block can end on the next click before the
 * task runs. The quit handler discards entries of players who are not blocked, and shutdown
 * cancels the task and empties the map.
 */
package me.bloodred.perfobooster.redstone;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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

public class PlayerAntiSpam implements Listener {
    private final PerfoBooster plugin;
    private boolean playerAntiSpamEnabled;
    private int maxInteractions;
    /**
     * Converted from a tick count at a fixed 50 ms per tick, not from the measured tick rate.
     */
    private long resetPeriodMillis;
    private boolean useActionBar;

    /**
     * Keyed by player UUID, so an entry that is kept survives the same player quitting and
     * rejoining.
     */
    private final ConcurrentHashMap<UUID, PlayerSpamData> playerData = new ConcurrentHashMap<>();
    private ScheduledTask blacklistCleanupTask;

    // Data class to hold player spam information
    private static class PlayerSpamData {
        /**
         * Clicks in the current burst; the burst ends after a gap of more than 1000 ms.
         */
        public int interactions = 0;
        /**
         * Epoch milliseconds of the last counted click; also used by the 30-second idle removal.
         */
        public long lastInteraction = 0;
        /**
         * Epoch milliseconds at which the block ends; read only while isBlacklisted is true.
         */
        public long blacklistedUntil = 0;
        public boolean isBlacklisted = false;
        /**
         * Keeps the remaining-time message to one per block period.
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

    private void loadConfig() {
        this.playerAntiSpamEnabled = plugin.getConfig().getBoolean("redstoneOptimization.playerAntiSpam.enabled", true);
        if (!playerAntiSpamEnabled) return;

        this.maxInteractions = plugin.getConfig().getInt("redstoneOptimization.playerAntiSpam.maxInteractions", 15);
        int resetPeriodTicks = plugin.getConfig().getInt("redstoneOptimization.playerAntiSpam.resetPeriod", 20);
        // Example: the default 20 ticks gives 1000 ms; 100 ticks gives 5000 ms.
        this.resetPeriodMillis = resetPeriodTicks * 50L; // Convert ticks to milliseconds
        this.useActionBar = plugin.getConfig().getBoolean("redstoneOptimization.playerAntiSpam.useActionBar", true);
    }

    private void startScheduledTasks() {
        if (!playerAntiSpamEnabled) return;

        // Cleanup blacklist and idle player data every 5 seconds
        blacklistCleanupTask = plugin.getServer().getGlobalRegionScheduler()
                .runAtFixedRate(plugin, (task) -> {
                    long currentTime = System.currentTimeMillis();
                    // Blacklisted entries are kept until expiry even for offline players, so the
                    // block survives a rejoin. The lock is the one the click handler holds.
                    synchronized (this) {
                        playerData.entrySet().removeIf(entry -> {
                            PlayerSpamData data = entry.getValue();
                            UUID playerId = entry.getKey();

                            // Remove non-blacklisted players idle for more than 30 seconds
                            if (!data.isBlacklisted && currentTime - data.lastInteraction > 30000) {
                                return true;
                            }

                            // Handle blacklist expiration
                            if (data.isBlacklisted && currentTime >= data.blacklistedUntil) {
                                data.isBlacklisted = false;
                                data.interactions = 0;
                                data.blacklistedUntil = 0;
                                data.notificationSent = false;

                                // Notify online players that they can use redstone again
                                Player player = plugin.getServer().getPlayer(playerId);
                                // Offline players' entries are still reset here; only the message
                                // is skipped.
                                if (player != null && player.isOnline()) {
                                    sendMessage(player, "§aYou can now use redstone again!");
                                }
                            }
                            return false;
                        });
                    }
                }, 100L, 100L); // Start after 5 seconds, run every 5 seconds
    }

    @EventHandler
    public synchronized void onPlayerInteract(PlayerInteractEvent event) {
        if (!playerAntiSpamEnabled) return;

        // Only check block interactions
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        if (event.getClickedBlock() == null) return;

        // Check if the clicked block is redstone-related
        if (!isRedstoneRelated(event.getClickedBlock().getType().name())) return;

        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // The first counted click creates the entry, so non-redstone clicks never add map entries.
        PlayerSpamData data = playerData.computeIfAbsent(playerId, k -> new PlayerSpamData());

        // Check if player is blacklisted
        if (data.isBlacklisted) {
            // Blocked clicks are cancelled before the counting below, so they never count toward
            // the next burst.
            if (currentTime < data.blacklistedUntil) {
                // Still blacklisted
                event.setCancelled(true);
                if (!data.notificationSent) {
                    // Integer division truncates, so 900 ms left is reported as 0 seconds.
                    long remainingSeconds = (data.blacklistedUntil - currentTime) / 1000;
                    sendMessage(player, "§cYou are temporarily blocked from using redstone! " +
                            remainingSeconds + " seconds remaining.");
                    data.notificationSent = true;
                }
                return;
            } else {
                // Blacklist expired
                data.isBlacklisted = false;
                data.interactions = 0;
                data.blacklistedUntil = 0;
                data.notificationSent = false;
                sendMessage(player, "§aYou can now use redstone again!");
            }
        }

        // Reset interactions if it's been too long since last interaction (reset after 1 second of inactivity)
        if (currentTime - data.lastInteraction > 1000) {
            data.interactions = 0;
        }

        data.interactions++;
        data.lastInteraction = currentTime;

        // Check if player has exceeded the limit
        if (data.interactions > maxInteractions) {
            data.isBlacklisted = true;
            data.blacklistedUntil = currentTime + resetPeriodMillis;
            data.interactions = 0;
            // Cleared so that the first click during the block still gets the remaining-time
            // message.
            data.notificationSent = false;

            event.setCancelled(true);
            // Truncated to whole seconds, so a 1500 ms block is announced as 1 second.
            long blacklistSeconds = resetPeriodMillis / 1000;
            sendMessage(player, "§cYou have been temporarily blocked from using redstone for " +
                    blacklistSeconds + " seconds due to spam!");

            // Log to console
            plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix()
                    .append(Component.text("Player " + player.getName() + " has been blacklisted for redstone spam for " +
                            blacklistSeconds + " seconds").color(TextColor.color(0xFF0000))));
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!playerAntiSpamEnabled) return;

        UUID playerId = event.getPlayer().getUniqueId();
        PlayerSpamData data = playerData.get(playerId);

        // Only remove player data if they're not blacklisted
        if (data != null && !data.isBlacklisted) {
            playerData.remove(playerId);
        }
    }

    /**
     * The text carries legacy section-sign colour codes and goes to the action bar or to chat, as
     * configured.
     */
    private void sendMessage(Player player, String message) {
        if (useActionBar) {
            player.sendActionBar(message);
        } else {
            player.sendMessage(message);
        }
    }

    /**
     * Substring match on the upper-cased material name, so any type containing one of the words
     * counts, for example every material with DOOR in its name and REDSTONE_ORE.
     */
    private static boolean isRedstoneRelated(String blockType) {
        String upperType = blockType.toUpperCase();
        return upperType.contains("REDSTONE") || upperType.contains("PISTON") ||
                upperType.contains("BUTTON") || upperType.contains("LEVER") ||
                upperType.contains("PRESSURE_PLATE") || upperType.contains("DOOR") ||
                upperType.contains("TRAPDOOR") || upperType.contains("COMPARATOR") ||
                upperType.contains("REPEATER") || upperType.contains("DISPENSER") ||
                upperType.contains("DROPPER") || upperType.contains("HOPPER") ||
                upperType.contains("OBSERVER") || upperType.contains("DAYLIGHT_DETECTOR") ||
                upperType.contains("TNT");
    }

    /**
     * Emptying the map also drops blocks that are still running.
     */
    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (blacklistCleanupTask != null && !blacklistCleanupTask.isCancelled()) {
            blacklistCleanupTask.cancel();
        }
        playerData.clear();
    }

    public boolean isEnabled() {
        return playerAntiSpamEnabled;
    }
}
