/*
 * Routes the optimizer's admin subcommands to one SoftwareOptimizer and reports each outcome to
 * the sender as coloured Adventure text components. handleCommand checks permission first, then
 * dispatches on the lowercased first argument, and each handler reads its parameter from args[1].
 * Optimize and restore are asynchronous: their replies are sent from completion callbacks after
 * the handler has already returned. Stats and the backup list are read synchronously from the same
 * optimizer instance. Every path returns true, including denied, unknown and malformed input, so
 * the caller never receives false from this class.
 */
package me.bloodred.perfobooster.experimental;

import java.util.Date;
import java.util.List;
import java.util.Map;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;

public class OptimizerCommand {
    
    /**
     * Used only to get the shared message prefix that starts most replies.
     */
    private final PerfoBooster plugin;
    /**
     * Created once in the constructor and reused by every subcommand, so stats and backups queried
     * later come from the same object that ran the optimizations.
     */
    private final SoftwareOptimizer optimizer;
    
    public OptimizerCommand(PerfoBooster plugin) {
        this.plugin = plugin;
        this.optimizer = new SoftwareOptimizer(plugin);
    }
    
    /**
     * args holds the words after the optimizer keyword, so args[0] is the subcommand; the
     * permission check comes before everything, so even help is hidden from senders without
     * perfobooster.admin.
     */
    public boolean handleCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("perfobooster.admin")) {
            sender.sendMessage(plugin.getPrefix().append(
                Component.text("You don't have permission to use this command!")
                    .color(TextColor.color(0xFF0000))
            ));
            return true;
        }
        
        // With no arguments there is nothing to dispatch on, so the help page is the reply instead
        // of an error.
        if (args.length < 1) {
            showHelp(sender);
            return true;
        }
        
        // Lowercasing makes matching case-insensitive, so "STATS" and "Stats" both reach
        // handleStats.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "optimize":
                return handleOptimize(sender, args);
            case "stats":
                return handleStats(sender);
            case "backup":
                return handleBackup(sender, args);
            case "restore":
                return handleRestore(sender, args);
            case "help":
                showHelp(sender);
                return true;
            // An unrecognised subcommand gets an error line followed by the full help page, so the
            // sender sees the valid options.
            default:
                sender.sendMessage(plugin.getPrefix().append(
                    Component.text("Unknown command: " + subCommand)
                        .color(TextColor.color(0xFF0000))
                ));
                showHelp(sender);
                return true;
        }
    }
    
    /**
     * Maps the level word to an OptimizationLevel, announces the start and hands the work to the
     * optimizer without waiting for it.
     */
    private boolean handleOptimize(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getPrefix().append(
                Component.text("Usage: /pb optimizer optimize <conservative|balanced|aggressive>")
                    .color(TextColor.color(0xFFFF00))
            ));
            return true;
        }
        
        // Lowercased before matching, so "Balanced" becomes "balanced" and selects BALANCED; any
        // other word falls to the default branch and nothing is run.
        String levelStr = args[1].toLowerCase();
        SoftwareOptimizer.OptimizationLevel level;
        
        switch (levelStr) {
            case "conservative":
                level = SoftwareOptimizer.OptimizationLevel.CONSERVATIVE;
                break;
            case "balanced":
                level = SoftwareOptimizer.OptimizationLevel.BALANCED;
                break;
            case "aggressive":
                level = SoftwareOptimizer.OptimizationLevel.AGGRESSIVE;
                break;
            default:
                sender.sendMessage(plugin.getPrefix().append(
                    Component.text("Invalid optimization level: " + levelStr)
                        .color(TextColor.color(0xFF0000))
                ));
                sender.sendMessage(plugin.getPrefix().append(
                    Component.text("Available levels: conservative, balanced, aggressive")
                        .color(TextColor.color(0xFFFF00))
                ));
                return true;
        }
        
        // Sent before the optimizer is called, so the sender is told work has begun even though
        // the result arrives later.
        sender.sendMessage(plugin.getPrefix().append(
            Component.text("Starting " + level.name().toLowerCase() + " optimization...")
                .color(TextColor.color(0x00FFFF))
        ));
        
        // The result is shown only once the future completes; because exceptionally is chained
        // after thenAccept, it also catches exceptions thrown while displaying the result, not
        // just failures of the optimization itself.
        optimizer.applyOptimizations(level).thenAccept(result -> {
            displayOptimizationResults(sender, result);
        }).exceptionally(throwable -> {
            // In a dependent stage the throwable is normally a CompletionException wrapping the
            // real cause, so the message shown may include the cause's class name.
            sender.sendMessage(plugin.getPrefix().append(
                Component.text("Optimization failed: " + throwable.getMessage())
                    .color(TextColor.color(0xFF0000))
            ));
            // Returning null turns the failed stage into a completed one, so the exception is not
            // propagated further.
            return null;
        });
        
        // Returns at once; the sender may receive the result lines long after this.
        return true;
    }
    
    /**
     * Expects the stats map to contain the keys totalOptimizations, successfulOptimizations,
     * failureRate and availableBackups; a missing key makes toString throw a NullPointerException.
     */
    private boolean handleStats(CommandSender sender) {
        Map<String, Object> stats = optimizer.getOptimizationStats();
        
        sender.sendMessage(plugin.getPrefix().append(
            Component.text("Optimization Statistics:")
                .color(TextColor.color(0x00FFFF))
                .decorate(TextDecoration.BOLD)
        ));
        
        sender.sendMessage(Component.text("  Total Optimizations: ")
            .color(TextColor.color(0xFFFFFF))
            .append(Component.text(stats.get("totalOptimizations").toString())
                .color(TextColor.color(0x00FF00))));
        
        sender.sendMessage(Component.text("  Successful: ")
            .color(TextColor.color(0xFFFFFF))
            .append(Component.text(stats.get("successfulOptimizations").toString())
                .color(TextColor.color(0x00FF00))));
        
        // %.1f requires a floating-point value, for example 12.345 prints as "12.3%"; an integer
        // value here would throw an IllegalFormatConversionException.
        sender.sendMessage(Component.text("  Failure Rate: ")
            .color(TextColor.color(0xFFFFFF))
            .append(Component.text(String.format("%.1f%%", stats.get("failureRate")))
                .color(TextColor.color(0xFFFF00))));
        
        sender.sendMessage(Component.text("  Available Backups: ")
            .color(TextColor.color(0xFFFFFF))
            .append(Component.text(stats.get("availableBackups").toString())
                .color(TextColor.color(0x00FFFF))));
        
        return true;
    }
    
    /**
     * Only the "list" action exists, matched case-insensitively; any other second word gets an
     * error, and a missing one gets the usage line.
     */
    private boolean handleBackup(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getPrefix().append(
                Component.text("Usage: /pb optimizer backup list")
                    .color(TextColor.color(0xFFFF00))
            ));
            return true;
        }
        
        if (args[1].equalsIgnoreCase("list")) {
            List<String> backups = optimizer.getAvailableBackups();
            
            // An empty list gets its own message so the header is not printed over nothing.
            if (backups.isEmpty()) {
                sender.sendMessage(plugin.getPrefix().append(
                    Component.text("No backups available.")
                        .color(TextColor.color(0xFFFF00))
                ));
                return true;
            }
            
            sender.sendMessage(plugin.getPrefix().append(
                Component.text("Available Backups:")
                    .color(TextColor.color(0x00FFFF))
                    .decorate(TextDecoration.BOLD)
            ));
            
            // At most the first ten entries are shown, in the order the optimizer returns them;
            // with 13 backups, ten lines are printed followed by "... and 3 more".
            for (int i = 0; i < Math.min(backups.size(), 10); i++) {
                String backup = backups.get(i);
                // Each backup name is treated as epoch milliseconds; a name that is not a plain
                // number throws a NumberFormatException and stops the listing.
                long timestamp = Long.parseLong(backup);
                // Date.toString renders the instant in the JVM's default time zone.
                String date = new Date(timestamp).toString();
                
                sender.sendMessage(Component.text("  " + (i + 1) + ". ")
                    .color(TextColor.color(0xFFFFFF))
                    .append(Component.text(backup)
                        .color(TextColor.color(0x00FF00)))
                    .append(Component.text(" (" + date + ")")
                        .color(TextColor.color(0x808080))));
            }
            
            // The overflow line appears only when entries were actually cut off by the ten-item
            // limit.
            if (backups.size() > 10) {
                sender.sendMessage(Component.text("  ... and " + (backups.size() - 10) + " more")
                    .color(TextColor.color(0x808080)));
            }
        } else {
            sender.sendMessage(plugin.getPrefix().append(
                Component.text("Unknown backup command: " + args[1])
                    .color(TextColor.color(0xFF0000))
            ));
        }
        
        return true;
    }
    
    /**
     * The timestamp is passed to the optimizer as typed, without checking its format; whether it
     * names an existing backup is decided by the optimizer.
     */
    private boolean handleRestore(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getPrefix().append(
                Component.text("Usage: /pb optimizer restore <timestamp>")
                    .color(TextColor.color(0xFFFF00))
            ));
            return true;
        }
        
        String timestamp = args[1];
        
        // The start message is sent before the restore is attempted, so it appears even if the
        // restore then fails.
        sender.sendMessage(plugin.getPrefix().append(
            Component.text("Restoring configuration from backup: " + timestamp)
                .color(TextColor.color(0x00FFFF))
        ));
        
        // The reply depends only on the boolean the future completes with; true also adds a
        // reminder that a server restart is needed.
        optimizer.restoreFromBackup(timestamp).thenAccept(success -> {
            if (success) {
                sender.sendMessage(plugin.getPrefix().append(
                    Component.text("Configuration restored successfully!")
                        .color(TextColor.color(0x00FF00))
                ));
                sender.sendMessage(plugin.getPrefix().append(
                    Component.text("Please restart your server to apply the changes.")
                        .color(TextColor.color(0xFFFF00))
                ));
            } else {
                sender.sendMessage(plugin.getPrefix().append(
                    Component.text("Failed to restore configuration!")
                        .color(TextColor.color(0xFF0000))
                ));
            }
        });
        
        return true;
    }
    
    /**
     * Shows an overall status line, then only the sections that have content, and always ends with
     * the restart note.
     */
    private void displayOptimizationResults(CommandSender sender, SoftwareOptimizer.OptimizationResult result) {
        // isSuccessful picks the headline; a run with issues still lists whatever succeeded, was
        // skipped or failed below it.
        if (result.isSuccessful()) {
            sender.sendMessage(plugin.getPrefix().append(
                Component.text("✓ Optimization completed successfully!")
                    .color(TextColor.color(0x00FF00))
                    .decorate(TextDecoration.BOLD)
            ));
        } else {
            sender.sendMessage(plugin.getPrefix().append(
                Component.text("⚠ Optimization completed with issues!")
                    .color(TextColor.color(0xFFFF00))
                    .decorate(TextDecoration.BOLD)
            ));
        }
        
        // Successful entries are joined into one comma-separated line, for example "a.yml, b.yml".
        if (!result.getSuccessful().isEmpty()) {
            sender.sendMessage(Component.text("Optimized files: ")
                .color(TextColor.color(0x00FFFF))
                .append(Component.text(String.join(", ", result.getSuccessful()))
                    .color(TextColor.color(0x00FF00))));
        }
        
        // Skipped entries are keyed by file name with the reason as the value; a count comes
        // first, then one line per file.
        if (!result.getSkipped().isEmpty()) {
            sender.sendMessage(Component.text("Skipped files: ")
                .color(TextColor.color(0xFFFF00))
                .append(Component.text(result.getSkipped().size() + " files")
                    .color(TextColor.color(0x808080))));
            
            for (Map.Entry<String, String> entry : result.getSkipped().entrySet()) {
                sender.sendMessage(Component.text("  ✗ " + entry.getKey() + ": ")
                    .color(TextColor.color(0x808080))
                    .append(Component.text(entry.getValue())
                        .color(TextColor.color(0xFFFF00))));
            }
        }
        
        // Only the number of errors is shown, not their text.
        if (!result.getErrors().isEmpty()) {
            sender.sendMessage(Component.text("Errors: ")
                .color(TextColor.color(0xFF0000))
                .append(Component.text(result.getErrors().size() + " errors occurred")
                    .color(TextColor.color(0xFF0000))));
        }
        
        // Shown only when the optimizer reports that it made a backup for this run.
        if (result.isBackupCreated()) {
            sender.sendMessage(Component.text("✓ Configuration backup created")
                .color(TextColor.color(0x00FFFF)));
        }
        
        // Sent for successful and partly failed runs alike, since either may have changed files.
        sender.sendMessage(Component.text("Note: ")
            .color(TextColor.color(0xFFFF00))
            .decorate(TextDecoration.BOLD)
            .append(Component.text("Please restart your server to apply the changes.")
                .color(TextColor.color(0xFFFF00))));
    }
    
    /**
     * Prints fixed text only: the command list, the three level names accepted by handleOptimize
     * with their descriptions, and a closing note about backups.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(Component.text("═══════════════════════════════")
            .color(TextColor.color(0x252525)));
        sender.sendMessage(Component.text("    Software optimizer help")
            .color(TextColor.color(0x00F1FF))
            .decorate(TextDecoration.BOLD));
        sender.sendMessage(Component.text("═══════════════════════════════")
            .color(TextColor.color(0x252525)));
        sender.sendMessage(Component.text("/pb optimizer optimize <level>")
            .color(TextColor.color(0x00FF00))
            .append(Component.text(" - Apply optimizations")
                .color(TextColor.color(0xFFFFFF))));
        sender.sendMessage(Component.text("  Levels: conservative, balanced, aggressive")
            .color(TextColor.color(0x808080)));
        sender.sendMessage(Component.text("/pb optimizer stats")
            .color(TextColor.color(0x00FF00))
            .append(Component.text(" - Show optimization statistics")
                .color(TextColor.color(0xFFFFFF))));
        sender.sendMessage(Component.text("/pb optimizer backup list")
            .color(TextColor.color(0x00FF00))
            .append(Component.text(" - List available backups")
                .color(TextColor.color(0xFFFFFF))));
        sender.sendMessage(Component.text("/pb optimizer restore <timestamp>")
            .color(TextColor.color(0x00FF00))
            .append(Component.text(" - Restore from backup")
                .color(TextColor.color(0xFFFFFF))));
        sender.sendMessage(Component.text("/pb optimizer help")
            .color(TextColor.color(0x00FF00))
            .append(Component.text(" - Show this help")
                .color(TextColor.color(0xFFFFFF))));
        sender.sendMessage(Component.text("═══════════════════════════════")
            .color(TextColor.color(0x252525)));
        sender.sendMessage(Component.text("Optimization Levels:")
            .color(TextColor.color(0x00FFFF))
            .decorate(TextDecoration.BOLD));
        // The level colours run green, yellow and red from conservative to aggressive, matching
        // the order of the levels handleOptimize accepts.
        sender.sendMessage(Component.text("  Conservative: ")
            .color(TextColor.color(0x00FF00))
            .append(Component.text("Safe optimizations, minimal impact")
                .color(TextColor.color(0xFFFFFF))));
        sender.sendMessage(Component.text("  Balanced: ")
            .color(TextColor.color(0xFFFF00))
            .append(Component.text("Recommended for most servers")
                .color(TextColor.color(0xFFFFFF))));
        sender.sendMessage(Component.text("  Aggressive: ")
            .color(TextColor.color(0xFF0000))
            .append(Component.text("Maximum performance, test first!")
                .color(TextColor.color(0xFFFFFF))));
        sender.sendMessage(Component.text("═══════════════════════════════")
            .color(TextColor.color(0x252525)));
        sender.sendMessage(Component.text("Note: ")
            .color(TextColor.color(0xFFFF00))
            .decorate(TextDecoration.BOLD)
            .append(Component.text("Automatic backups are created before optimization!")
                .color(TextColor.color(0xFFFF00))));
    }
}
