// Part of the stand-in Paper server: the Brigadier registrar a plug-in gets in the COMMANDS lifecycle event.
package paperstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

public class StubCommands implements Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher;
    private final String namespace;

    StubCommands(CommandDispatcher<CommandSourceStack> dispatcher, String namespace) {
        this.dispatcher = dispatcher;
        this.namespace = namespace;
    }

    /**
     * The description is ignored here, whereas Paper shows it as the command's help text.
     */
    @Override
    public Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        List<String> labels = new ArrayList<>(List.of(node.getLiteral()));
        labels.addAll(aliases);
        Set<String> registered = new LinkedHashSet<>();
        for (String label : labels) {
            dispatcher.register(namespace + ":" + label, node);
            if (dispatcher.register(label, node)) {
                registered.add(label);
            }
        }
        return registered;
    }
}
