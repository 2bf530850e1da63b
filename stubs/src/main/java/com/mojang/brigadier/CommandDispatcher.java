// Stand-in for Brigadier (com.mojang.brigadier.CommandDispatcher): holds the command trees and runs typed input through them.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final Map<String, LiteralCommandNode<S>> roots = new ConcurrentHashMap<>();

    /** Makes the tree reachable under a label; a label already taken keeps its tree. */
    public boolean register(String label, LiteralCommandNode<S> node) {
        return roots.putIfAbsent(label, node) == null;
    }

    public boolean hasCommand(String label) {
        return roots.containsKey(label);
    }

    /** Walks the words of the input down the tree and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] split = input.trim().split(" ", 2);
        CommandNode<S> node = roots.get(split[0]);
        if (node == null || !node.canUse(source)) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        Map<String, Object> arguments = new HashMap<>();
        String remaining = split.length > 1 ? split[1].trim() : "";
        while (!remaining.isEmpty()) {
            CommandNode<S> next = null;
            String[] word = remaining.split(" ", 2);
            // A fixed word is matched before an argument takes the rest of the input.
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof LiteralCommandNode && child.getName().equals(word[0]) && child.canUse(source)) {
                    next = child;
                }
            }
            for (CommandNode<S> child : node.getChildren()) {
                if (next == null && child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                    arguments.put(argument.getName(), argument.getType().parse(remaining));
                    // The argument always takes all remaining input, so nothing under it is
                    // reached; in Brigadier an argument type reads only what it parses.
                    word = new String[] {remaining};
                    next = child;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Incorrect argument for command: " + word[0]);
            }
            node = next;
            remaining = word.length > 1 ? word[1].trim() : "";
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
