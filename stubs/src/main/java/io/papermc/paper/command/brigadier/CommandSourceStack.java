// Stand-in for the Paper server API: io.papermc.paper.command.brigadier.CommandSourceStack, who runs a Brigadier command.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
