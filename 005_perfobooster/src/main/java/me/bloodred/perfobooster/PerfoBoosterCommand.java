/*
 * Builds and sends the replies for the plugin's /pb subcommands. Each public handler gathers
 * values from the config, the JVM, the server, the plugin's TPS monitor or its update checker. It
 * turns them into colored Adventure text lines and passes them to sendFormattedResponse, which
 * wraps them in a centered header, a centered title and dashed rules. handleServerLoad instead
 * starts collectServerLoadData, which counts entities, chunks and tile entities in region
 * scheduler tasks, then moves to the global region scheduler to display the totals. The shared
 * counts live in a ServerLoadData instance guarded by synchronizing on it, and atomic counters
 * track the tasks still outstanding.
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

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command handler for PerfoBooster commands.
 */
public class PerfoBoosterCommand {

    /**
     * The owning plugin supplies every live value shown here: configuration, description, server
     * and schedulers, the TPS monitor, the update checker and the message prefix.
     */
    private final PerfoBooster plugin;
    private static final Component PLUGIN_NAME_FORMATTED = Component.text("PerfoBooster")
            .color(TextColor.color(0x00F1FF))
            .decorate(TextDecoration.BOLD);
    private static final Component SEPARATOR = Component.text("---------------------------------")
            .color(TextColor.color(0x252525));

    public PerfoBoosterCommand(PerfoBooster plugin) {
        this.plugin = plugin;
    }

    /**
     * Helper to send a formatted response to the command sender.
     * @param sender The command sender.
     * @param title The title of the response (e.g., "Commands Help", "Server Load").
     * @param contentLines The specific lines of content for this response.
     */
    private void sendFormattedResponse(CommandSender sender, String title, List<Component> contentLines) {
        // Get plugin version
        String version = plugin.getDescription().getVersion();

        // Create the formatted plugin name with version
        Component pluginName = Component.text("PerfoBooster").color(TextColor.color(0x00F1FF)).decorate(TextDecoration.BOLD);
        // The version is shown bold white inside gray parentheses right after the bold plugin
        // name, so the header reads as a single line.
        Component versionComponent = Component.text(" (")
                .color(TextColor.color(0x252525))
                .append(Component.text(version).color(NamedTextColor.WHITE).decorate(TextDecoration.BOLD))
                .append(Component.text(")").color(TextColor.color(0x252525)));

        // Combine plugin name and version
        Component combined = pluginName.append(versionComponent);

        // Center the combined text
        int totalWidth = 31;
        // The 3 covers the " (" and ")" wrapped around the version. With a five-character version
        // such as "1.2.0" the header is 12 + 5 + 3 = 20 characters wide.
        int textWidth = "PerfoBooster".length() + version.length() + 3;
        // Integer division rounds down, so a 20-character header gets (31 - 20) / 2 = 5 spaces. A
        // header wider than 31 gives a negative padding, and the loop below then adds nothing.
        // Centering counts characters, so it assumes every glyph has the same width.
        int padding = (totalWidth - textWidth) / 2;
        String paddingStr = "";
        for (int i = 0; i < padding; i++) {
            paddingStr += " ";
        }

        // The frame is sent as separate messages in a fixed order: rule, centered name and
        // version, rule, title, rule, the content lines, and a closing rule.
        sender.sendMessage(Component.text("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").color(TextColor.color(0x252525)));
        sender.sendMessage(Component.text(paddingStr).append(combined));
        sender.sendMessage(Component.text("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").color(TextColor.color(0x252525)));

        // Center the title
        String titleText = " + " + title + " + ";
        // The title is centered the same way, including its " + " markers. "Commands Help" gives a
        // 19-character title and (31 - 19) / 2 = 6 spaces of padding.
        padding = (totalWidth - titleText.length()) / 2;
        paddingStr = "";
        for (int i = 0; i < padding; i++) {
            paddingStr += " ";
        }

        sender.sendMessage(Component.text(paddingStr + titleText).color(TextColor.color(0xFFD700))); // Title color
        sender.sendMessage(Component.text("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").color(TextColor.color(0x252525)));

        // Each content line goes out as its own message in list order, so callers control the
        // layout purely by the order in which they add components.
        for (Component line : contentLines) {
            sender.sendMessage(line);
        }

        sender.sendMessage(Component.text("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").color(TextColor.color(0x252525)));
    }


