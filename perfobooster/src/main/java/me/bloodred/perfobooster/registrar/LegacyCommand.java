/*
 * Exposes the plugin's command as classic Bukkit commands written straight into the server's
 * command map, without Brigadier. registerCommands builds one main command object and two alias
 * objects that forward to it. The main command checks permissions, picks a subcommand from the
 * first argument and hands the work to the shared PerfoBoosterCommand handler. Tab completion
 * repeats the same permission checks, so a sender is offered only words they could run. Nothing is
 * registered until registerCommands is called, and each call adds a fresh set of command objects.
 */
package me.bloodred.perfobooster.registrar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.bloodred.perfobooster.PerfoBooster;
import me.bloodred.perfobooster.PerfoBoosterCommand;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// For legacy command registration via Bukkit's command map.
public class LegacyCommand {

    /**
     * Both fields are read by the inner PerfoBoosterBukkitCommand through the enclosing instance:
     * plugin for the server, the command map and the message prefix, and commandHandler for all
     * the real subcommand work.
     */
    private final PerfoBooster plugin;
    private final PerfoBoosterCommand commandHandler;

    public LegacyCommand(PerfoBooster plugin, PerfoBoosterCommand commandHandler) {
        this.plugin = plugin;
        this.commandHandler = commandHandler;
    }

    /**
     * The first argument of each register call is the fallback prefix Bukkit uses for the
     * namespaced label, such as perfobooster:perfobooster. Both alias objects wrap the single
     * mainCommand instance, so every label ends up in the same execute and tabComplete code.
     */
    public void registerCommands() {
        PerfoBoosterBukkitCommand mainCommand = new PerfoBoosterBukkitCommand();
        plugin.getServer().getCommandMap().register("perfobooster", mainCommand);
        plugin.getServer().getCommandMap().register("pb", new AliasBukkitCommand("pb", mainCommand));
        plugin.getServer().getCommandMap().register("perfob", new AliasBukkitCommand("perfob", mainCommand));
    }

    /**
     * This is a non-static inner class so it can reach plugin and commandHandler.
     * AliasBukkitCommand needs an instance of it to forward to.
     */
    private class PerfoBoosterBukkitCommand extends BukkitCommand {

        public PerfoBoosterBukkitCommand() {
            super("perfobooster", "Main command for PerfoBooster", "/perfobooster [reload|status|gc|load|sysinfo|update|optimizer|info]", Arrays.asList("pb", "perfob"));
        }

        /**
         * Everything is gated behind perfobooster.command, then each subcommand behind its own
         * node: optimizer uses perfobooster.admin, and info needs nothing extra. Every branch,
         * including denials and unknown words, ends by returning true, so Bukkit never prints the
         * usage string itself. commandLabel is never read, which is why the aliases can pass a
         * fixed label.
         */
        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
            if (!sender.hasPermission("perfobooster.command")) {
                sender.sendMessage(plugin.getPrefix()
                    .append(Component.text("You don't have permission to use this command!")
                        .color(TextColor.color(0xFF0000))));
                return true;
            }

            if (args.length == 0) {
                commandHandler.sendHelp(sender);
                return true;
            }

            // Lowercasing makes matching case-insensitive. For example, "/pb GC" gives args {"GC"}
            // and subCommand "gc", and it runs only if the sender holds perfobooster.gc.
            String subCommand = args[0].toLowerCase();

            switch (subCommand) {
                case "reload":
                    if (!sender.hasPermission("perfobooster.reload")) {
                        sender.sendMessage(plugin.getPrefix()
                            .append(Component.text("You don't have permission to reload the plugin!")
                                .color(TextColor.color(0xFF0000))));
                        return true;
                    }
                    commandHandler.handleReload(sender);
                    break;

                case "status":
                    if (!sender.hasPermission("perfobooster.status")) {
                        sender.sendMessage(plugin.getPrefix()
                            .append(Component.text("You don't have permission to check status!")
                                .color(TextColor.color(0xFF0000))));
                        return true;
                    }
                    commandHandler.handleStatus(sender);
                    break;

                case "gc":
                    if (!sender.hasPermission("perfobooster.gc")) {
                        sender.sendMessage(plugin.getPrefix()
                            .append(Component.text("You don't have permission to run garbage collection!")
                                .color(TextColor.color(0xFF0000))));
                        return true;
                    }
                    commandHandler.handleGarbageCollection(sender);
                    break;

                case "load":
                    if (!sender.hasPermission("perfobooster.load")) {
                        sender.sendMessage(plugin.getPrefix()
                            .append(Component.text("You don't have permission to check server load!")
                                .color(TextColor.color(0xFF0000))));
                        return true;
                    }
                    commandHandler.handleServerLoad(sender);
                    break;

                case "sysinfo":
                    if (!sender.hasPermission("perfobooster.sysinfo")) {
                        sender.sendMessage(plugin.getPrefix()
                            .append(Component.text("You don't have permission to check system info!")
                                .color(TextColor.color(0xFF0000))));
                        return true;
                    }
                    commandHandler.handleSystemInfo(sender);
                    break;

                case "update":
                    if (!sender.hasPermission("perfobooster.update")) {
                        sender.sendMessage(plugin.getPrefix()
                            .append(Component.text("You don't have permission to check updates!")
                                .color(TextColor.color(0xFF0000))));
                        return true;
                    }
                    // Only update and optimizer receive the raw args array, with args[0] still
                    // holding the subcommand word, so any further words sit at index 1 and up.
                    commandHandler.handleUpdate(sender, args);
                    break;

                case "optimizer":
                    if (!sender.hasPermission("perfobooster.admin")) {
                        sender.sendMessage(plugin.getPrefix()
                            .append(Component.text("You don't have permission to use the optimizer!")
                                .color(TextColor.color(0xFF0000))));
                        return true;
                    }
                    commandHandler.handleOptimizer(sender, args);
                    break;

                // info has no permission check of its own; passing the perfobooster.command check
                // above is enough.
                case "info":
                    commandHandler.handleInfo(sender);
                    break;

                // An unrecognised first word falls back to the same help output as an empty
                // command.
                default:
                    commandHandler.sendHelp(sender);
                    break;
            }

