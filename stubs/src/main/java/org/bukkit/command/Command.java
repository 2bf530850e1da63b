// Stand-in for the Paper server API: org.bukkit.command.Command, a command of the command map.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String label;
    private final List<String> aliases;

    /** The description and usage are for the server's help, which this server does not have. */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean setLabel(String label) {
        // Always true here; Bukkit refuses, returning false, once registered.
        this.label = label;
        return true;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