    /**
     * Send help message to command sender.
     */
    public void sendHelp(CommandSender sender) {
        // The help text is static, so it matches the handlers below only as long as it is edited
        // by hand alongside them.
        List<Component> helpLines = Arrays.asList(
            Component.text("  /pb reload - Reload config").color(NamedTextColor.GRAY),
            Component.text("  /pb status - View status").color(NamedTextColor.GRAY),
            Component.text("  /pb gc - Run GC").color(NamedTextColor.GRAY),
            Component.text("  /pb load - Show server load").color(NamedTextColor.GRAY),
            Component.text("  /pb sysinfo - Show system info").color(NamedTextColor.GRAY),
            Component.text("  /pb update - Check for updates").color(NamedTextColor.GRAY),
            Component.text("  /pb info - Show plugin info").color(NamedTextColor.GRAY)
        );
        sendFormattedResponse(sender, "Commands Help", helpLines);
    }

    /**
     * Handle reload command.
     */
    public void handleReload(CommandSender sender) {
        // Re-reads the configuration file before replying, so later status output reflects edited
        // values. The success line is sent whenever this call returns without throwing.
        plugin.reloadConfig();
        List<Component> lines = Arrays.asList(
            Component.text("PerfoBooster configuration reloaded successfully!").color(NamedTextColor.GREEN)
        );
        sendFormattedResponse(sender, "Reload", lines);
    }

