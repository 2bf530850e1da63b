/*
 * Exercises chunk handling on a stub server started per test. It covers unloading inactive far
 * chunks, logging chunks generated by another plugin, and unloading chunks whose tile entities
 * update too often. Chunks are loaded by fetching them, and work is simulated by firing item move
 * events. Results are read from loaded-chunk state and console lines.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.InventoryHolder;
import org.junit.jupiter.api.Test;

import worldgen.WorldGenPlugin;

class ChunkFeaturesTest {

    @Test
    void inactiveChunksBeyondTheUnloadDistanceAreUnloadedAndNearOrSlimeChunksKept() throws Exception {
        try (TestServer test = TestServer.start(Map.of("chunkManagement.unloadInactiveChunks.checkInterval", 1))) {
            test.server.addPlayer("Steve");
            // Each search fetches chunks, which loads them: the first slime chunk and the first
            // non-slime chunk with chunk x from 20 to 199, and the first non-slime chunk with x
            // from 1 to 14 at z 15. After 130 ticks only the far non-slime chunk is expected gone.
            // The near chunk, the slime chunk and the spawn chunk 0, 0 stay.
            int slimeX = IntStream.range(20, 200).filter(x -> test.world.getChunkAt(x, 0).isSlimeChunk()).findFirst().orElseThrow();
            int plainX = IntStream.range(20, 200).filter(x -> !test.world.getChunkAt(x, 5).isSlimeChunk()).findFirst().orElseThrow();
            int nearX = IntStream.range(1, 15).filter(x -> !test.world.getChunkAt(x, 15).isSlimeChunk()).findFirst().orElseThrow();

            test.server.tick(130);
            assertFalse(test.world.isChunkLoaded(plainX, 5));
            assertTrue(test.world.isChunkLoaded(nearX, 15));
            assertTrue(test.world.isChunkLoaded(slimeX, 0));
            assertTrue(test.world.isChunkLoaded(0, 0));
        }
    }

    @Test
    void chunksGeneratedByAnotherPluginAreLoggedUnlessItIsAllowed() throws Exception {
        // The first run allows no plugins, so WorldGen's load at chunk 50, 60 must be logged. The
        // second run allows WorldGen, so the load must not be logged.
        for (List<String> allowed : List.of(List.<String>of(), List.of("WorldGen"))) {
            try (TestServer test = TestServer.start(Map.of("chunkManagement.chunkLoadControl.enabled", true,
                    "chunkManagement.chunkLoadControl.allowedPlugins", allowed))) {
                WorldGenPlugin worldGen = (WorldGenPlugin) test.server.getPluginManager().getPlugin("WorldGen");
                worldGen.generate(test.world, 50, 60);
                boolean logged = test.console().contains("[PerfoBooster] Prevented chunk load by plugin: WorldGen at 50,60 in world world"
                        + " (Consider adding to chunkManagement.chunkLoadControl.allowedPlugins in config.yml)");
                assertTrue(logged == allowed.isEmpty(), "allowed " + allowed);
            }
        }
    }

    @Test
    void laggyChunksFarFromPlayersAreUnloadedAfterTheirCheck() throws Exception {
        try (TestServer test = TestServer.start(Map.of(
                "chunkManagement.unloadInactiveChunks.enabled", false,
                "worldTickManagement.unloadLaggyChunks.checkInterval", 1,
                "worldTickManagement.unloadLaggyChunks.maxTileEntityUpdates", 3))) {
            test.server.addPlayer("Steve");
            // Container coordinates are blocks, so x 320, 32 and 640 fall in chunks 20, 2 and 40,
            // and the chest sits in chunk 0, 0.
            InventoryHolder far = test.container(320, 0, Material.HOPPER);
            InventoryHolder near = test.container(32, 0, Material.HOPPER);
            InventoryHolder quiet = test.container(640, 0, Material.HOPPER);
            InventoryHolder chest = test.container(0, 2, Material.CHEST);
            // The limit is 3 updates. The far chunk's 4 moves exceed it, so it is unloaded and the
            // log reports 4 updates. The near chunk also has 4 but is kept because it is close to
            // the player. The quiet chunk's 3 do not exceed the limit.
            for (int i = 0; i < 4; i++) {
                moveItem(test, far, chest);
                moveItem(test, near, chest);
            }
            for (int i = 0; i < 3; i++) {
                moveItem(test, quiet, chest);
            }

            test.server.tick(25);
            assertFalse(test.world.isChunkLoaded(20, 0));
            assertTrue(test.console().contains("[PerfoBooster] Unloaded laggy chunk at world:20:0 with 4 updates"));
            assertTrue(test.world.isChunkLoaded(2, 0));
            assertTrue(test.world.isChunkLoaded(40, 0));
        }
    }

    /**
     * Fires one source-initiated move. Four such calls show up as 4 updates for the source
     * container's chunk.
     */
    private static void moveItem(TestServer test, InventoryHolder from, InventoryHolder to) {
        test.server.getPluginManager().callEvent(new InventoryMoveItemEvent(from.getInventory(), to.getInventory(), true));
    }
}
