// Stand-in for the Paper server API: org.bukkit.block.CreatureSpawner, a spawner's state.
package org.bukkit.block;

public interface CreatureSpawner extends TileState {
    int getMinSpawnDelay();

    void setMinSpawnDelay(int delay);

    int getMaxSpawnDelay();

    void setMaxSpawnDelay(int delay);
}
