// Stand-in for Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException): typed input that matches no command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
