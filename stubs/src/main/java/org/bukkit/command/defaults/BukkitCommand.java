// Stand-in for the Paper server API: org.bukkit.command.defaults.BukkitCommand, the base of commands made in code.
package org.bukkit.command.defaults;

import java.util.List;

import org.bukkit.command.Command;

public abstract class BukkitCommand extends Command {
    protected BukkitCommand(String name, String description, String usageMessage, List<String> aliases) {
        super(name, description, usageMessage, aliases);
    }
}
