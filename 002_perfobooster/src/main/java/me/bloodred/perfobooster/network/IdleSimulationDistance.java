/*
 * Lowers a player's simulation distance after a period with no input and restores it on the next
 * input. Event handlers stamp the current time into a shared concurrent map of per-player records.
 * A repeating global task compares each stamp with the threshold and calls setPlayerIdle or
 * setPlayerActive, which flip the record's idle flag at once and change the distance later on the
 * player's region. Join and quit add and remove records, and shutdown cancels the task, restores
 * idle players and empties the map. Nothing is registered or scheduled when the feature is
 * disabled in the config.
 */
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

public class IdleSimulationDistance implements Listener {

    private final PerfoBooster plugin;
    /**
     * Set only when the feature is enabled; shutdown checks it for null before cancelling.
     */
    private ScheduledTask task;
    private boolean idleSimulationDistanceEnabled;
    /**
     * Threshold kept in ticks and turned into milliseconds at each check by multiplying by 50.
     */
    private long idleThresholdTicks;
    private int idleSimulationDistance;
    /**
     * Fallback used when a player's current simulation distance can't be read, not a value pushed
     * to players.
     */
    private int defaultSimulationDistance;
    private boolean debugMode;

    /**
     * Keyed by player UUID and written from event threads, the async chat thread and the check
     * task, hence the concurrent map.
     */
    private final Map<UUID, PlayerActivityData> playerActivityMap = new ConcurrentHashMap<>();

    /**
     * Volatile, because the async chat handler, other event threads and the check task share them.
     */
    private static class PlayerActivityData {
        volatile long lastActivityTime;
        volatile boolean isIdle;
        /**
         * Distance read when the record was created; it is restored when the player becomes active
         * again or at shutdown.
         */
        int originalSimulationDistance;
    }

    public IdleSimulationDistance(PerfoBooster plugin) {
        this.plugin = plugin;
        // Config is read before the enabled check because loadConfig is what sets that flag.
        loadConfig();
        if (idleSimulationDistanceEnabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startIdleCheckTask();
        }
    }

