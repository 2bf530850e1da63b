// Stand-in for the Paper server API: org.bukkit.command.CommandMap, the commands made in code and their labels.
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    /** Registers the command under its name, "fallbackPrefix:name" and its aliases; false when its name was taken. */
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);

    boolean dispatch(CommandSender sender, String commandLine);

    List<String> tabComplete(CommandSender sender, String commandLine);
}
