// Stand-in for the Paper server API: org.bukkit.event.block.BlockBreakEvent, a player breaking a block (fired before the block is removed).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * This extends BlockEvent directly, so the experience and item-drop settings of Bukkit's
 * BlockBreakEvent are absent.
 */
public class BlockBreakEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;
    private final Player player;

    public BlockBreakEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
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
