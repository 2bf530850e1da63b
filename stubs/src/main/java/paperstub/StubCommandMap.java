// Part of the stand-in Paper server: the command map of commands made in code, with their labels and tab completion.
package paperstub;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public class StubCommandMap implements CommandMap {
    private final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String name = command.getName().toLowerCase(Locale.ROOT);
        knownCommands.put(prefix + ":" + name, command);
        boolean registered = registerLabel(name, command, false);
        for (String alias : command.getAliases()) {
            knownCommands.put(prefix + ":" + alias.toLowerCase(Locale.ROOT), command);
            registerLabel(alias.toLowerCase(Locale.ROOT), command, true);
        }
        return registered;
    }

    /** A command's own name takes a label held by another command's alias; an alias never takes a held label. */
    private synchronized boolean registerLabel(String label, Command command, boolean alias) {
        Command holder = knownCommands.get(label);
        if (holder != null && (alias || holder.getLabel().equals(label))) {
            return false;
        }
        if (!alias) {
            command.setLabel(label);
        }
        knownCommands.put(label, command);
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** Completes a command label, or, after a space, the command's arguments (the last one may be empty). */
    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            return knownCommands.keySet().stream().filter(label -> label.startsWith(commandLine.toLowerCase(Locale.ROOT))).sorted().toList();
        }
        String label = commandLine.substring(0, space);
        Command command = getCommand(label);
        return command == null ? null : command.tabComplete(sender, label, commandLine.substring(space + 1).split(" ", -1));
    }
}
