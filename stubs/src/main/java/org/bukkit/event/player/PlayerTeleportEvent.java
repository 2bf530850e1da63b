// Stand-in for the Paper server API: org.bukkit.event.player.PlayerTeleportEvent, a player being teleported.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    /**
     * Keeps no cause, unlike Bukkit, which offers getCause.
     */
    public PlayerTeleportEvent(Player player, Location from, Location to) {
        super(player, from, to);
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
