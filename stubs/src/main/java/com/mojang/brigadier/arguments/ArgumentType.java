// Stand-in for Brigadier (com.mojang.brigadier.arguments.ArgumentType): how an argument reads its text.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Reads the argument from the rest of the input; the only kind here takes all of it. */
    T parse(String remaining) throws CommandSyntaxException;
}
