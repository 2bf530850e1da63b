// Stand-in for the Paper server API: org.bukkit.block.TileState, the state of a block with a tile entity.
package org.bukkit.block;

public interface TileState extends BlockState {
}
