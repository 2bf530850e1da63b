// Stand-in for the Paper server API: org.bukkit.entity.Player, a connected player.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
    boolean isOnline();

    int getViewDistance();

    void setViewDistance(int viewDistance);

    int getSimulationDistance();

    void setSimulationDistance(int simulationDistance);

    /**
     * The text goes in unparsed here; Paper reads legacy § color codes.
     */
    @Deprecated
    default void sendActionBar(String message) {
        sendActionBar(Component.text(message));
    }
}