            return true;
        }

        /**
         * Suggestions come from a prefix match against the word being typed. An empty partial
         * matches every candidate because any string startsWith "". The result is an empty list,
         * never null, when the sender lacks the base permission or the argument count has no
         * suggestions.
         */
        @Override
        public @Nullable List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
            List<String> completions = new ArrayList<>();

            if (!sender.hasPermission("perfobooster.command")) {
                return completions;
            }

            // With args {"s"} and all permissions, this yields status and then sysinfo. Each
            // candidate is checked against the same permission that execute demands.
            if (args.length == 1) {
                String partial = args[0].toLowerCase();

                if (sender.hasPermission("perfobooster.reload") && "reload".startsWith(partial)) {
                    completions.add("reload");
                }
                if (sender.hasPermission("perfobooster.status") && "status".startsWith(partial)) {
                    completions.add("status");
                }
                if (sender.hasPermission("perfobooster.gc") && "gc".startsWith(partial)) {
                    completions.add("gc");
                }
                if (sender.hasPermission("perfobooster.load") && "load".startsWith(partial)) {
                    completions.add("load");
                }
                if (sender.hasPermission("perfobooster.sysinfo") && "sysinfo".startsWith(partial)) {
                    completions.add("sysinfo");
                }
                if (sender.hasPermission("perfobooster.update") && "update".startsWith(partial)) {
                    completions.add("update");
                }
                if (sender.hasPermission("perfobooster.admin") && "optimizer".startsWith(partial)) {
                    completions.add("optimizer");
                }
                if ("info".startsWith(partial)) {
                    completions.add("info");
                }
            } else if (args.length == 2) {
                // Second-word suggestions for update are split by permission: check needs
                // perfobooster.update and download needs perfobooster.admin. execute itself checks
                // only perfobooster.update before calling handleUpdate.
                if (args[0].equalsIgnoreCase("update")) {
                    if (sender.hasPermission("perfobooster.update") && "check".startsWith(args[1].toLowerCase())) {
                        completions.add("check");
                    }
                    if (sender.hasPermission("perfobooster.admin") && "download".startsWith(args[1].toLowerCase())) {
                        completions.add("download");
                    }
                } else if (args[0].equalsIgnoreCase("optimizer") && sender.hasPermission("perfobooster.admin")) {
                    // Optimizer actions are offered only to holders of perfobooster.admin, the
                    // same node execute requires. restore is offered here, but no value is
                    // suggested for the word after it.
                    String partial = args[1].toLowerCase();
                    if ("optimize".startsWith(partial)) completions.add("optimize");
                    if ("stats".startsWith(partial)) completions.add("stats");
                    if ("backup".startsWith(partial)) completions.add("backup");
                    if ("restore".startsWith(partial)) completions.add("restore");
                    if ("help".startsWith(partial)) completions.add("help");
                }
            } else if (args.length == 3 && args[0].equalsIgnoreCase("optimizer") && sender.hasPermission("perfobooster.admin")) {
                // Third-word suggestions exist only for backup (list) and optimize (the three mode
                // names). Other optimizer actions get an empty list at this depth, as does any
                // argument count above three.
                if (args[1].equalsIgnoreCase("backup")) {
                    String partial = args[2].toLowerCase();
                    if ("list".startsWith(partial)) {
                        completions.add("list");
                    }
                } else if (args[1].equalsIgnoreCase("optimize")) {
                    String partial = args[2].toLowerCase();
                    if ("conservative".startsWith(partial)) completions.add("conservative");
                    if ("balanced".startsWith(partial)) completions.add("balanced");
                    if ("aggressive".startsWith(partial)) completions.add("aggressive");
                }
            }

            return completions;
        }
    }

    /**
     * This static nested class keeps no tie to LegacyCommand and reaches the handler only through
     * parentCommand. Its aliases list is empty, so each alias object answers only to its own name.
     */
    private static class AliasBukkitCommand extends BukkitCommand {
        private final PerfoBoosterBukkitCommand parentCommand;

        public AliasBukkitCommand(String name, PerfoBoosterBukkitCommand parentCommand) {
            super(name, "Alias for PerfoBooster command", "/" + name + " [reload|status|gc|load|sysinfo|update|optimizer|info]", List.of());
            this.parentCommand = parentCommand;
        }

        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
            // The call forwards with the fixed label perfobooster and drops the label the sender
            // typed; the main execute never reads it.
            return parentCommand.execute(sender, "perfobooster", args);
        }

        @Override
        public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
            // The parent's tabComplete always returns a list, so the null branch only guards this
            // override's @NotNull promise.
            List<String> result = parentCommand.tabComplete(sender, alias, args);
            return result != null ? result : new ArrayList<>();
        }
    }
}
