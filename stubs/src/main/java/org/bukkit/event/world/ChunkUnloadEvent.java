// Stand-in for the Paper server API: org.bukkit.event.world.ChunkUnloadEvent, a chunk being unloaded.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkUnloadEvent extends ChunkEvent {
    public ChunkUnloadEvent(Chunk chunk) {
        super(chunk);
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