    /**
     * Handle status command.
     */
    public void handleStatus(CommandSender sender) {
        // Lines are grouped by section: a bold gold heading, followed by one line per feature
        // toggle.
        List<Component> statusLines = new ArrayList<>();

        statusLines.add(Component.text("Entity Management:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        // getBoolean on an absent key falls back to the configuration's default value, or to false
        // if there is none. A missing toggle therefore shows as Disabled rather than failing.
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
        // Same lookup as the others, but with false given as the explicit fallback.
        boolean hopperEnabled = plugin.getConfig().getBoolean("blockOptimization.hopperTweaks.enabled", false);
        statusLines.add(formatStatusLine("  Hopper Tweaks", hopperEnabled));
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
     * Only used in handleStatus command
     */
    private Component formatStatusLine(String feature, boolean enabled) {
        // Style for boolean states - green for Enabled, red for Disabled
        return Component.text(feature).color(NamedTextColor.BLUE)
               .append(Component.text(": ").color(TextColor.color(0x252525)))
               .append(Component.text(enabled ? "Enabled" : "Disabled")
                           .color(enabled ? NamedTextColor.GREEN : NamedTextColor.RED));
    }

    /**
     * Handle garbage collection command.
     */
    public void handleGarbageCollection(CommandSender sender) {
        // The waiting notice is sent before the blocking System.gc call so the sender sees
        // feedback first. It uses the plugin prefix rather than the framed layout.
        sender.sendMessage(plugin.getPrefix().append(Component.text("Attempting to run garbage collection, please wait...").color(TextColor.color(0xFFFF00))));

        // Free heap is sampled before and after the collection, and the wall-clock time is
        // measured around it, all on the calling thread.
        long beforeMemory = Runtime.getRuntime().freeMemory();
        long startTime = System.currentTimeMillis();

        // System.gc only requests a collection. If the JVM ignores it, the duration and the freed
        // figure come out near zero.
        System.gc();

        long endTime = System.currentTimeMillis();
        long afterMemory = Runtime.getRuntime().freeMemory();
        long memoryFreed = afterMemory - beforeMemory; // This can be negative if memory was allocated during GC
        // Bytes become whole MiB by integer division, and negatives are then clamped to 0. An
        // extra 150,000,000 bytes free shows as 143 MB, while any drop in free memory shows as 0
        // MB.
        long memoryFreedMB = Math.max(0, memoryFreed / 1024 / 1024);

        List<Component> gcLines = Arrays.asList(
                Component.text("Garbage collection process invoked.").color(NamedTextColor.GREEN),
                Component.text("Duration: ").color(NamedTextColor.GRAY).append(Component.text((endTime - startTime) + "ms").color(NamedTextColor.YELLOW)),
                Component.text("Memory Freed (approx.): ").color(NamedTextColor.GRAY).append(Component.text(memoryFreedMB + " MB").color(NamedTextColor.YELLOW))
        );
        sendFormattedResponse(sender, "Garbage Collection", gcLines);
    }

    /**
     * Handle server load command
     */
    public void handleServerLoad(CommandSender sender) {
        // Sent right away because the counts only arrive after the tasks on the region threads
        // finish.
        sender.sendMessage(plugin.getPrefix().append(Component.text("Collecting server load data, please wait...").color(TextColor.color(0xFFFF00))));

        // Collect server load data from each world on the appropriate region thread
        collectServerLoadData().thenAccept(loadData -> {
            // Switch to the global region scheduler to display the results
            plugin.getServer().getGlobalRegionScheduler().execute(plugin, () -> {
                // The future is completed on whichever region thread finishes last, so the reply
                // is handed to the global region scheduler instead of being sent from that thread.
                // With no worlds, the future is already complete and thenAccept runs on the
                // calling thread, but the reply still goes through the scheduler.
                displayServerLoad(sender, loadData);
            });
        }).exceptionally(throwable -> {
            // Handle any errors
            plugin.getServer().getGlobalRegionScheduler().execute(plugin, () -> {
                // Reached if the display stage or its scheduling throws. The message is framed for
                // the sender and also logged. The throwable arrives wrapped in a
                // CompletionException, so its message includes the wrapped exception's class name.
                List<Component> errorLines = Arrays.asList(
                    Component.text("Error collecting server load data: " + throwable.getMessage()).color(NamedTextColor.RED)
                );
                sendFormattedResponse(sender, "Error", errorLines);
                plugin.getLogger().warning("Error in showServerLoad: " + throwable.getMessage());
            });
            // Returning null ends the chain with a normal completion, so the failure is not passed
            // any further.
            return null;
        });
    }

    /**
     * Display the server load information
     */
    private void displayServerLoad(CommandSender sender, ServerLoadData loadData) {
        // Entity, tile entity, chunk and player totals come from the collected snapshot. TPS
        // values are read fresh from the TPS monitor when this runs.
        List<Component> loadLines = new ArrayList<>();

        loadLines.add(Component.text("Entities: ").color(NamedTextColor.AQUA).append(Component.text(loadData.totalEntities).color(NamedTextColor.WHITE)));
        loadLines.add(Component.text("Tile Entities: ").color(NamedTextColor.AQUA).append(Component.text(loadData.totalTileEntities).color(NamedTextColor.WHITE)));
        loadLines.add(Component.text("Loaded Chunks: ").color(NamedTextColor.AQUA).append(Component.text(loadData.totalChunks).color(NamedTextColor.WHITE)));
        loadLines.add(Component.text("Online Players: ").color(NamedTextColor.AQUA).append(Component.text(loadData.playerCount).color(NamedTextColor.WHITE)));

        // Add TPS information from TpsMonitor
        double globalTps = plugin.getTpsMonitor().getGlobalTps();
        plugin.getTpsMonitor().getGlobalMspt();

        // The color thresholds come from formatTps.
        loadLines.add(Component.text("Global TPS: ").color(TextColor.color(0xFFD700)).append(formatTps(globalTps)));

        // Add world-specific TPS information
        loadLines.add(Component.text("World Performance:").color(TextColor.color(0xFFD700)));
        // One line per world the server lists at display time, which is read separately from the
        // list taken when counting began.
        for (World world : plugin.getServer().getWorlds()) {
            double worldTps = plugin.getTpsMonitor().getWorldTps(world);
            plugin.getTpsMonitor().getWorldMspt(world);
            loadLines.add(Component.text("  " + world.getName() + ": ").color(NamedTextColor.GRAY)
                    .append(formatTps(worldTps)));
        }

        // If the sender is a player, also show TPS for their current world
        if (sender instanceof Player player) {
            // Checked again because the player may have left between issuing the command and this
            // delayed display.
            if (player.isOnline() && player.getWorld() != null) {
                double playerWorldTps = plugin.getTpsMonitor().getWorldTps(player.getWorld());
                plugin.getTpsMonitor().getWorldMspt(player.getWorld());

                loadLines.add(Component.text("Your world (" + player.getWorld().getName() + "): ").color(NamedTextColor.DARK_AQUA)
                        .append(formatTps(playerWorldTps)));
            }
        }

        sendFormattedResponse(sender, "Server Load", loadLines);
    }

    /**
     * Handle system info command.
     */
    public void handleSystemInfo(CommandSender sender) {
        // JVM Memory Info
        Runtime runtime = Runtime.getRuntime();
        // Each figure is truncated to whole MiB before subtracting, so used = allocated - free can
        // be off by one from the exact value. Allocated is the heap currently reserved, and max is
        // the ceiling the heap may grow to.
        long maxMemory = runtime.maxMemory() / 1024 / 1024; // MB
        long allocatedMemory = runtime.totalMemory() / 1024 / 1024; // MB
        long freeMemory = runtime.freeMemory() / 1024 / 1024; // MB
        long usedMemory = allocatedMemory - freeMemory; // MB

        // CPU Info
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        // The load average is negative when the platform does not provide one, which the branch
        // below reports as "Not available". The processor count is the number available to the
        // JVM.
        double systemLoad = osBean.getSystemLoadAverage();
        int availableProcessors = osBean.getAvailableProcessors();

        // Disk Info (Plugin's folder)
        File dataFolder = plugin.getDataFolder();
        // These are sizes of the partition holding the plugin's data folder, truncated to whole
        // GiB. Used space is derived from the truncated values: 99.9 GiB total and 10.2 GiB free
        // give 99 - 10 = 89 GB.
        long totalSpace = dataFolder.getTotalSpace() / 1024 / 1024 / 1024; // GB
        long freeSpace = dataFolder.getFreeSpace() / 1024 / 1024 / 1024; // GB
        long usedSpace = totalSpace - freeSpace; // GB

        // Internal Latency Test (Reading config key)
        long startTime = System.nanoTime();
        // Times a single lookup of a key with a default value. The returned string is discarded
        // because only the elapsed time is reported.
        plugin.getConfig().getString("dummy_key_for_latency_test", "dummy_value");
        long endTime = System.nanoTime();
        // Converts nanoseconds to fractional milliseconds: 2,500,000 ns becomes 2.5 and is shown
        // as "2.50 ms".
        double configAccessTime = (endTime - startTime) / 1_000_000.0;

        List<Component> sysInfoLines = new ArrayList<>();

        sysInfoLines.add(Component.text("Memory Usage:").color(NamedTextColor.AQUA));
        sysInfoLines.add(Component.text("  Used: ").color(NamedTextColor.GRAY).append(Component.text(usedMemory + " MB").color(NamedTextColor.WHITE)).append(Component.text(" / ").color(TextColor.color(0x252525))).append(Component.text(allocatedMemory + " MB").color(NamedTextColor.WHITE)));
        sysInfoLines.add(Component.text("  Free (within allocated): ").color(NamedTextColor.GRAY).append(Component.text(freeMemory + " MB").color(NamedTextColor.WHITE)));
        sysInfoLines.add(Component.text("  Max JVM: ").color(NamedTextColor.GRAY).append(Component.text(maxMemory + " MB").color(NamedTextColor.WHITE)));

        sysInfoLines.add(Component.text("CPU Information:").color(NamedTextColor.AQUA));
        sysInfoLines.add(Component.text("  Processors: ").color(NamedTextColor.GRAY).append(Component.text(availableProcessors).color(NamedTextColor.WHITE)));
        // A load of exactly zero is still printed; only a negative value counts as missing.
        if (systemLoad >= 0) {
            sysInfoLines.add(Component.text("  System Load Avg: ").color(NamedTextColor.GRAY).append(Component.text(String.format("%.2f", systemLoad)).color(NamedTextColor.WHITE)));
        } else {
            sysInfoLines.add(Component.text("  System Load Avg: ").color(NamedTextColor.GRAY).append(Component.text("Not available").color(NamedTextColor.YELLOW)));
        }

        sysInfoLines.add(Component.text("Storage (Plugin Folder Partition):").color(NamedTextColor.AQUA));
        sysInfoLines.add(Component.text("  Used: ").color(NamedTextColor.GRAY).append(Component.text(usedSpace + " GB").color(NamedTextColor.WHITE)));
        sysInfoLines.add(Component.text("  Free: ").color(NamedTextColor.GRAY).append(Component.text(freeSpace + " GB").color(NamedTextColor.WHITE)));
        sysInfoLines.add(Component.text("  Total: ").color(NamedTextColor.GRAY).append(Component.text(totalSpace + " GB").color(NamedTextColor.WHITE)));

        sysInfoLines.add(Component.text("Internal Latency:").color(NamedTextColor.AQUA));
        sysInfoLines.add(Component.text("  Config Access: ").color(NamedTextColor.GRAY).append(Component.text(String.format("%.2f", configAccessTime) + " ms").color(NamedTextColor.WHITE)));

        sendFormattedResponse(sender, "System Information", sysInfoLines);
    }

    /**
     * Handle update command.
     */
    public void handleUpdate(CommandSender sender, String[] args) {
        // When the checker is off, every action, including download, stops here with a notice.
        if (!plugin.getUpdateChecker().isUpdateCheckerEnabled()) {
            List<Component> lines = Arrays.asList(
                Component.text("The update checker is currently disabled in the config.").color(NamedTextColor.RED)
            );
            sendFormattedResponse(sender, "Update Information", lines);
            return;
        }

        // The action comes from the second argument; the first is not examined here. The action is
        // lowercased, so "CHECK" and "check" match.
        if (args.length > 1) {
            String subCommand = args[1].toLowerCase();
            switch (subCommand) {
                case "check":
                    // This only announces the check; the check itself and its reply are left to
                    // forceUpdateCheck.
                    sender.sendMessage(plugin.getPrefix().append(Component.text("Checking for updates, please wait...").color(TextColor.color(0xFFFF00))));
                    plugin.getUpdateChecker().forceUpdateCheck(sender);
                    break;
                case "download":
                    // Downloading needs the admin permission, while checking and viewing info do
                    // not.
                    if (sender.hasPermission("perfobooster.admin")) {
                        plugin.getUpdateChecker().downloadUpdate(sender);
                    } else {
                        sender.sendMessage(plugin.getPrefix().append(Component.text("You need admin permission to download updates!").color(TextColor.color(0xFF0000))));
                    }
                    break;
                // Any unrecognised action falls back to showing update info, just as giving no
                // action at all does.
                default:
                    // Display update info
                    plugin.getUpdateChecker().displayUpdateInfo(sender);
                    break;
            }
        } else {
            // Display update info
            plugin.getUpdateChecker().displayUpdateInfo(sender);
        }
    }

    /**
     * Handle information command.
     */
    public void handleInfo(CommandSender sender) {
        List<Component> infoLines = new ArrayList<>();

        // Plugin Information
        infoLines.add(Component.text("Plugin Information:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        // Name, version, description and authors come from the plugin description, with the
        // authors joined by ", ".
        infoLines.add(Component.text("  Name: ").color(NamedTextColor.GRAY).append(Component.text(plugin.getDescription().getName()).color(NamedTextColor.WHITE)));
        infoLines.add(Component.text("  Version: ").color(NamedTextColor.GRAY).append(Component.text(plugin.getDescription().getVersion()).color(NamedTextColor.WHITE)));
        infoLines.add(Component.text("  Description: ").color(NamedTextColor.GRAY).append(Component.text(plugin.getDescription().getDescription()).color(NamedTextColor.WHITE)));
        infoLines.add(Component.text("  Authors: ").color(NamedTextColor.GRAY).append(Component.text(String.join(", ", plugin.getDescription().getAuthors())).color(NamedTextColor.WHITE)));

        // Server Information
        infoLines.add(Component.text("Server Information:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        infoLines.add(Component.text("  Server: ").color(NamedTextColor.GRAY).append(Component.text(plugin.getServer().getName()).color(NamedTextColor.WHITE)));
        infoLines.add(Component.text("  Version: ").color(NamedTextColor.GRAY).append(Component.text(plugin.getServer().getVersion()).color(NamedTextColor.WHITE)));

        // Performance Summary
        infoLines.add(Component.text("Performance Summary:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        // Global TPS, online player count and world count are all read at the moment the command
        // runs.
        double globalTps = plugin.getTpsMonitor().getGlobalTps();
        infoLines.add(Component.text("  Global TPS: ").color(NamedTextColor.GRAY).append(formatTps(globalTps)));
        infoLines.add(Component.text("  Online Players: ").color(NamedTextColor.GRAY).append(Component.text(plugin.getServer().getOnlinePlayers().size()).color(NamedTextColor.WHITE)));
        infoLines.add(Component.text("  Worlds: ").color(NamedTextColor.GRAY).append(Component.text(plugin.getServer().getWorlds().size()).color(NamedTextColor.WHITE)));

        // Update Status
        infoLines.add(Component.text("Update Status:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        // "Up to date" is printed whenever isUpdateAvailable returns false, whatever the reason it
        // does.
        if (plugin.getUpdateChecker().isUpdateAvailable()) {
            infoLines.add(Component.text("  Status: ").color(NamedTextColor.GRAY).append(Component.text("Update Available!").color(NamedTextColor.RED)));
            infoLines.add(Component.text("  Latest Version: ").color(NamedTextColor.GRAY).append(Component.text(plugin.getUpdateChecker().getLatestVersion()).color(NamedTextColor.GREEN)));
        } else {
            infoLines.add(Component.text("  Status: ").color(NamedTextColor.GRAY).append(Component.text("Up to date").color(NamedTextColor.GREEN)));
        }

        // Links
        infoLines.add(Component.text("Links:").color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD));
        infoLines.add(Component.text("  Discord: ").color(NamedTextColor.GRAY).append(Component.text("https://discord.gg/example").color(NamedTextColor.BLUE).decorate(TextDecoration.UNDERLINED)));
        infoLines.add(Component.text("  Modrinth: ").color(NamedTextColor.GRAY).append(Component.text("https://modrinth.com/plugin/perfobooster").color(NamedTextColor.BLUE).decorate(TextDecoration.UNDERLINED)));

        sendFormattedResponse(sender, "Plugin Information", infoLines);
    }

    /**
     * Collect server load data from each world on the appropriate region thread
     *
     * @return Result of server load data
     */
    private CompletableFuture<ServerLoadData> collectServerLoadData() {
        // Unless there are no worlds, the future is returned uncompleted and region tasks complete
        // it later. Every path here completes it normally, never exceptionally.
        CompletableFuture<ServerLoadData> future = new CompletableFuture<>();
        ServerLoadData loadData = new ServerLoadData();

        // The player count is read on the calling thread before any task is scheduled.
        loadData.playerCount = plugin.getServer().getOnlinePlayers().size();

        // Counts worlds whose work is fully done. The task that brings it to totalWorlds completes
        // the future.
        AtomicInteger worldsProcessed = new AtomicInteger(0);
        // The copy and its size are taken together, so totalWorlds equals the number of worlds
        // that get a task below.
        List<World> worlds = new ArrayList<>(plugin.getServer().getWorlds());
        final int totalWorlds = worlds.size();

        // if no worlds, complete immediately
        if (totalWorlds == 0) {
            // With nothing to schedule, no task would ever complete the future, so it is completed
            // here holding only the player count.
            future.complete(loadData);
            return future;
        }

        // Collect data from each world on its region thread
        for (World world : worlds) {
            // A failure to schedule is caught per world, so that world still counts as processed
            // and the remaining worlds still get their tasks.
            try {
                // Each world's counts are read on the region thread that owns its spawn location,
                // so the entity and chunk lists are read from that region's thread rather than the
                // command thread; each chunk's tile entities are read on the region that owns that
                // chunk. The tasks run later, so this method returns before any world has been
                // counted.
                plugin.getServer().getRegionScheduler().execute(plugin, world.getSpawnLocation(), () -> {
                    try {
                        int worldEntities = world.getEntities().size();
                        int worldChunks = 0;

                        // The loaded-chunk array is a snapshot taken in this task. Its length is
                        // both the world's chunk count and the number of per-chunk tasks that
                        // follow.
                        Chunk[] loadedChunks = world.getLoadedChunks();
                        worldChunks = loadedChunks.length;
                        // The world is processed once this task and every chunk's task are done
                        AtomicInteger tasksLeft = new AtomicInteger(worldChunks + 1);

                        // Count tile entities in all loaded chunks
                        for (Chunk chunk : loadedChunks) {
                            // Chunk coordinates become block coordinates by shifting left 4, that
                            // is multiplying by 16. Chunk (3, -2) is scheduled at block (48, 64,
                            // -32), a position inside that chunk, which selects the region that
                            // owns it.
                            plugin.getServer().getRegionScheduler().execute(plugin, new Location(world, chunk.getX() << 4, 64, chunk.getZ() << 4), () -> {
                                // One chunk that fails to report its tile entities is logged and
                                // skipped. The rest of the world's chunks are still counted. A chunk
                                // unloaded since the scan is not loaded again to be counted.
                                try {
                                    int chunkTileEntities = chunk.isLoaded() ? chunk.getTileEntities().length : 0;
                                    // The sum is guarded by the loadData lock because chunk tasks
                                    // in different regions can run at the same time.
                                    synchronized (loadData) {
                                        loadData.totalTileEntities += chunkTileEntities;
                                    }
                                } catch (Exception e) {
                                    // Skip chunks whose tile entities can't be read, logging a warning
                                    plugin.getLogger().warning("Could not access tile entities for chunk in world " + world.getName());
                                }
                                // Each chunk task and the world task decrement tasksLeft once, and
                                // only the decrement that reaches 0 bumps worldsProcessed. A world
                                // with 5 chunks is therefore processed after 6 decrements, in
                                // whatever order they run.
                                if (tasksLeft.decrementAndGet() == 0 && worldsProcessed.incrementAndGet() >= totalWorlds) {
                                    future.complete(loadData);
                                }
                            });
                        }

                        // update data safely
                        synchronized (loadData) {
                            // Totals are added under the same lock the chunk tasks use. The world
                            // task's own decrement, counted in the initial chunks + 1, comes after
                            // this block, so the future cannot complete before this world's entity
                            // and chunk counts are in.
                            loadData.totalEntities += worldEntities;
                            loadData.totalChunks += worldChunks;
                        }

                        // check if all worlds have been processed
                        if (tasksLeft.decrementAndGet() == 0 && worldsProcessed.incrementAndGet() >= totalWorlds) {
                            future.complete(loadData);
                        }

                    } catch (Exception e) {
                        // A failure while reading a world is logged and the world is counted as
                        // processed, so collection can still finish with the other worlds' data.
                        plugin.getLogger().warning("Error collecting data for world " + world.getName() + ": " + e.getMessage());

                        // still increment counter even if error occurs
                        if (worldsProcessed.incrementAndGet() >= totalWorlds) {
                            future.complete(loadData);
                        }
                    }
                });
            } catch (Exception e) {
                // A world whose task could not be scheduled is logged and counted as processed
                // straight away.
                plugin.getLogger().warning("Error scheduling data collection for world " + world.getName() + ": " + e.getMessage());

                if (worldsProcessed.incrementAndGet() >= totalWorlds) {
                    future.complete(loadData);
                }
            }
        }

        return future;
    }

    /**
     * Helper class to hold server load data
     */
    private static class ServerLoadData {
        /**
         * Counts are written from region threads only inside synchronized(loadData) blocks, and
         * they are read for display after the future has completed.
         */
        int totalEntities = 0;
        int totalTileEntities = 0;
        int totalChunks = 0;
        /**
         * Written once on the calling thread, before any task is scheduled.
         */
        int playerCount = 0;
    }

    /**
     * Format TPS value for display
     */
    private Component formatTps(double tps) {
        // The color is chosen from the raw value, not the rounded text. 17.96 prints as "18.0 TPS"
        // but is yellow because it is below 18.0. Values from 15.0 up to just under 18.0 are
        // yellow, and anything below 15.0 is red.
        String formattedTps = String.format("%.1f TPS", tps);
        if (tps >= 18.0) {
            return Component.text(formattedTps).color(NamedTextColor.GREEN);
        } else if (tps >= 15.0) {
            return Component.text(formattedTps).color(NamedTextColor.YELLOW);
        } else {
            return Component.text(formattedTps).color(NamedTextColor.RED);
        }
    }

    /**
     * Format MSPT value for display
     */
    private Component formatMspt(double mspt) {
        // Lower is better here: up to 45 is green, above 45 up to 55 is yellow, and anything
        // beyond is red. 55.001 prints as "55.00 MSPT" yet is red, because the raw value is
        // compared.
        String formattedMspt = String.format("%.2f MSPT", mspt);
        if (mspt <= 45) {
            return Component.text(formattedMspt).color(NamedTextColor.GREEN);
        } else if (mspt <= 55) {
            return Component.text(formattedMspt).color(NamedTextColor.YELLOW);
        } else {
            return Component.text(formattedMspt).color(NamedTextColor.RED);
        }
    }
}
