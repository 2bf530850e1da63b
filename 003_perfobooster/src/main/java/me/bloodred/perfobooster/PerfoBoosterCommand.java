/*
 * Handles the /perfobooster command. onCommand routes the first argument to a subcommand after
 * checking that subcommand's own permission, and onTabComplete suggests the same subcommand names.
 * Status, gc and sysinfo run at once on the calling thread and read plugin config, JVM, OS and
 * file-system figures. The load subcommand schedules one task per world on the region scheduler.
 * Each task adds its counts into a shared ServerLoadData under a lock, and an atomic counter
 * completes a CompletableFuture once every world has reported. The totals are then shown together
 * with TPS and MSPT figures from the plugin's TPS monitor.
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
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Command to access PerfoBooster features and information
 */
public class PerfoBoosterCommand implements CommandExecutor, TabCompleter {

    /**
     * Owning plugin, used for config, server access, logging, the update checker and the TPS
     * monitor.
     */
    private final PerfoBooster plugin;

    public PerfoBoosterCommand(PerfoBooster plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // With no subcommand, the help list is shown instead of an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Arrow-style cases do not fall through, so one branch runs. Each branch replies with a
        // denial and returns early when the sender lacks that subcommand's permission node.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                if (!sender.hasPermission("perfobooster.reload")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                plugin.reloadConfig();
                sender.sendMessage(ChatColor.GREEN + "PerfoBooster configuration reloaded!");
            }
            case "status" -> {
                if (!sender.hasPermission("perfobooster.status")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                sendStatus(sender);
            }
            case "gc" -> {
                if (!sender.hasPermission("perfobooster.gc")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                runGarbageCollection(sender);
            }
            case "load" -> {
                if (!sender.hasPermission("perfobooster.load")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                showServerLoad(sender);
            }
            case "sysinfo" -> {
                if (!sender.hasPermission("perfobooster.sysinfo")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                showSystemInfo(sender);
            }
            case "update" -> {
                if (!sender.hasPermission("perfobooster.update")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                
                // Only a second word of check, in any case, forces a fresh check. Anything else,
                // or no second word, just shows the current update info.
                if (args.length > 1 && args[1].equalsIgnoreCase("check")) {
                    plugin.getUpdateChecker().forceUpdateCheck(sender);
                } else {
                    plugin.getUpdateChecker().displayUpdateInfo(sender);
                }
            }
            // Unknown subcommands fall back to the help list.
            default -> sendHelp(sender);
        }

        // Every path returns true, so Bukkit never prints the command's usage text for this
        // command.
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== PerfoBooster Commands ===");
        sender.sendMessage(ChatColor.YELLOW + "/perfobooster reload" + ChatColor.WHITE + " - Reload the configuration");
        sender.sendMessage(ChatColor.YELLOW + "/perfobooster status" + ChatColor.WHITE + " - Show current optimization status");
        sender.sendMessage(ChatColor.YELLOW + "/perfobooster gc" + ChatColor.WHITE + " - Run garbage collection");
        sender.sendMessage(ChatColor.YELLOW + "/perfobooster load" + ChatColor.WHITE + " - Show server load (entities, chunks, etc.)");
        sender.sendMessage(ChatColor.YELLOW + "/perfobooster sysinfo" + ChatColor.WHITE + " - Show system information");
        sender.sendMessage(ChatColor.YELLOW + "/perfobooster update" + ChatColor.WHITE + " - Show update information");
    }

    private void sendStatus(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== PerfoBooster Status ===");
        // Each line reads one boolean config key at the moment of the call, so a reload is
        // reflected right away. A missing key reads as false and shows Disabled.
        sender.sendMessage(ChatColor.YELLOW + "Entity Management: " + 
                (plugin.getConfig().getBoolean("entityManagement.aggressiveDespawning.enabled") 
                ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        sender.sendMessage(ChatColor.YELLOW + "Chunk Management: " + 
                (plugin.getConfig().getBoolean("chunkManagement.unloadInactiveChunks.enabled") 
                ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        sender.sendMessage(ChatColor.YELLOW + "Redstone Optimization: " + 
                (plugin.getConfig().getBoolean("redstoneOptimization.throttleRedstoneTicks.enabled") 
                ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        sender.sendMessage(ChatColor.YELLOW + "Memory Management: " + 
                (plugin.getConfig().getBoolean("memoryPerformanceTweaks.garbageCollection.enabled") 
                ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        sender.sendMessage(ChatColor.YELLOW + "Object Pooling: " + 
                (plugin.getConfig().getBoolean("memoryPerformanceTweaks.objectPooling.enabled") 
                ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
    }

    private void runGarbageCollection(CommandSender sender) {
        // Free memory is measured only within the currently allocated heap, so a heap resize
        // during collection also shifts the difference.
        long beforeMemory = Runtime.getRuntime().freeMemory();
        sender.sendMessage(ChatColor.YELLOW + "Running garbage collection...");
        
        // Time the GC operation
        long startTime = System.currentTimeMillis();
        // Runs on the command's thread and blocks it for as long as the JVM spends on the request,
        // which the JVM may treat as a hint.
        System.gc();
        long endTime = System.currentTimeMillis();
        
        long afterMemory = Runtime.getRuntime().freeMemory();
        // Can be zero or negative, for example when there was little garbage or the heap was
        // resized; it is shown as is.
        long memoryFreed = afterMemory - beforeMemory;
        
        sender.sendMessage(ChatColor.GREEN + "Garbage collection completed in " + (endTime - startTime) + "ms");
        // Each division by 1024 truncates toward zero, so 1.9 MB freed prints as 1 MB and anything
        // under 1 MB prints as 0.
        sender.sendMessage(ChatColor.GREEN + "Memory freed: " + (memoryFreed / 1024 / 1024) + " MB");
    }

    private void showServerLoad(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "Collecting server load data...");

        // Use RegionScheduler to safely collect data from all worlds
        collectServerLoadData().thenAccept(loadData -> {
            // Runs on whichever thread completes the future, normally the region thread of the
            // last world to report, or on this thread when there are no worlds.
            displayServerLoad(sender, loadData);
        }).exceptionally(throwable -> {
            // Reached if displayServerLoad throws inside the thenAccept stage. Returning null lets
            // the resulting stage complete normally.
            sender.sendMessage(ChatColor.RED + "Error collecting server load data: " + throwable.getMessage());
            plugin.getLogger().warning("Error in showServerLoad: " + throwable.getMessage());
            return null;
        });
    }

    /**
     * Collect server load data using RegionScheduler for safety
     */
    private CompletableFuture<ServerLoadData> collectServerLoadData() {
        // Completed by whichever path brings the processed-world count up to the number of worlds.
        // It is never completed exceptionally here, so a failing world only leaves its own counts
        // out.
        CompletableFuture<ServerLoadData> future = new CompletableFuture<>();
        ServerLoadData loadData = new ServerLoadData();

        // Get player count
        loadData.playerCount = plugin.getServer().getOnlinePlayers().size();

        // Collect world data using RegionScheduler
        AtomicInteger worldsProcessed = new AtomicInteger(0);
        // A copy of the world list, so totalWorlds matches the number of tasks scheduled from it.
        List<World> worlds = new ArrayList<>(plugin.getServer().getWorlds());
        int totalWorlds = worlds.size();

        // Without this early return no task would run, and the future would never complete.
        if (totalWorlds == 0) {
            future.complete(loadData);
            return future;
        }

        for (World world : worlds) {
            // Use RegionScheduler for each world
            try {
                // The spawn location picks which region thread runs the task, so tasks for
                // different worlds may run at the same time.
                plugin.getServer().getRegionScheduler().execute(plugin, world.getSpawnLocation(), () -> {
                    try {
                        // This code runs on the region thread owning the world's spawn
                        int worldEntities = world.getEntities().size();
                        int worldTileEntities = 0;
                        int worldChunks = 0;

                        // Collect tile entities and chunk data
                        Chunk[] loadedChunks = world.getLoadedChunks();
                        // The chunk count is the length of the loaded-chunk array taken at this
                        // moment.
                        worldChunks = loadedChunks.length;

                        for (Chunk chunk : loadedChunks) {
                            try {
                                // A chunk that throws is logged and skipped. Its tile entities are
                                // missing from the total, but the chunk is still counted in
                                // worldChunks.
                                worldTileEntities += chunk.getTileEntities().length;
                            } catch (Exception e) {
                                // Individual chunk error - log but continue
                                plugin.getLogger().warning("Could not access tile entities for chunk in world " + world.getName());
                            }
                        }

                        // Accumulate data under a lock, since worlds may be processed on different threads
                        synchronized (loadData) {
                            // The three totals are only added to inside this block, because
                            // several region threads can update the same object.
                            loadData.totalEntities += worldEntities;
                            loadData.totalTileEntities += worldTileEntities;
                            loadData.totalChunks += worldChunks;
                        }

                        // Check if all worlds processed
                        if (worldsProcessed.incrementAndGet() >= totalWorlds) {
                            // The first increment that reaches totalWorlds completes the future.
                            // With 3 worlds, the third increment returns 3 and completes it.
                            future.complete(loadData);
                        }

                    } catch (Exception e) {
                        // A world whose task throws still counts toward the total, so one failing
                        // world cannot leave the future pending.
                        plugin.getLogger().warning("Error collecting data for world " + world.getName() + ": " + e.getMessage());
                        if (worldsProcessed.incrementAndGet() >= totalWorlds) {
                            future.complete(loadData);
                        }
                    }
                });
            } catch (Exception e) {
                // If scheduling itself throws, the world is counted as processed here, because no
                // task exists to count it.
                plugin.getLogger().warning("Error scheduling data collection for world " + world.getName() + ": " + e.getMessage());
                if (worldsProcessed.incrementAndGet() >= totalWorlds) {
                    future.complete(loadData);
                }
            }
        }

        return future;
    }

    /**
     * Display server load information to the sender
     */
    private void displayServerLoad(CommandSender sender, ServerLoadData loadData) {
        sender.sendMessage(ChatColor.GOLD + "=== Server Load ===");
        sender.sendMessage(ChatColor.YELLOW + "Entities: " + ChatColor.WHITE + loadData.totalEntities);
        sender.sendMessage(ChatColor.YELLOW + "Tile Entities: " + ChatColor.WHITE + loadData.totalTileEntities);
        sender.sendMessage(ChatColor.YELLOW + "Loaded Chunks: " + ChatColor.WHITE + loadData.totalChunks);
        sender.sendMessage(ChatColor.YELLOW + "Online Players: " + ChatColor.WHITE + loadData.playerCount);

        // Add TPS and MSPT information
        double globalTps = plugin.getTpsMonitor().getGlobalTps();
        // Global and per-world figures are read from the plugin's TPS monitor at display time, not
        // from the collection tasks.
        double globalMspt = plugin.getTpsMonitor().getGlobalMspt();

        sender.sendMessage(ChatColor.YELLOW + "Global TPS: " + formatTps(globalTps) + ChatColor.WHITE + " (" + formatMspt(globalMspt) + ")");

        // Show per-world TPS for all worlds
        sender.sendMessage(ChatColor.YELLOW + "World Performance:");
        // Reads the live world list again, so a world added or removed since collection can differ
        // from what the totals cover.
        for (World world : plugin.getServer().getWorlds()) {
            double worldTps = plugin.getTpsMonitor().getWorldTps(world);
            double worldMspt = plugin.getTpsMonitor().getWorldMspt(world);
            sender.sendMessage(ChatColor.WHITE + "  " + world.getName() + ": " +
                formatTps(worldTps) + ChatColor.WHITE + " (" + formatMspt(worldMspt) + ")");
        }

        // If the sender is a player, show TPS for their current world
        if (sender instanceof Player player) {
            // The sender's own world is repeated after the full list so that a player sees it on a
            // separate line.
            double playerWorldTps = plugin.getTpsMonitor().getWorldTps(player.getWorld());
            double playerWorldMspt = plugin.getTpsMonitor().getWorldMspt(player.getWorld());
            sender.sendMessage(ChatColor.AQUA + "Your world: " + player.getWorld().getName() + " " +
                formatTps(playerWorldTps) + ChatColor.WHITE + " (" + formatMspt(playerWorldMspt) + ")");
        }
    }

    /**
     * Data structure to hold server load information
     */
    private static class ServerLoadData {
        /**
         * Mutable counters. Region tasks write the three totals under this object's monitor, while
         * playerCount is set once before any task is scheduled.
         */
        int totalEntities = 0;
        int totalTileEntities = 0;
        int totalChunks = 0;
        int playerCount = 0;
    }

    /**
     * Format TPS with color based on performance quality
     *
     * @param tps The TPS value
     * @return Formatted TPS string with appropriate color
     */
    private String formatTps(double tps) {
        // Formatting uses the default locale, so the decimal separator may be a comma. For
        // example, 17.34 becomes 17.3 TPS and is shown yellow, because it falls between 15 and 18.
        String formattedTps = String.format("%.1f TPS", tps);

        // Bands: 18 and above is green, 15 up to below 18 is yellow, and below 15 is red.
        if (tps >= 18) {
            return ChatColor.GREEN + formattedTps;
        } else if (tps >= 15) {
            return ChatColor.YELLOW + formattedTps;
        } else {
            return ChatColor.RED + formattedTps;
        }
    }

    /**
     * Format MSPT with color based on performance quality
     *
     * @param mspt The MSPT value
     * @return Formatted MSPT string with appropriate color
     */
    private String formatMspt(double mspt) {
        String formattedMspt = String.format("%.2f MSPT", mspt);

        // Lower is better here. Up to 45 is green, above 45 up to 55 is yellow, and above 55 is
        // red; for example, 50.0 shows as a yellow 50.00 MSPT.
        if (mspt <= 45) {
            return ChatColor.GREEN + formattedMspt;
        } else if (mspt <= 55) {
            return ChatColor.YELLOW + formattedMspt;
        } else {
            return ChatColor.RED + formattedMspt;
        }
    }

    private void showSystemInfo(CommandSender sender) {
        // Memory information
        Runtime runtime = Runtime.getRuntime();
        // Each memory figure is truncated to whole MB before the subtraction, so Used can be one
        // off from the exact difference.
        long maxMemory = runtime.maxMemory() / 1024 / 1024; // MB
        long allocatedMemory = runtime.totalMemory() / 1024 / 1024; // MB
        long freeMemory = runtime.freeMemory() / 1024 / 1024; // MB
        long usedMemory = allocatedMemory - freeMemory; // MB

        // CPU information
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        // A negative value means the platform cannot report a load average, which the display
        // below turns into Not available.
        double systemLoad = osBean.getSystemLoadAverage();
        int availableProcessors = osBean.getAvailableProcessors();

        // Disk space information
        File dataFolder = plugin.getDataFolder();
        // Sizes are for the file system that holds the plugin's data folder and are truncated to
        // whole GB, so 499.9 GB free shows as 499.
        long totalSpace = dataFolder.getTotalSpace() / 1024 / 1024 / 1024; // GB
        long freeSpace = dataFolder.getFreeSpace() / 1024 / 1024 / 1024; // GB
        long usedSpace = totalSpace - freeSpace; // GB

        // API latency test (simulate a simple operation)
        long startTime = System.nanoTime();
        // Times one config lookup with a default value. The result is discarded and only the
        // elapsed nanoseconds are kept.
        plugin.getConfig().getString("dummy_key", "dummy_value"); // Simple API call
        long endTime = System.nanoTime();
        // Dividing by 1,000,000.0 gives fractional milliseconds; for example, 250,000 ns becomes
        // 0.25 ms.
        double configAccessTime = (endTime - startTime) / 1_000_000.0; // Convert to milliseconds

        // Display the information
        sender.sendMessage(ChatColor.GOLD + "=== System Information ===");

        // Memory usage
        sender.sendMessage(ChatColor.YELLOW + "Memory Usage:");
        sender.sendMessage(ChatColor.WHITE + "  Used: " + usedMemory + " MB");
        sender.sendMessage(ChatColor.WHITE + "  Free: " + freeMemory + " MB");
        sender.sendMessage(ChatColor.WHITE + "  Allocated: " + allocatedMemory + " MB");
        sender.sendMessage(ChatColor.WHITE + "  Max: " + maxMemory + " MB");

        // CPU usage
        sender.sendMessage(ChatColor.YELLOW + "CPU Information:");
        sender.sendMessage(ChatColor.WHITE + "  Processors: " + availableProcessors);
        if (systemLoad >= 0) {
            sender.sendMessage(ChatColor.WHITE + "  System Load: " + String.format("%.2f", systemLoad));
        } else {
            sender.sendMessage(ChatColor.WHITE + "  System Load: Not available");
        }

        // Disk space
        sender.sendMessage(ChatColor.YELLOW + "Storage Information:");
        sender.sendMessage(ChatColor.WHITE + "  Used: " + usedSpace + " GB");
        sender.sendMessage(ChatColor.WHITE + "  Free: " + freeSpace + " GB");
        sender.sendMessage(ChatColor.WHITE + "  Total: " + totalSpace + " GB");

        // API latency
        sender.sendMessage(ChatColor.YELLOW + "API Latency:");
        sender.sendMessage(ChatColor.WHITE + "  Config Access: " + String.format("%.2f", configAccessTime) + " ms");
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Starts empty, so argument positions other than the two handled below get no suggestions.
        List<String> completions = new ArrayList<>();

        // Prefix match on the lowercased input, so ST suggests status and an empty first argument
        // suggests all six subcommands.
        if (args.length == 1) {
            List<String> commands = Arrays.asList("reload", "status", "gc", "load", "sysinfo", "update");
            String input = args[0].toLowerCase();

            completions = commands.stream()
                    .filter(cmd -> cmd.startsWith(input))
                    .collect(Collectors.toList());
        }

        // The second argument gets suggestions only after update, where check is the one option.
        if (args.length == 2 && args[0].equalsIgnoreCase("update")) {
            List<String> updateCommands = Arrays.asList("check");
            String input = args[1].toLowerCase();

            completions = updateCommands.stream()
                    .filter(cmd -> cmd.startsWith(input))
                    .collect(Collectors.toList());
        }

        return completions;
    }
}
