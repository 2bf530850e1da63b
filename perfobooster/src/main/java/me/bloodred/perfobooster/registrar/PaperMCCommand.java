/*
 * Registers the plugin's command as one Brigadier tree through Paper's lifecycle COMMANDS event,
 * instead of going through the command map. Each node's requires predicate tests a sender
 * permission, so nodes the sender cannot use are hidden from suggestions and cannot be run. Each
 * executes callback rebuilds the args array the legacy path would pass and calls the same
 * PerfoBoosterCommand handler, so the handler sees the same argument shape from either path.
 * registerCommands only installs the event handler; the tree is built and registered when Paper
 * fires the event.
 */
package me.bloodred.perfobooster.registrar;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import me.bloodred.perfobooster.PerfoBooster;
import me.bloodred.perfobooster.PerfoBoosterCommand;

import org.bukkit.plugin.Plugin;

/**
 * Holds the plugin for its lifecycle manager and the shared handler that every executable node
 * calls into.
 */
public class PaperMCCommand {

    private final PerfoBooster plugin;
    private final PerfoBoosterCommand commandHandler;

    public PaperMCCommand(PerfoBooster plugin, PerfoBoosterCommand commandHandler) {
        this.plugin = plugin;
        this.commandHandler = commandHandler;
    }

    /**
     * The lambda, not this method, builds and registers the tree, and it does so each time Paper
     * fires COMMANDS for this plugin.
     */
    public void registerCommands() {
        LifecycleEventManager<Plugin> manager = plugin.getLifecycleManager();

        manager.registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands commands = event.registrar();

            // The root's requires covers the whole tree, so a sender without perfobooster.command
            // sees none of it, and running the root with no further words shows help. Words that
            // match no child are rejected by Brigadier rather than being sent to sendHelp as on
            // the legacy path.
            LiteralCommandNode<CommandSourceStack> perfoBoosterCommand = Commands.literal("perfobooster")
                .requires(source -> source.getSender().hasPermission("perfobooster.command"))
                .executes(ctx -> {
                    commandHandler.sendHelp(ctx.getSource().getSender());
                    return Command.SINGLE_SUCCESS;
                })
                
                .then(Commands.literal("reload")
                    .requires(source -> source.getSender().hasPermission("perfobooster.reload"))
                    .executes(ctx -> {
                        commandHandler.handleReload(ctx.getSource().getSender());
                        return Command.SINGLE_SUCCESS;
                    })
                )
                
                .then(Commands.literal("status")
                    .requires(source -> source.getSender().hasPermission("perfobooster.status"))
                    .executes(ctx -> {
                        commandHandler.handleStatus(ctx.getSource().getSender());
                        return Command.SINGLE_SUCCESS;
                    })
                )
                
                .then(Commands.literal("gc")
                    .requires(source -> source.getSender().hasPermission("perfobooster.gc"))
                    .executes(ctx -> {
                        commandHandler.handleGarbageCollection(ctx.getSource().getSender());
                        return Command.SINGLE_SUCCESS;
                    })
                )
                
                .then(Commands.literal("load")
                    .requires(source -> source.getSender().hasPermission("perfobooster.load"))
                    .executes(ctx -> {
                        commandHandler.handleServerLoad(ctx.getSource().getSender());
                        return Command.SINGLE_SUCCESS;
                    })
                )
                
                .then(Commands.literal("sysinfo")
                    .requires(source -> source.getSender().hasPermission("perfobooster.sysinfo"))
                    .executes(ctx -> {
                        commandHandler.handleSystemInfo(ctx.getSource().getSender());
                        return Command.SINGLE_SUCCESS;
                    })
                )
                
                .then(Commands.literal("update")
                    .requires(source -> source.getSender().hasPermission("perfobooster.update"))
                    .executes(ctx -> {
                        // A bare update passes {"update"}, the same array the legacy path builds
                        // for "/pb update".
                        commandHandler.handleUpdate(ctx.getSource().getSender(), new String[]{"update"});
                        return Command.SINGLE_SUCCESS;
                    })
                    .then(Commands.literal("check")
                        .executes(ctx -> {
                            // check carries no requires of its own, so the parent's
                            // perfobooster.update is enough. download below adds
                            // perfobooster.admin on top of it.
                            commandHandler.handleUpdate(ctx.getSource().getSender(), new String[]{"update", "check"});
                            return Command.SINGLE_SUCCESS;
                        })
                    )
                    .then(Commands.literal("download")
                        .requires(source -> source.getSender().hasPermission("perfobooster.admin"))
                        .executes(ctx -> {
                            commandHandler.handleUpdate(ctx.getSource().getSender(), new String[]{"update", "download"});
                            return Command.SINGLE_SUCCESS;
                        })
                    )
                )
                
                .then(Commands.literal("optimizer")
                    .requires(source -> source.getSender().hasPermission("perfobooster.admin"))
                    .executes(ctx -> {
                        // The optimizer node and everything under it need perfobooster.admin.
                        // optimize, backup and restore have no executes of their own, so they run
                        // only once a following word is given.
                        commandHandler.handleOptimizer(ctx.getSource().getSender(), new String[]{"optimizer"});
                        return Command.SINGLE_SUCCESS;
                    })
                    .then(Commands.literal("optimize")
                        .then(Commands.literal("conservative")
                            .executes(ctx -> {
                                // Each mode literal hard-codes its own word in the array. For
                                // example, "optimizer optimize balanced" reaches the handler as
                                // {"optimizer", "optimize", "balanced"}.
                                commandHandler.handleOptimizer(ctx.getSource().getSender(), new String[]{"optimizer", "optimize", "conservative"});
                                return Command.SINGLE_SUCCESS;
                            })
                        )
                        .then(Commands.literal("balanced")
                            .executes(ctx -> {
                                commandHandler.handleOptimizer(ctx.getSource().getSender(), new String[]{"optimizer", "optimize", "balanced"});
                                return Command.SINGLE_SUCCESS;
                            })
                        )
                        .then(Commands.literal("aggressive")
                            .executes(ctx -> {
                                commandHandler.handleOptimizer(ctx.getSource().getSender(), new String[]{"optimizer", "optimize", "aggressive"});
                                return Command.SINGLE_SUCCESS;
                            })
                        )
                    )
                    .then(Commands.literal("stats")
                        .executes(ctx -> {
                            commandHandler.handleOptimizer(ctx.getSource().getSender(), new String[]{"optimizer", "stats"});
                            return Command.SINGLE_SUCCESS;
                        })
                    )
                    .then(Commands.literal("backup")
                        .then(Commands.literal("list")
                            .executes(ctx -> {
                                commandHandler.handleOptimizer(ctx.getSource().getSender(), new String[]{"optimizer", "backup", "list"});
                                return Command.SINGLE_SUCCESS;
                            })
                        )
                    )
                    .then(Commands.literal("restore")
                        .then(Commands.argument("timestamp", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // greedyString takes the rest of the input, spaces included, as
                                // one argument. For example, "restore a b" gives a three-element
                                // array ending in "a b", where the legacy path would split it into
                                // four elements.
                                String timestamp = ctx.getArgument("timestamp", String.class);
                                commandHandler.handleOptimizer(ctx.getSource().getSender(), new String[]{"optimizer", "restore", timestamp});
                                return Command.SINGLE_SUCCESS;
                            })
                        )
                    )
                    .then(Commands.literal("help")
                        .executes(ctx -> {
                            commandHandler.handleOptimizer(ctx.getSource().getSender(), new String[]{"optimizer", "help"});
                            return Command.SINGLE_SUCCESS;
                        })
                    )
                )
                
                .then(Commands.literal("info")
                    .executes(ctx -> {
                        // info has no requires, so the root's perfobooster.command check is its
                        // only gate, matching the legacy path.
                        commandHandler.handleInfo(ctx.getSource().getSender());
                        return Command.SINGLE_SUCCESS;
                    })
                )
                
                .build();

            // pb and perfob are registered as aliases of this one root node, so they share its
            // whole tree and permission checks.
            commands.register(perfoBoosterCommand, "Main command for PerfoBooster", List.of("pb", "perfob"));
        });
    }
}
