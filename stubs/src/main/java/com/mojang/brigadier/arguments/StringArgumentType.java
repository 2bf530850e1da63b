// Stand-in for Brigadier (com.mojang.brigadier.arguments.StringArgumentType): a text argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    /** Takes the rest of the input, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    @Override
    public String parse(String remaining) throws CommandSyntaxException {
        // Throws on empty, unlike Brigadier's greedy string, which returns it.
        if (remaining.isEmpty()) {
            throw new CommandSyntaxException("Expected a string");
        }
        return remaining;
    }
}
