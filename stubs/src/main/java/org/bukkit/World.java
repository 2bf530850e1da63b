// Stand-in for the Paper server API: org.bukkit.World, one world of the server.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();

    Location getSpawnLocation();

    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();

    List<Player> getPlayers();

    int getMinHeight();

    int getMaxHeight();

    int getViewDistance();

    void setViewDistance(int viewDistance);

    int getSimulationDistance();

    void playSound(Location location, Sound sound, float volume, float pitch);

    boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source);

    void save();
}
