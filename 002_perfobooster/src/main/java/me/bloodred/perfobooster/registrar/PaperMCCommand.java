/*
 * Registers the same command tree through Paper's Brigadier lifecycle API instead of the Bukkit
 * command map. registerCommands only installs a handler for the COMMANDS lifecycle event; the tree
 * is built and registered when the lifecycle manager fires that event. Permission checks live in
 * requires predicates, so Brigadier hides nodes the sender cannot use rather than the handler
 * printing a denial message. Because the children are all fixed literals, an unknown subcommand
 * fails to parse instead of falling back to help, which differs from the map-based registration.
 */
package me.bloodred.perfobooster.registrar;

import com.mojang.brigadier.Command;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import me.bloodred.perfobooster.PerfoBooster;
import me.bloodred.perfobooster.PerfoBoosterCommand;

import org.bukkit.plugin.Plugin;

public class PaperMCCommand {
    private final PerfoBooster plugin;
    private final PerfoBoosterCommand commandHandler;

    public PaperMCCommand(PerfoBooster plugin, PerfoBoosterCommand commandHandler) {
        this.plugin = plugin;
        this.commandHandler = commandHandler;
    }

    public void registerCommands() {
        LifecycleEventManager<Plugin> manager = plugin.getLifecycleManager();
        // The lambda receives the event, and all registration happens inside it through the
        // event's registrar.
        manager.registerEventHandler(LifecycleEvents.COMMANDS, lifecycleEvent -> {
            final Commands commands = lifecycleEvent.registrar();
            // register takes the built root node, a description and the alias list, so "pb" and
            // "perfob" resolve to the same tree.
            commands.register(
                    Commands.literal("perfobooster")
                            .requires(source -> source.getSender().hasPermission("perfobooster.command"))
                            .executes(ctx -> {
                                // Runs only when no subcommand follows, so a bare "/perfobooster"
                                // shows help, matching the map-based command.
                                commandHandler.sendHelp(ctx.getSource().getSender());
                                // SINGLE_SUCCESS (1) reports one successful execution to Brigadier.
                                return Command.SINGLE_SUCCESS;
                            })
                            .then(Commands.literal("reload")
                                    .requires(source -> source.getSender().hasPermission("perfobooster.reload"))
                                    .executes(ctx -> {
                                        commandHandler.handleReload(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("status")
                                    .requires(source -> source.getSender().hasPermission("perfobooster.status"))
                                    .executes(ctx -> {
                                        commandHandler.handleStatus(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("gc")
                                    .requires(source -> source.getSender().hasPermission("perfobooster.gc"))
                                    .executes(ctx -> {
                                        commandHandler.handleGarbageCollection(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("load")
                                    .requires(source -> source.getSender().hasPermission("perfobooster.load"))
                                    .executes(ctx -> {
                                        commandHandler.handleServerLoad(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("sysinfo")
                                    .requires(source -> source.getSender().hasPermission("perfobooster.sysinfo"))
                                    .executes(ctx -> {
                                        commandHandler.handleSystemInfo(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("update")
                                    .requires(source -> source.getSender().hasPermission("perfobooster.update"))
                                    .executes(ctx -> {
                                        // Plain "update" passes false. Only the nested "check"
                                        // literal passes true.
                                        commandHandler.handleUpdate(ctx.getSource().getSender(), false);
                                        return Command.SINGLE_SUCCESS;
                                    })
                                    .then(Commands.literal("check")
                                            .executes(ctx -> {
                                                // The "check" node has no requires of its own.
                                                // Brigadier reaches it only through "update", so the
                                                // update permission already guards it.
                                                commandHandler.handleUpdate(ctx.getSource().getSender(), true);
                                                return Command.SINGLE_SUCCESS;
                                            })))
                            .build(),
                    "Main command for PerfoBooster",
                    List.of("pb", "perfob")
            );
        });
    }
}