    private void loadConfig() {
        idleSimulationDistanceEnabled = plugin.getConfig().getBoolean("playerNetworkOptimization.idleSimulationDistance.enabled", true);
        // When disabled, the remaining fields keep their zero or false defaults and are never
        // used.
        if (!idleSimulationDistanceEnabled) return;

        int idleThresholdSeconds = plugin.getConfig().getInt("playerNetworkOptimization.idleSimulationDistance.idleThresholdSeconds", 30);
        // Seconds times 20 ticks, in long arithmetic; the default of 30 gives 600 ticks, which
        // becomes 30000 ms at the check.
        this.idleThresholdTicks = idleThresholdSeconds * 20L;
        this.idleSimulationDistance = plugin.getConfig().getInt("playerNetworkOptimization.idleSimulationDistance.idleSimulationDistance", 1);
        this.defaultSimulationDistance = plugin.getConfig().getInt("playerNetworkOptimization.idleSimulationDistance.defaultSimulationDistance", 10);
        this.debugMode = plugin.getConfig().getBoolean("playerNetworkOptimization.idleSimulationDistance.debugMode", false);

        // Any value under 20 ticks, including zero or negative seconds, becomes 20 ticks, which is
        // one second.
        if (idleThresholdTicks < 20) {
            idleThresholdTicks = 20;
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Idle threshold too low, set to minimum 1 second")
                            .color(TextColor.color(0xFFFF00))));
        }
        if (idleSimulationDistance < 1) {
            idleSimulationDistance = 1;
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Idle simulation distance too low, set to minimum 1")
                            .color(TextColor.color(0xFFFF00))));
        }
        if (defaultSimulationDistance < 1) {
            // Unlike the idle distance, an invalid default is reset to 10 rather than to the
            // minimum of 1.
            defaultSimulationDistance = 10;
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Default simulation distance invalid, set to 10")
                            .color(TextColor.color(0xFFFF00))));
        }
    }

    private void startIdleCheckTask() {
        if (!idleSimulationDistanceEnabled) return;

        // Runs every 100 ticks after a 100-tick delay, so with the default 30 s threshold a player
        // is marked idle roughly 30 to 35 seconds after the last input at 20 TPS.
        task = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
                plugin,
                scheduledTask -> checkIdlePlayers(),
                100L, 100L
        );
    }

    private void checkIdlePlayers() {
        // Skips the whole pass when nobody is online.
        if (Bukkit.getOnlinePlayers().isEmpty()) return;

        // Wall-clock milliseconds, matching the stamps written by updatePlayerActivity and
        // onPlayerJoin.
        long currentTime = System.currentTimeMillis();

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.isOnline()) continue;

            UUID playerId = player.getUniqueId();
            PlayerActivityData activityData = playerActivityMap.get(playerId);

            // A player without a record, such as one already online when tracking started, is
            // treated as just active and is only evaluated from the next pass.
            if (activityData == null) {
                activityData = new PlayerActivityData();
                activityData.lastActivityTime = currentTime;
                activityData.isIdle = false;
                activityData.originalSimulationDistance = getPlayerSimulationDistance(player);
                playerActivityMap.put(playerId, activityData);
                continue;
            }

            long timeSinceLastActivity = currentTime - activityData.lastActivityTime;
            // Ticks become ms at a nominal 50 ms per tick, so the timeout is measured in real time
            // and does not stretch when the server lags.
            long idleThresholdMs = idleThresholdTicks * 50L;

            if (!activityData.isIdle && timeSinceLastActivity >= idleThresholdMs) {
                setPlayerIdle(player, activityData);
            } else if (activityData.isIdle && timeSinceLastActivity < idleThresholdMs) {
                setPlayerActive(player, activityData);
            }
        }
    }

    private void setPlayerIdle(Player player, PlayerActivityData activityData) {
        // The flag is set before the distance changes, so later checks don't queue a second change
        // while this one is pending.
        activityData.isIdle = true;
        // The distance is changed on the player's region, not on the checking or chat thread.
        plugin.getServer().getRegionScheduler().execute(plugin, player.getLocation(), () -> {
            if (!player.isOnline()) return;
            if (!setPlayerSimulationDistance(player, idleSimulationDistance)) {
                // Not lowered: marked active again so the next check retries.
                activityData.isIdle = false;
                return;
            }

            if (debugMode) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Player " + player.getName() + " is now idle, simulation distance set to " + idleSimulationDistance)
                                .color(TextColor.color(0xFFFF00))));
            }
        });
    }

    private void setPlayerActive(Player player, PlayerActivityData activityData) {
        // Cleared before scheduling for the same reason as in setPlayerIdle; the scheduled task
        // sets it back if the restore fails.
        activityData.isIdle = false;
        // The distance is changed on the player's region, not on the checking or chat thread.
        plugin.getServer().getRegionScheduler().execute(plugin, player.getLocation(), () -> {
            if (!player.isOnline()) return;
            if (!setPlayerSimulationDistance(player, activityData.originalSimulationDistance)) {
                // Not restored: marked idle again so the next check retries.
                activityData.isIdle = true;
                return;
            }

            if (debugMode) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Player " + player.getName() + " is now active, simulation distance restored to " + activityData.originalSimulationDistance)
                                .color(TextColor.color(0x00FF00))));
            }
        });
    }

    private void updatePlayerActivity(Player player) {
        if (!idleSimulationDistanceEnabled) return;

        UUID playerId = player.getUniqueId();
        // A record created here starts with lastActivityTime 0 and isIdle false; the real stamp is
        // written right after.
        PlayerActivityData activityData = playerActivityMap.computeIfAbsent(playerId, k -> {
            PlayerActivityData data = new PlayerActivityData();
            data.originalSimulationDistance = getPlayerSimulationDistance(player);
            return data;
        });

        activityData.lastActivityTime = System.currentTimeMillis();

        // Restores as soon as input arrives instead of waiting for the next check pass.
        if (activityData.isIdle) {
            setPlayerActive(player, activityData);
        }
    }

    /**
     * Any exception while reading falls back to defaultSimulationDistance.
     */
    private int getPlayerSimulationDistance(Player player) {
        try {
            return player.getSimulationDistance();
        } catch (Exception e) {
            return defaultSimulationDistance;
        }
    }

    private boolean setPlayerSimulationDistance(Player player, int distance) {
        try {
            player.setSimulationDistance(distance);
            return true;
        } catch (Exception e) {
            // Reported in debug mode only; setPlayerIdle and setPlayerActive then undo their
            // state change, so the next check retries.
            if (debugMode) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Failed to set simulation distance for " + player.getName() + ": " + e.getMessage())
                                .color(TextColor.color(0xFF0000))));
            }
            return false;
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Only moves of more than 0.1 block count, since 0.01 is the squared distance; turning the
        // head alone leaves the position unchanged and does not reset the timer.
        if (event.getFrom().distanceSquared(event.getTo()) > 0.01) {
            updatePlayerActivity(event.getPlayer());
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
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
        // Only clicks by a Player count; other human entities are ignored.
        if (event.getWhoClicked() instanceof Player player) {
            updatePlayerActivity(player);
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

        // Replaces any existing record, so the distance captured at join is the one restored
        // later.
        PlayerActivityData activityData = new PlayerActivityData();
        activityData.lastActivityTime = System.currentTimeMillis();
        activityData.isIdle = false;
        activityData.originalSimulationDistance = getPlayerSimulationDistance(player);
        playerActivityMap.put(playerId, activityData);

        if (debugMode) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Player " + player.getName() + " joined, tracking activity")
                            .color(TextColor.color(0x00FF00))));
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // The record is dropped without changing the player's distance; a later join creates a
        // fresh one.
        playerActivityMap.remove(playerId);

        if (debugMode) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Player " + event.getPlayer().getName() + " left, stopped tracking activity")
                            .color(TextColor.color(0xFFFF00))));
        }
    }

    public void shutdown() {
        // Cancelling first stops further checks from flipping flags while distances are being
        // restored.
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }

        for (Map.Entry<UUID, PlayerActivityData> entry : playerActivityMap.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
                PlayerActivityData data = entry.getValue();
                if (data.isIdle) {
                    // Called directly on the thread that runs shutdown, not through the region
                    // scheduler used elsewhere.
                    setPlayerSimulationDistance(player, data.originalSimulationDistance);
                }
            }
        }
        playerActivityMap.clear();
    }

    public boolean isEnabled() {
        return idleSimulationDistanceEnabled;
    }

    public int getActivePlayerCount() {
        // Counts follow the isIdle flag, which changes before the scheduled distance change has
        // completed.
        return (int) playerActivityMap.values().stream().filter(data -> !data.isIdle).count();
    }

    public int getIdlePlayerCount() {
        return (int) playerActivityMap.values().stream().filter(data -> data.isIdle).count();
    }
}
