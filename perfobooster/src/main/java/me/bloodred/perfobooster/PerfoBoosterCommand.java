/*
 * Turns the plugin's /pb subcommands (help, reload, status, gc, load, sysinfo, update, optimizer,
 * info) into chat replies, each handler building a list of colored Adventure components and
 * passing it to sendFormattedResponse, which wraps it in a shared header, a centered title and
 * separator rules. Most handlers first require their own permission node or operator status and
 * otherwise send a denial message from the message manager. Reload and server-load work complete
 * later on other threads, so their results are passed back through the global region scheduler
 * before anything is sent. Optimizer subcommands go to one OptimizerCommand built in the
 * constructor and kept for the plugin's lifetime.
 */
package me.bloodred.perfobooster;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import me.bloodred.perfobooster.experimental.OptimizerCommand;
import me.bloodred.perfobooster.util.ReloadManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PerfoBoosterCommand {

    /**
     * Source of config, scheduler, message manager, TPS monitor, update checker and reload manager
     * for every handler; set once in the constructor.
     */
    private final PerfoBooster plugin;
    /**
     * The one software optimizer command, kept for the plugin's lifetime so its statistics last
     * across uses.
     */
    private final OptimizerCommand optimizerCommand;
    private static final Component PLUGIN_NAME_FORMATTED = Component.text("PerfoBooster").color(TextColor.color(0x00F1FF)).decorate(TextDecoration.BOLD);
    private static final Component SEPARATOR = Component.text("---------------------------------").color(TextColor.color(0x252525));

    /**
     * Builds the optimizer command here, once, so every /pb optimizer call reaches the same
     * instance rather than a fresh one per use.
     */
    public PerfoBoosterCommand(PerfoBooster plugin) {
        this.plugin = plugin;
        this.optimizerCommand = new OptimizerCommand(plugin);
    }

    /**
     * Sends a framed reply: rule, centered name-and-version header, rule, centered gold title,
     * rule, the content lines in list order, and a closing rule. The list is only read, so callers
     * may pass fixed-size lists from Arrays.asList.
     */
    private void sendFormattedResponse(CommandSender sender, String title, List<Component> contentLines) {
        // Width in characters that both the header and the title are centered against; padding is
        // half of what is left over.
        final int TOTAL_WIDTH = 31;

        String pluginVersion = plugin.getDescription().getVersion();
        // The header is rebuilt on each call so the version shown is always the one the plugin
        // description reports at that moment.
        Component pluginName = Component.text("PerfoBooster").color(TextColor.color(0x00F1FF)).decorate(TextDecoration.BOLD);
        Component versionFormatted = Component.text(" (").color(TextColor.color(0x252525))
                .append(Component.text(pluginVersion).color(TextColor.color(0xFFFFFF)).decorate(TextDecoration.BOLD))
                .append(Component.text(")").color(TextColor.color(0x252525)));
        Component header = pluginName.append(versionFormatted);

        // The 3 counts the " (" and ")" around the version, e.g. version "1.2.3" gives 12 + 5 + 3
        // = 20 characters and (31 - 20) / 2 = 5 leading spaces.
        int combinedTextLength = "PerfoBooster".length() + pluginVersion.length() + 3;
        int padding = (TOTAL_WIDTH - combinedTextLength) / 2;
        // Math.max keeps the padding from going negative, which String.repeat rejects, when the
        // name and version together are longer than 31 characters.
        String paddingSpaces = " ".repeat(Math.max(0, padding));

        sender.sendMessage(Component.text("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").color(TextColor.color(0x252525)));
        sender.sendMessage(Component.text(paddingSpaces).append(header));
        sender.sendMessage(Component.text("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").color(TextColor.color(0x252525)));

        // Title padding is measured on the decorated string, e.g. "Commands Help" becomes " +
        // Commands Help + " of 19 characters, giving (31 - 19) / 2 = 6 spaces; titles of 26 or
        // more characters get no padding.
        String centeredTitle = " + " + title + " + ";
        padding = (TOTAL_WIDTH - centeredTitle.length()) / 2;
        paddingSpaces = " ".repeat(Math.max(0, padding));
        sender.sendMessage(Component.text(paddingSpaces + centeredTitle).color(TextColor.color(0xFFD700)));

        sender.sendMessage(Component.text("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").color(TextColor.color(0x252525)));

        for (Component line : contentLines) {
            sender.sendMessage(line);
        }
        sender.sendMessage(Component.text("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").color(TextColor.color(0x252525)));
    }

    /**
     * Lists only the subcommands the sender may use, each checked against its own node or operator
     * status, before framing them under "Commands Help".
     */
    public void sendHelp(CommandSender sender) {
        // Senders with neither the base command node nor op get the non-op help message instead of
        // a list.
        if (!sender.hasPermission("perfobooster.command") && !sender.isOp()) {
            sender.sendMessage(plugin.getMessageManager().getHelpNonOpMessage());
            return;
        }

        List<Component> helpLines = new ArrayList<>();
        boolean hasAnyCommand = false;

        if (sender.hasPermission("perfobooster.reload") || sender.isOp()) {
            helpLines.add(Component.text("  " + "/pb reload - Reload config").color(TextColor.color(0x808080)));
            hasAnyCommand = true;
        }
        if (sender.hasPermission("perfobooster.status") || sender.isOp()) {
            helpLines.add(Component.text("  " + "/pb status - View status").color(TextColor.color(0x808080)));
            hasAnyCommand = true;
        }
        if (sender.hasPermission("perfobooster.gc") || sender.isOp()) {
            helpLines.add(Component.text("  " + "/pb gc - Run GC").color(TextColor.color(0x808080)));
            hasAnyCommand = true;
        }
        if (sender.hasPermission("perfobooster.load") || sender.isOp()) {
            helpLines.add(Component.text("  " + "/pb load - Show server load").color(TextColor.color(0x808080)));
            hasAnyCommand = true;
        }
        if (sender.hasPermission("perfobooster.sysinfo") || sender.isOp()) {
            helpLines.add(Component.text("  " + "/pb sysinfo - Show system info").color(TextColor.color(0x808080)));
            hasAnyCommand = true;
        }
        if (sender.hasPermission("perfobooster.update") || sender.isOp()) {
            helpLines.add(Component.text("  " + "/pb update - Check for updates").color(TextColor.color(0x808080)));
            hasAnyCommand = true;
        }

        // Info is listed for everyone who passed the first check, matching handleInfo, which
        // checks no permission.
        helpLines.add(Component.text("  " + "/pb info - Show plugin info").color(TextColor.color(0x808080)));
        hasAnyCommand = true;

        if (!hasAnyCommand) {
            sender.sendMessage(plugin.getMessageManager().getNoPermissionMessage());
            return;
        }

        sendFormattedResponse(sender, "Commands Help", helpLines);
    }

    /**
     * Starts an asynchronous reload through the reload manager and reports its outcome later; the
     * sender first sees only a "starting" notice.
     */
    public void handleReload(CommandSender sender) {
        if (!sender.hasPermission("perfobooster.reload") && !sender.isOp()) {
            sender.sendMessage(plugin.getMessageManager().getReloadNoPermissionMessage());
            return;
        }
        // Refuses a second reload while the reload manager still reports one in progress, so two
        // reloads are not started by repeated commands.
        if (plugin.getReloadManager().isReloading()) {
            sender.sendMessage(plugin.getPrefix().append(
                Component.text("Reload already in progress! Please wait...").color(TextColor.color(0xFFFF00))
            ));
            return;
        }
        sender.sendMessage(plugin.getPrefix().append(
            Component.text("Starting plugin reload...").color(TextColor.color(0x00FFFF))
        ));
        // The result arrives on whatever thread completes the reload future, so display is handed
        // to the global region scheduler before messages are built and sent.
        plugin.getReloadManager().performReload(sender).thenAccept(result -> {
            plugin.getServer().getGlobalRegionScheduler().execute(plugin, () -> {
                displayReloadResult(sender, result);
            });
        }).exceptionally(throwable -> {
            plugin.getServer().getGlobalRegionScheduler().execute(plugin, () -> {
                sender.sendMessage(plugin.getPrefix().append(
                    Component.text("Reload failed with unexpected error: " + throwable.getMessage()).color(TextColor.color(0xFF0000))
                ));
            });
            // Returning null completes the recovery stage normally so the failure is not passed
            // further down the chain.
            return null;
        });
    }

    /**
     * Builds the reload report in a fixed order: result message, warnings, errors, success or
     * failure summary, tips on failure, and debug steps last; the frame title also follows
     * isSuccess.
     */
    private void displayReloadResult(CommandSender sender, ReloadManager.ReloadResult result) {
        List<Component> lines = new ArrayList<>();

        if (result.isSuccess()) {
            lines.add(Component.text(result.getMessage()).color(TextColor.color(0x00FF00)));
        } else {
            lines.add(Component.text(result.getMessage()).color(TextColor.color(0xFF0000)));
        }

        // Sections are added only when non-empty, so a clean successful reload shows just the
        // message and the summary line.
        if (!result.getWarnings().isEmpty()) {
            lines.add(Component.text("Warnings (" + result.getWarnings().size() + "):").color(TextColor.color(0xFFFF00)).decorate(TextDecoration.BOLD));
            for (String warning : result.getWarnings()) {
                lines.add(Component.text("  ⚠ " + warning).color(TextColor.color(0xFFFF00)));
            }
        }

        if (!result.getErrors().isEmpty()) {
            lines.add(Component.text("Errors (" + result.getErrors().size() + "):").color(TextColor.color(0xFF0000)).decorate(TextDecoration.BOLD));
            for (String error : result.getErrors()) {
                lines.add(Component.text("  ✗ " + error).color(TextColor.color(0xFF0000)));
            }
        }

        // On success with warnings the count is repeated in the summary, e.g. three warnings give
        // "Note: 3 warnings were found." below the warning list.
        if (result.isSuccess()) {
            lines.add(Component.text("Reload completed successfully!").color(TextColor.color(0x00FF00)));
            if (!result.getWarnings().isEmpty()) {
                lines.add(Component.text("Note: " + result.getWarnings().size() + " warnings were found.").color(TextColor.color(0xFFFF00)));
            }
        } else {
            lines.add(Component.text("Reload failed! Check console for details.").color(TextColor.color(0xFF0000)));
        }

        if (!result.isSuccess()) {
            lines.add(Component.text("Tips:").color(TextColor.color(0x00FFFF)));
            lines.add(Component.text("  • Check your config.yml for syntax errors").color(TextColor.color(0x808080)));
            lines.add(Component.text("  • Backup files are in plugins/PerfoBooster/backups/").color(TextColor.color(0x808080)));
            lines.add(Component.text("  • Try '/pb reload' again after fixing issues").color(TextColor.color(0x808080)));
        }

        // Debug steps appear only when the "debug" config flag, read at display time and
        // defaulting to false, is true and the result recorded at least one step.
        if (plugin.getConfig().getBoolean("debug", false) && !result.getSteps().isEmpty()) {
            lines.add(Component.text("Debug Steps:").color(TextColor.color(0x00FFFF)).decorate(TextDecoration.BOLD));
            for (String step : result.getSteps()) {
                lines.add(Component.text("  " + step).color(TextColor.color(0x00FFFF)));
            }
        }

        sendFormattedResponse(sender, result.isSuccess() ? "Reload Successful" : "Reload Failed", lines);
    }

    /**
     * Reports each feature's enabled flag straight from the config, grouped under gold category
     * headings; it reads only configuration and does not check whether a feature is actually
     * running.
     */
    public void handleStatus(CommandSender sender) {
        if (!sender.hasPermission("perfobooster.status") && !sender.isOp()) {
            sender.sendMessage(plugin.getMessageManager().getStatusNoPermissionMessage());
            return;
        }

        List<Component> statusLines = new ArrayList<>();

        statusLines.add(Component.text("Entity Management:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        // getBoolean without a default falls back to the configuration's default value for the
        // path, or false when there is none, so a missing key shows as Disabled.
        statusLines.add(formatStatusLine("  Aggressive Despawning", plugin.getConfig().getBoolean("entityManagement.aggressiveDespawning.enabled")));
        statusLines.add(formatStatusLine("  Farm Rate Limiting", plugin.getConfig().getBoolean("entityManagement.farmRateLimiting.enabled")));
        statusLines.add(formatStatusLine("  Disable Mob AI", plugin.getConfig().getBoolean("entityManagement.disableMobAI.enabled")));

        statusLines.add(Component.text("Chunk Management:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        statusLines.add(formatStatusLine("  Unload Inactive Chunks", plugin.getConfig().getBoolean("chunkManagement.unloadInactiveChunks.enabled")));
        statusLines.add(formatStatusLine("  Chunk Load Control", plugin.getConfig().getBoolean("chunkManagement.chunkLoadControl.enabled")));

        statusLines.add(Component.text("Redstone Optimization:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        statusLines.add(formatStatusLine("  Player Anti-Spam", plugin.getConfig().getBoolean("redstoneOptimization.playerAntiSpam.enabled")));
        statusLines.add(formatStatusLine("  Redstone Limiter", plugin.getConfig().getBoolean("redstoneOptimization.redstoneLimiter.enabled")));
        statusLines.add(formatStatusLine("  Deactivate Redstone", plugin.getConfig().getBoolean("redstoneOptimization.deactivateRedstone.enabled")));

        statusLines.add(Component.text("Player Network Optimization:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        statusLines.add(formatStatusLine("  View Distance Scaling", plugin.getConfig().getBoolean("playerNetworkOptimization.viewDistanceScaling.enabled")));
        statusLines.add(formatStatusLine("  Idle Simulation Distance", plugin.getConfig().getBoolean("playerNetworkOptimization.idleSimulationDistance.enabled")));

        statusLines.add(Component.text("World Tick Management:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        statusLines.add(formatStatusLine("  Unload Laggy Chunks", plugin.getConfig().getBoolean("worldTickManagement.unloadLaggyChunks.enabled")));

        statusLines.add(Component.text("Memory Performance:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        statusLines.add(formatStatusLine("  Garbage Collection", plugin.getConfig().getBoolean("memoryPerformanceTweaks.garbageCollection.enabled")));

        statusLines.add(Component.text("Block Optimization:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        // Hopper tweaks pass false explicitly, so a missing key reads as Disabled even if a
        // default exists elsewhere.
        boolean hopperTweaksEnabled = plugin.getConfig().getBoolean("blockOptimization.hopperTweaks.enabled", false);
        statusLines.add(formatStatusLine("  Hopper Tweaks", hopperTweaksEnabled));
        statusLines.add(formatStatusLine("  Adjust Spawner", plugin.getConfig().getBoolean("blockOptimization.adjustSpawner.enabled")));
        statusLines.add(formatStatusLine("  Instant Leaf Decay", plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.enabled")));

        statusLines.add(Component.text("Explosion Optimization:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        statusLines.add(formatStatusLine("  Max Explosion Yield", plugin.getConfig().getBoolean("explosionOptimization.maxExplosionYield.enabled")));
        statusLines.add(formatStatusLine("  Anti-Chain Explosions", plugin.getConfig().getBoolean("explosionOptimization.antiChainExplosions.enabled")));
        statusLines.add(formatStatusLine("  Deactivate Explosions", plugin.getConfig().getBoolean("explosionOptimization.deactivateExplosions.enabled")));

        statusLines.add(Component.text("Other Features:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        statusLines.add(formatStatusLine("  Update Checker", plugin.getConfig().getBoolean("updateChecker.enabled")));

        sendFormattedResponse(sender, "Plugin Status", statusLines);
    }

    /**
     * Renders "feature: Enabled" in green or "feature: Disabled" in red, with the feature name in
     * blue and a dark colon.
     */
    private Component formatStatusLine(String feature, boolean enabled) {
        return Component.text(feature).color(TextColor.color(0x0000FF))
                .append(Component.text(": ").color(TextColor.color(0x252525)))
                .append(Component.text(enabled ? "Enabled" : "Disabled").color(enabled ? TextColor.color(0x00FF00) : TextColor.color(0xFF0000)));
    }

    /**
     * Requests a JVM garbage collection on the calling thread and reports how long the call took
     * and how much free heap grew across it.
     */
    public void handleGarbageCollection(CommandSender sender) {
        if (!sender.hasPermission("perfobooster.gc") && !sender.isOp()) {
            sender.sendMessage(plugin.getMessageManager().getGcNoPermissionMessage());
            return;
        }

        sender.sendMessage(plugin.getPrefix().append(
            Component.text("Attempting to run garbage collection, please wait...").color(TextColor.color(0xFFFF00))
        ));

        // Free memory is sampled right before and after System.gc(), which is only a request, so
        // the difference is an estimate that other threads' allocations also affect.
        long freeMemoryBefore = Runtime.getRuntime().freeMemory();
        long startTime = System.currentTimeMillis();
        System.gc();
        long endTime = System.currentTimeMillis();
        long freeMemoryAfter = Runtime.getRuntime().freeMemory();
        long memoryFreed = freeMemoryAfter - freeMemoryBefore;

        // Ensure memory freed is not negative if GC causes more allocations or timing is off
        long memoryFreedMB = Math.max(0, memoryFreed / 1024 / 1024);

        List<Component> gcLines = Arrays.asList(
            Component.text("Garbage collection process invoked.").color(TextColor.color(0x00FF00)),
            Component.text("Duration: ").color(TextColor.color(0x808080)).append(Component.text((endTime - startTime) + "ms").color(TextColor.color(0xFFFF00))),
            Component.text("Memory Freed (approx.): ").color(TextColor.color(0x808080)).append(Component.text(memoryFreedMB + " MB").color(TextColor.color(0xFFFF00)))
        );

        sendFormattedResponse(sender, "Garbage Collection", gcLines);
    }

    /**
     * Replies with a "please wait" notice, then counts load data asynchronously and sends the
     * report when collection finishes.
     */
    public void handleServerLoad(CommandSender sender) {
        if (!sender.hasPermission("perfobooster.load") && !sender.isOp()) {
            sender.sendMessage(plugin.getMessageManager().getLoadNoPermissionMessage());
            return;
        }

        sender.sendMessage(plugin.getPrefix().append(
            Component.text("Collecting server load data, please wait...").color(TextColor.color(0xFFFF00))
        ));

        // Both the success and the failure path move back onto the global region scheduler before
        // sending, since the future may complete on any region thread.
        collectServerLoadData()
                .thenAccept(serverLoadData -> {
                    plugin.getServer().getGlobalRegionScheduler().execute(plugin, () -> {
                        displayServerLoad(sender, serverLoadData);
                    });
                })
                .exceptionally(throwable -> {
                    // On failure the sender gets an "Error" frame and the console gets the same
                    // message, so the cause is visible even if the sender leaves.
                    plugin.getServer().getGlobalRegionScheduler().execute(plugin, () -> {
                        List<Component> errorLines = Arrays.asList(
                            Component.text("Error collecting server load data: " + throwable.getMessage()).color(TextColor.color(0xFF0000))
                        );
                        sendFormattedResponse(sender, "Error", errorLines);
                        plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                            Component.text("Error in showServerLoad: " + throwable.getMessage()).color(TextColor.color(0xFFFF00))
                        ));
                    });
                    // Returning null ends the chain normally after the error has been reported.
                    return null;
                });
    }

    /**
     * Renders the collected counts, then TPS read live from the TPS monitor at display time rather
     * than from the collected data.
     */
    private void displayServerLoad(CommandSender sender, ServerLoadData loadData) {
        List<Component> loadLines = new ArrayList<>();
        loadLines.add(Component.text("Entities: ").color(TextColor.color(0x00FFFF)).append(Component.text(loadData.totalEntities).color(TextColor.color(0xFFFFFF))));
        loadLines.add(Component.text("Tile Entities: ").color(TextColor.color(0x00FFFF)).append(Component.text(loadData.totalTileEntities).color(TextColor.color(0xFFFFFF))));
        loadLines.add(Component.text("Loaded Chunks: ").color(TextColor.color(0x00FFFF)).append(Component.text(loadData.totalChunks).color(TextColor.color(0xFFFFFF))));
        loadLines.add(Component.text("Online Players: ").color(TextColor.color(0x00FFFF)).append(Component.text(loadData.playerCount).color(TextColor.color(0xFFFFFF))));

        // Folia-aware TPS display
        double globalTps = plugin.getTpsMonitor().getGlobalTps();
        double effectiveTps = plugin.getTpsMonitor().getEffectiveTps();
        plugin.getTpsMonitor().getGlobalMspt();

        loadLines.add(Component.text("Global TPS: ").color(TextColor.color(0xFFD700)).append(formatTps(globalTps)));

        // Show effective TPS for Folia optimizations if different from global
        if (plugin.getTpsMonitor().isFoliaServer() && Math.abs(globalTps - effectiveTps) > 0.1) {
            loadLines.add(Component.text("Effective TPS: ").color(TextColor.color(0xFFD700))
                .append(formatTps(effectiveTps))
                .append(Component.text(" (used for optimizations)").color(TextColor.color(0x808080))));
        }

        loadLines.add(Component.text("World Performance:").color(TextColor.color(0xFFD700)));
        // One line per loaded world, using that world's own TPS reading.
        for (World world : plugin.getServer().getWorlds()) {
            double worldTps = plugin.getTpsMonitor().getWorldTps(world);
            plugin.getTpsMonitor().getWorldMspt(world);
            loadLines.add(Component.text("  " + world.getName() + ": ").color(TextColor.color(0x808080)).append(formatTps(worldTps)));
        }

        // A player sender also gets their current world repeated on its own line; the console and
        // other senders do not.
        if (sender instanceof Player) {
            Player player = (Player) sender; // Cast to Player to access world directly
            if (player.isOnline() && player.getWorld() != null) {
                World playerWorld = player.getWorld();
                double worldTps = plugin.getTpsMonitor().getWorldTps(playerWorld);
                plugin.getTpsMonitor().getWorldMspt(playerWorld);
                loadLines.add(Component.text("Your world (" + playerWorld.getName() + "): ").color(TextColor.color(0x008080)).append(formatTps(worldTps)));
            }
        }

        sendFormattedResponse(sender, "Server Load", loadLines);
    }

    /**
     * Reports heap, CPU and disk figures and one timed config lookup, all read at call time on the
     * calling thread.
     */
    public void handleSystemInfo(CommandSender sender) {
        if (!sender.hasPermission("perfobooster.sysinfo") && !sender.isOp()) {
            sender.sendMessage(plugin.getMessageManager().getSysinfoNoPermissionMessage());
            return;
        }

        Runtime runtime = Runtime.getRuntime();
        // Each value is truncated to whole megabytes before subtracting, e.g. 2048.6 MB allocated
        // and 512.7 MB free become 2048 and 512, so used reads 1536 MB; the result can be off by
        // up to 1 MB.
        long maxMemory = runtime.maxMemory() / 1024 / 1024;
        long allocatedMemory = runtime.totalMemory() / 1024 / 1024;
        long freeMemory = runtime.freeMemory() / 1024 / 1024;
        long usedMemory = allocatedMemory - freeMemory;

        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        // getSystemLoadAverage returns a negative value when the platform cannot provide a load
        // average; that case is handled below.
        double systemLoad = osBean.getSystemLoadAverage();
        int processors = osBean.getAvailableProcessors();

        File pluginFolder = plugin.getDataFolder();
        // Disk space is for the partition holding the plugin's data folder, truncated to whole
        // gigabytes, so a partition under 1 GB reads 0 GB.
        long totalDisk = pluginFolder.getTotalSpace() / 1024 / 1024 / 1024;
        long freeDisk = pluginFolder.getFreeSpace() / 1024 / 1024 / 1024;
        long usedDisk = totalDisk - freeDisk;

        // Times a single lookup of a key that is normally absent, so the default is returned;
        // nanoseconds are divided by 1,000,000 to give milliseconds, e.g. 45,000 ns shows as 0.05
        // ms.
        long startTime = System.nanoTime();
        plugin.getConfig().getString("dummy_key_for_latency_test", "dummy_value"); // Simple config access
        long endTime = System.nanoTime();
        double configAccessTime = (endTime - startTime) / 1_000_000.0;

        List<Component> sysInfoLines = new ArrayList<>();
        sysInfoLines.add(Component.text("Memory Usage:").color(TextColor.color(0x00FFFF)));
        sysInfoLines.add(Component.text("  Used: ").color(TextColor.color(0x808080)).append(Component.text(usedMemory + " MB").color(TextColor.color(0xFFFFFF))).append(Component.text(" / ").color(TextColor.color(0x252525))).append(Component.text(allocatedMemory + " MB").color(TextColor.color(0xFFFFFF))));
        sysInfoLines.add(Component.text("  Free (within allocated): ").color(TextColor.color(0x808080)).append(Component.text(freeMemory + " MB").color(TextColor.color(0xFFFFFF))));
        sysInfoLines.add(Component.text("  Max JVM: ").color(TextColor.color(0x808080)).append(Component.text(maxMemory + " MB").color(TextColor.color(0xFFFFFF))));

        sysInfoLines.add(Component.text("CPU Information:").color(TextColor.color(0x00FFFF)));
        sysInfoLines.add(Component.text("  Processors: ").color(TextColor.color(0x808080)).append(Component.text(processors).color(TextColor.color(0xFFFFFF))));
        // Any non-negative load is shown with two decimals; a negative value means unavailable.
        if (systemLoad >= 0) {
            sysInfoLines.add(Component.text("  System Load Avg: ").color(TextColor.color(0x808080)).append(Component.text(String.format("%.2f", systemLoad)).color(TextColor.color(0xFFFFFF))));
        } else {
            sysInfoLines.add(Component.text("  System Load Avg: ").color(TextColor.color(0x808080)).append(Component.text("Not available").color(TextColor.color(0xFFFF00))));
        }

        sysInfoLines.add(Component.text("Storage (Plugin Folder Partition):").color(TextColor.color(0x00FFFF)));
        sysInfoLines.add(Component.text("  Used: ").color(TextColor.color(0x808080)).append(Component.text(usedDisk + " GB").color(TextColor.color(0xFFFFFF))));
        sysInfoLines.add(Component.text("  Free: ").color(TextColor.color(0x808080)).append(Component.text(freeDisk + " GB").color(TextColor.color(0xFFFFFF))));
        sysInfoLines.add(Component.text("  Total: ").color(TextColor.color(0x808080)).append(Component.text(totalDisk + " GB").color(TextColor.color(0xFFFFFF))));

        sysInfoLines.add(Component.text("Internal Latency:").color(TextColor.color(0x00FFFF)));
        sysInfoLines.add(Component.text("  Config Access: ").color(TextColor.color(0x808080)).append(Component.text(String.format("%.2f", configAccessTime) + " ms").color(TextColor.color(0xFFFFFF))));

        sendFormattedResponse(sender, "System Information", sysInfoLines);
    }

    /**
     * Handles /pb update with an optional action in args[1]: "check" forces a check, "download"
     * downloads, and anything else or no action shows the current update info.
     */
    public void handleUpdate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("perfobooster.update") && !sender.isOp()) {
            sender.sendMessage(plugin.getMessageManager().getUpdateNoPermissionMessage());
            return;
        }

        // When the checker is disabled in config, no action runs, including check and download.
        if (!plugin.getUpdateChecker().isUpdateCheckerEnabled()) {
            List<Component> lines = Arrays.asList(
                Component.text("The update checker is currently disabled in the config.").color(TextColor.color(0xFF0000))
            );
            sendFormattedResponse(sender, "Update Information", lines);
            return;
        }

        if (args.length > 1) {
            // The action is matched case-insensitively, so "CHECK" and "check" behave the same.
            switch (args[1].toLowerCase()) {
                case "check":
                    sender.sendMessage(plugin.getPrefix().append(
                            Component.text("Checking for updates, please wait...").color(TextColor.color(0xFFFF00))
                    ));
                    plugin.getUpdateChecker().forceUpdateCheck(sender);
                    break;
                case "download":
                    // Downloading needs the admin node or op on top of the update node checked
                    // above.
                    if (!sender.hasPermission("perfobooster.admin") && !sender.isOp()) {
                        sender.sendMessage(plugin.getMessageManager().getAdminNoPermissionMessage());
                        return;
                    }
                    plugin.getUpdateChecker().downloadUpdate(sender);
                    break;
                default:
                    plugin.getUpdateChecker().displayUpdateInfo(sender);
                    break;
            }
        } else {
            plugin.getUpdateChecker().displayUpdateInfo(sender);
        }
    }

    /**
     * args[0] is "optimizer"; the words after it go to the software optimizer, which checks the
     * admin permission itself.
     */
    public void handleOptimizer(CommandSender sender, String[] args) {
        // Drops the first word before delegating, e.g. ["optimizer", "stats"] becomes ["stats"]
        // and ["optimizer"] becomes an empty array; args must hold at least one element, since
        // copyOfRange with a start of 1 past an end of 0 throws.
        optimizerCommand.handleCommand(sender, Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Shows plugin, server, performance, update and link details; it checks no permission, so any
     * sender who reaches it sees them.
     */
    public void handleInfo(CommandSender sender) {
        List<Component> infoLines = new ArrayList<>();

        infoLines.add(Component.text("Plugin Information:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        infoLines.add(Component.text("  Name: ").color(TextColor.color(0x808080)).append(Component.text(plugin.getDescription().getName()).color(TextColor.color(0xFFFFFF))));
        infoLines.add(Component.text("  Version: ").color(TextColor.color(0x808080)).append(Component.text(plugin.getDescription().getVersion()).color(TextColor.color(0xFFFFFF))));
        infoLines.add(Component.text("  Description: ").color(TextColor.color(0x808080)).append(Component.text(plugin.getDescription().getDescription()).color(TextColor.color(0xFFFFFF))));
        infoLines.add(Component.text("  Authors: ").color(TextColor.color(0x808080)).append(Component.text(String.join(", ", plugin.getDescription().getAuthors())).color(TextColor.color(0xFFFFFF))));

        infoLines.add(Component.text("Server Information:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        infoLines.add(Component.text("  Server: ").color(TextColor.color(0x808080)).append(Component.text(plugin.getServer().getName()).color(TextColor.color(0xFFFFFF))));
        infoLines.add(Component.text("  Version: ").color(TextColor.color(0x808080)).append(Component.text(plugin.getServer().getVersion()).color(TextColor.color(0xFFFFFF))));

        infoLines.add(Component.text("Performance Summary:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        // TPS is read live from the TPS monitor, and the effective value is shown only under the
        // same Folia and 0.1 rule as the load report.
        double globalTps = plugin.getTpsMonitor().getGlobalTps();
        double effectiveTps = plugin.getTpsMonitor().getEffectiveTps();
        infoLines.add(Component.text("  Global TPS: ").color(TextColor.color(0x808080)).append(formatTps(globalTps)));

        // Add effective TPS if running on Folia and there's a significant difference
        if (plugin.getTpsMonitor().isFoliaServer() && Math.abs(globalTps - effectiveTps) > 0.1) {
            infoLines.add(Component.text("  Effective TPS: ").color(TextColor.color(0x808080))
                .append(formatTps(effectiveTps))
                .append(Component.text(" (optimizations)").color(TextColor.color(0x606060))));
        }

        infoLines.add(Component.text("  Online Players: ").color(TextColor.color(0x808080)).append(Component.text(plugin.getServer().getOnlinePlayers().size()).color(TextColor.color(0xFFFFFF))));
        infoLines.add(Component.text("  Worlds: ").color(TextColor.color(0x808080)).append(Component.text(plugin.getServer().getWorlds().size()).color(TextColor.color(0xFFFFFF))));

        infoLines.add(Component.text("Update Status:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        // Update status comes from the update checker's current state; no check is started here,
        // so it may reflect an earlier check.
        if (plugin.getUpdateChecker().isUpdateAvailable()) {
            infoLines.add(Component.text("  Status: ").color(TextColor.color(0x808080)).append(Component.text("Update Available!").color(TextColor.color(0xFF0000))));
            infoLines.add(Component.text("  Latest Version: ").color(TextColor.color(0x808080)).append(Component.text(plugin.getUpdateChecker().getLatestVersion()).color(TextColor.color(0x00FF00))));
        } else {
            infoLines.add(Component.text("  Status: ").color(TextColor.color(0x808080)).append(Component.text("Up to date").color(TextColor.color(0x00FF00))));
        }

        infoLines.add(Component.text("Links:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        infoLines.add(Component.text("  Discord: ").color(TextColor.color(0x808080)).append(Component.text("https://chat.example/invite").color(TextColor.color(0x0000FF)).decorate(TextDecoration.UNDERLINED)));
        infoLines.add(Component.text("  Modrinth: ").color(TextColor.color(0x808080)).append(Component.text("https://plugins.example/project").color(TextColor.color(0x0000FF)).decorate(TextDecoration.UNDERLINED)));

        sendFormattedResponse(sender, "Plugin Information", infoLines);
    }

    /**
     * Counts entities, tile entities and chunks by scheduling one task per world on that world's
     * spawn region, which reads each loaded chunk's tile entities in a task on the region owning
     * that chunk, and completes the future once every world has reported. Each world adds to the
     * counter exactly once, whether its task succeeds, throws inside, or fails to schedule, so the
     * future completes as long as every scheduled task actually runs. If a task is scheduled but
     * never runs, the future never completes and the caller never gets a reply. A world that fails
     * still counts toward the total, so the totals can come out low without any error reaching the
     * caller.
     */
    private CompletableFuture<ServerLoadData> collectServerLoadData() {
        // One future for the whole collection; it is completed by whichever task makes
        // processedWorlds reach totalWorlds.
        CompletableFuture<ServerLoadData> future = new CompletableFuture<>();
        ServerLoadData data = new ServerLoadData();
        // Player count is read once on the calling thread, before any world task is scheduled.
        data.playerCount = plugin.getServer().getOnlinePlayers().size();

        AtomicInteger processedWorlds = new AtomicInteger(0);
        // A copy of the world list keeps the loop and totalWorlds in agreement even if worlds are
        // loaded or unloaded while tasks are scheduled.
        List<World> worlds = new ArrayList<>(plugin.getServer().getWorlds());
        int totalWorlds = worlds.size();

        // With no worlds no task would ever complete the future, so it is completed here with zero
        // counts and the player count.
        if (totalWorlds == 0) {
            future.complete(data);
            return future;
        }

        for (World world : worlds) {
            try {
                // The world's spawn location picks the region whose thread runs the entity and
                // chunk scan for that world.
                plugin.getServer().getRegionScheduler().execute(plugin, world.getSpawnLocation(), () -> {
                    try {
                        int worldEntities = world.getEntities().size();
                        int worldChunks = 0;
                        Chunk[] loadedChunks = world.getLoadedChunks();
                        worldChunks = loadedChunks.length;
                        // The world has reported once this task and every chunk's task are done.
                        AtomicInteger tasksLeft = new AtomicInteger(worldChunks + 1);

                        // A chunk whose tile entities can't be read is logged and skipped, so one
                        // bad chunk lowers the total instead of dropping the whole world. A chunk
                        // unloaded since the scan is not loaded again to be counted.
                        for (Chunk chunk : loadedChunks) {
                            // Shifting the chunk coordinates by 4 gives the chunk's corner block,
                            // e.g. chunk (3, -2) becomes block (48, -32), so each chunk's task
                            // runs on the region that owns it.
                            plugin.getServer().getRegionScheduler().execute(plugin, new Location(world, chunk.getX() << 4, 64, chunk.getZ() << 4), () -> {
                                try {
                                    int chunkTileEntities = chunk.isLoaded() ? chunk.getTileEntities().length : 0;
                                    // Tasks for different chunks and worlds run on different
                                    // region threads, so every update to the shared totals locks
                                    // on data.
                                    synchronized (data) {
                                        data.totalTileEntities += chunkTileEntities;
                                    }
                                } catch (Exception e) {
                                    plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                                        Component.text("Could not access tile entities for chunk in world " + world.getName()).color(TextColor.color(0xFFFF00))
                                    ));
                                }
                                // The short-circuit advances processedWorlds only for the task
                                // that brings this world's tasksLeft to zero, e.g. a world with 2
                                // loaded chunks starts at 3 and only the third of its decrements
                                // counts the world.
                                if (tasksLeft.decrementAndGet() == 0 && processedWorlds.incrementAndGet() >= totalWorlds) {
                                    future.complete(data);
                                }
                            });
                        }

                        // Entity and chunk counts are added after the chunk tasks are scheduled;
                        // the world task's own decrement may come before or after those tasks
                        // finish.
                        synchronized (data) {
                            data.totalEntities += worldEntities;
                            data.totalChunks += worldChunks;
                        }

                        // This world task is one of the worldChunks + 1 parties, so with no loaded
                        // chunks tasksLeft goes from 1 to 0 here and the world is counted at once.
                        if (tasksLeft.decrementAndGet() == 0 && processedWorlds.incrementAndGet() >= totalWorlds) {
                            future.complete(data);
                        }
                    } catch (Exception e) {
                        plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                            Component.text("Error collecting data for world " + world.getName() + ": " + e.getMessage()).color(TextColor.color(0xFFFF00))
                        ));
                        if (processedWorlds.incrementAndGet() >= totalWorlds) {
                            future.complete(data);
                        }
                    }
                });
            } catch (Exception e) {
                plugin.getServer().getConsoleSender().sendMessage(plugin.getPrefix().append(
                    Component.text("Error scheduling data collection for world " + world.getName() + ": " + e.getMessage()).color(TextColor.color(0xFFFF00))
                ));
                if (processedWorlds.incrementAndGet() >= totalWorlds) {
                    future.complete(data);
                }
            }
        }
        return future;
    }

    /**
     * Totals filled by collectServerLoadData's tasks under a lock on the instance and read by
     * displayServerLoad only after the future completes; playerCount is set once before any task
     * is scheduled.
     */
    private static class ServerLoadData {
        int totalEntities = 0;
        int totalTileEntities = 0;
        int totalChunks = 0;
        int playerCount = 0;
    }

    /**
     * Green at 18 TPS and above, yellow from 15 up to 18, red below 15; the color uses the raw
     * value, so 17.96 prints as "18.0 TPS" but is yellow.
     */
    private Component formatTps(double tps) {
        String text = String.format("%.1f TPS", tps);
        if (tps >= 18.0) return Component.text(text).color(TextColor.color(0x00FF00));
        if (tps >= 15.0) return Component.text(text).color(TextColor.color(0xFFFF00));
        return Component.text(text).color(TextColor.color(0xFF0000));
    }

    /**
     * Green up to 45 ms per tick, yellow up to 55, red above, e.g. 50.0 is yellow and 55.01 is
     * red; two decimals are printed.
     */
    private Component formatMspt(double mspt) {
        String text = String.format("%.2f MSPT", mspt);
        if (mspt <= 45.0) return Component.text(text).color(TextColor.color(0x00FF00));
        if (mspt <= 55.0) return Component.text(text).color(TextColor.color(0xFFFF00));
        return Component.text(text).color(TextColor.color(0xFF0000));
    }
}
