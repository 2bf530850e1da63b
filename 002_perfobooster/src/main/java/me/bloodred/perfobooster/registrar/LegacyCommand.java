/*
 * Registers the plugin's command through the Bukkit command map. One command object reads the
 * first argument, checks a permission node for that subcommand, and hands off to the shared
 * command handler. Two thin alias objects forward both execution and tab completion to that one
 * instance. Every path through execute returns true, so the server never prints the usage string;
 * a bare command and an unknown subcommand both show the handler's help. Tab completion filters
 * the same six subcommands by the same permission nodes the executor checks, so suggestions match
 * what the sender can run.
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

public class LegacyCommand {
    private final PerfoBooster plugin;
    private final PerfoBoosterCommand commandHandler;

    public LegacyCommand(PerfoBooster plugin, PerfoBoosterCommand commandHandler) {
        this.plugin = plugin;
        this.commandHandler = commandHandler;
    }

    /**
     * All three registered objects share one main command instance, so each name runs the same
     * permission and dispatch logic. The first argument to register is the fallback prefix, so the
     * main command is also reachable as "perfobooster:perfobooster".
     */
    public void registerCommands() {
        // Create the main BukkitCommand
        PerfoBoosterBukkitCommand mainCommand = new PerfoBoosterBukkitCommand();
        
        // Register the main command and aliases with the CommandMap
        plugin.getServer().getCommandMap().register("perfobooster", mainCommand);
        // Each alias is registered under its own name as the fallback prefix, so its namespaced
        // form is "pb:pb" rather than "perfobooster:pb".
        plugin.getServer().getCommandMap().register("pb", new AliasBukkitCommand("pb", mainCommand));
        plugin.getServer().getCommandMap().register("perfob", new AliasBukkitCommand("perfob", mainCommand));
    }
    
    /**
     * A non-static inner class, so it can reach the enclosing instance's plugin and
     * commandHandler.
     */
    private class PerfoBoosterBukkitCommand extends BukkitCommand {
        
        public PerfoBoosterBukkitCommand() {
            // Passes the name, description, usage text and alias list to BukkitCommand, in that
            // order.
            super(
                "perfobooster",
                "Main command for PerfoBooster",
                "/perfobooster [reload|status|gc|load|sysinfo|update]",
                Arrays.asList("pb", "perfob")
            );
        }

        /**
         * The base permission is checked before anything else, then the empty-argument case, so a
         * sender without "perfobooster.command" never sees help or any subcommand.
         */
        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
            // Check base permission
            if (!sender.hasPermission("perfobooster.command")) {
                sender.sendMessage(plugin.getPrefix().append(
                    Component.text("You don't have permission to use this command!")
                        .color(TextColor.color(0xFF0000))
                ));
                // Returning true tells Bukkit the command was handled, so it does not also print
                // the usage line after the denial message.
                return true;
            }

            // Handle no arguments - show help
            if (args.length == 0) {
                commandHandler.sendHelp(sender);
                return true;
            }

            // Lowercasing lets "RELOAD" or "Reload" match the lowercase case labels.
            String subCommand = args[0].toLowerCase();
            
            // Arrow cases do not fall through. Each case checks its own permission node and
            // returns early on denial; otherwise it calls the matching handler method and falls to
            // the shared return true.
            switch (subCommand) {
                case "reload" -> {
                    if (!sender.hasPermission("perfobooster.reload")) {
                        sender.sendMessage(plugin.getPrefix().append(
                            Component.text("You don't have permission to reload the plugin!")
                                .color(TextColor.color(0xFF0000))
                        ));
                        return true;
                    }
                    commandHandler.handleReload(sender);
                }
                case "status" -> {
                    if (!sender.hasPermission("perfobooster.status")) {
                        sender.sendMessage(plugin.getPrefix().append(
                            Component.text("You don't have permission to check status!")
                                .color(TextColor.color(0xFF0000))
                        ));
                        return true;
                    }
                    commandHandler.handleStatus(sender);
                }
                case "gc" -> {
                    if (!sender.hasPermission("perfobooster.gc")) {
                        sender.sendMessage(plugin.getPrefix().append(
                            Component.text("You don't have permission to run garbage collection!")
                                .color(TextColor.color(0xFF0000))
                        ));
                        return true;
                    }
                    commandHandler.handleGarbageCollection(sender);
                }
                case "load" -> {
                    if (!sender.hasPermission("perfobooster.load")) {
                        sender.sendMessage(plugin.getPrefix().append(
                            Component.text("You don't have permission to check server load!")
                                .color(TextColor.color(0xFF0000))
                        ));
                        return true;
                    }
                    commandHandler.handleServerLoad(sender);
                }
                case "sysinfo" -> {
                    if (!sender.hasPermission("perfobooster.sysinfo")) {
                        sender.sendMessage(plugin.getPrefix().append(
                            Component.text("You don't have permission to check system info!")
                                .color(TextColor.color(0xFF0000))
                        ));
                        return true;
                    }
                    commandHandler.handleSystemInfo(sender);
                }
                case "update" -> {
                    if (!sender.hasPermission("perfobooster.update")) {
                        sender.sendMessage(plugin.getPrefix().append(
                            Component.text("You don't have permission to check updates!")
                                .color(TextColor.color(0xFF0000))
                        ));
                        return true;
                    }
                    // Check if we should force an update check
                    boolean forceCheck = args.length > 1 && args[1].equalsIgnoreCase("check");
                    commandHandler.handleUpdate(sender, forceCheck);
                }
                // An unrecognised subcommand needs only the base permission and shows the same
                // help as an empty argument list.
                default -> commandHandler.sendHelp(sender);
            }
            
            return true;
        }

        /**
         * Returns an empty list, never null, when the sender lacks the base permission, so nothing
         * is suggested at all.
         */
        @Override
        public @Nullable List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
            List<String> completions = new ArrayList<>();

            // Check base permission
            if (!sender.hasPermission("perfobooster.command")) {
                return completions;
            }

            if (args.length == 1) {
                // Suggestions are prefix matches against the lowercased input. A partial "s"
                // yields "status" and "sysinfo" if both nodes are held, and an empty partial
                // yields every permitted subcommand.
                String partial = args[0].toLowerCase();
                
                // Only show commands the sender has permission for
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
            } else if (args.length == 2 && args[0].equalsIgnoreCase("update") && 
                      sender.hasPermission("perfobooster.update")) {
                // Tab complete for "update check" subcommand
                if ("check".startsWith(args[1].toLowerCase())) {
                    // "check" is offered only as the second word after "update" and only with the
                    // update permission. With three or more arguments, no branch matches and the
                    // list stays empty.
                    completions.add("check");
                }
            }

            return completions;
        }
    }
    
    /**
     * Static, because it needs nothing from the enclosing instance beyond the main command it is
     * given. Its own alias list is empty, so each alias object answers only to its single name.
     */
    private static class AliasBukkitCommand extends BukkitCommand {
        private final PerfoBoosterBukkitCommand parentCommand;

        public AliasBukkitCommand(String name, PerfoBoosterBukkitCommand parentCommand) {
            super(
                name,
                "Alias for PerfoBooster command",
                "/" + name + " [reload|status|gc|load|sysinfo|update]",
                List.of()
            );
            this.parentCommand = parentCommand;
        }

        /**
         * The alias typed is replaced with "perfobooster" as the label, so the main command always
         * receives its canonical label.
         */
        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
            // Forward to the parent command
            return parentCommand.execute(sender, "perfobooster", args);
        }
        
        @NotNull
        @Override
        public List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
            // Forward to the parent command
            List<String> result = parentCommand.tabComplete(sender, alias, args);
            return result != null ? result : new ArrayList<>();
        }
    }
}
