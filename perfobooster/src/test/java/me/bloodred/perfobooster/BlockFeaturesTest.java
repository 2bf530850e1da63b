/*
 * Drives the block features through a stub server that each test starts with its own config
 * overrides. The features covered are hopper transfer cooldowns, spawner delay settings, and
 * clearing leaves after a decay or a log break. Each test fires Bukkit events or advances ticks on
 * the TestServer, then reads the event or block state back. The try-with-resources closes each
 * server when its test ends.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.InventoryHolder;
import org.junit.jupiter.api.Test;

import paperstub.StubBlock;
import paperstub.StubPlayer;

class BlockFeaturesTest {

    /**
     * Five source-initiated moves go into the chest. The first hopper's second move falls inside
     * its 800 ms cooldown and is cancelled, while the other hopper has its own entry. The dropper
     * is never a Hopper holder, so neither of its moves is touched. The pull is built with the
     * flag false, which makes the destination, the first hopper, the initiator. It is still inside
     * that hopper's cooldown, so it is cancelled too.
     */
    @Test
    void aHopperTransferInsideTheCooldownIsCancelledAndTheNextAfterItPasses() throws Exception {
        try (TestServer test = TestServer.start(Map.of("blockOptimization.hopperTweaks.enabled", true))) {
            InventoryHolder hopper = test.container(0, 0, Material.HOPPER);
            InventoryHolder otherHopper = test.container(1, 0, Material.HOPPER);
            InventoryHolder chest = test.container(2, 0, Material.CHEST);
            InventoryHolder dropper = test.container(3, 0, Material.DROPPER);
            List<Boolean> cancelled = new ArrayList<>();
            for (InventoryHolder initiator : List.of(hopper, hopper, otherHopper, dropper, dropper)) {
                InventoryMoveItemEvent event = new InventoryMoveItemEvent(initiator.getInventory(), chest.getInventory(), true);
                test.server.getPluginManager().callEvent(event);
                cancelled.add(event.isCancelled());
            }
            InventoryMoveItemEvent pull = new InventoryMoveItemEvent(chest.getInventory(), hopper.getInventory(), false);
            test.server.getPluginManager().callEvent(pull);
            cancelled.add(pull.isCancelled());
            assertEquals(List.of(false, true, false, false, false, true), cancelled);

            // 850 ms is longer than the 800 ms cooldown, counted from the first hopper's only
            // allowed transfer because cancelled ones leave its time unchanged, so this move
            // passes.
            Thread.sleep(850);
            InventoryMoveItemEvent later = new InventoryMoveItemEvent(hopper.getInventory(), chest.getInventory(), true);
            test.server.getPluginManager().callEvent(later);
            assertEquals(false, later.isCancelled());
        }
    }

    /**
     * With a spawn rate multiplier of 2.0, the configured delays 100 and 300 are expected halved
     * to 50 and 150.
     */
    @Test
    void spawnerDelaysAreSetFromTheConfigAndScaledWithTps() throws Exception {
        try (TestServer test = TestServer.start(Map.of(
                "blockOptimization.adjustSpawner.minSpawnDelay", 100,
                "blockOptimization.adjustSpawner.maxSpawnDelay", 300,
                "blockOptimization.adjustSpawner.spawnRateMultiplier", 2.0))) {
            Block first = test.world.getBlockAt(3, 64, 3);
            first.setType(Material.SPAWNER);
            test.server.addPlayer("Steve").move(new Location(test.world, 16, 64, 0));

            test.server.tick(205);
            assertEquals(List.of(50, 150), delays(first));

            // x 29 lies in chunk 1, as does the player at x 16, while the first spawner at x 3 is
            // in chunk 0.
            Block second = test.world.getBlockAt(29, 64, 3);
            second.setType(Material.SPAWNER);
            // The second spawner's chunk is unloaded and fetched again, which reloads it, before
            // ticks run that include one slowed tick.
            test.world.getChunkAt(1, 0).unload(true);
            test.world.getChunkAt(1, 0);
            test.server.tick(500);
            test.slowTick(1000);
            test.server.tick(100);
            // 120 and 360 are 2.4 times the base 50 and 150, while the first spawner is expected
            // to keep the values it got earlier.
            assertEquals(List.of(120, 360), delays(second));
            assertEquals(List.of(50, 150), delays(first));
        }
    }

    /**
     * This covers the case in the name: a configured minimum of 1000 above the spawner's current
     * maximum is still expected to land, along with the maximum of 2000.
     */
    @Test
    void aMinimumDelayAboveTheSpawnersCurrentMaximumIsStillSet() throws Exception {
        try (TestServer test = TestServer.start(Map.of(
                "blockOptimization.adjustSpawner.minSpawnDelay", 1000,
                "blockOptimization.adjustSpawner.maxSpawnDelay", 2000))) {
            Block spawner = test.world.getBlockAt(3, 64, 3);
            spawner.setType(Material.SPAWNER);
            test.server.addPlayer("Steve").move(new Location(test.world, 16, 64, 0));

            test.server.tick(205);
            assertEquals(List.of(1000, 2000), delays(spawner));
        }
    }

    /**
     * Reads a new block state snapshot on each call, so the pair shows the delays stored at that
     * moment.
     */
    private static List<Integer> delays(Block block) {
        CreatureSpawner spawner = (CreatureSpawner) block.getState();
        return List.of(spawner.getMinSpawnDelay(), spawner.getMaxSpawnDelay());
    }

    /**
     * The 3x3 canopy at y 70 is all connected leaves, so one decay event at its corner is expected
     * to turn all nine blocks to air.
     */
    @Test
    void aDecayingLeafBreaksItsDecayingCanopyAtOnceButPersistentAndLogFedLeavesStay() throws Exception {
        try (TestServer test = TestServer.start(Map.of())) {
            for (int x = 0; x < 3; x++) {
                for (int z = 0; z < 3; z++) {
                    test.world.getBlockAt(x, 70, z).setType(Material.OAK_LEAVES);
                }
            }
            // A persistent leaf touching the canopy at x 3, an isolated leaf at x 8, and a leaf
            // next to the log at x 21 must all survive the first decay.
            StubBlock persistent = test.world.getBlockAt(3, 70, 0);
            persistent.setType(Material.OAK_LEAVES);
            persistent.setPersistent(true);
            test.world.getBlockAt(8, 70, 0).setType(Material.OAK_LEAVES);
            test.world.getBlockAt(20, 70, 0).setType(Material.OAK_LOG);
            test.world.getBlockAt(21, 70, 0).setType(Material.OAK_LEAVES);
            test.world.getBlockAt(22, 71, 1).setType(Material.OAK_LEAVES);

            test.server.getPluginManager().callEvent(new LeavesDecayEvent(test.world.getBlockAt(0, 70, 0)));
            for (int x = 0; x < 3; x++) {
                for (int z = 0; z < 3; z++) {
                    assertEquals(Material.AIR, test.world.getBlockAt(x, 70, z).getType());
                }
            }
            assertEquals(Material.OAK_LEAVES, persistent.getType());
            assertEquals(Material.OAK_LEAVES, test.world.getBlockAt(8, 70, 0).getType());
            assertEquals(Material.OAK_LEAVES, test.world.getBlockAt(21, 70, 0).getType());

            // A decay event on the log-fed leaf itself is expected to leave it in place.
            test.server.getPluginManager().callEvent(new LeavesDecayEvent(test.world.getBlockAt(21, 70, 0)));
            assertTrue(test.world.getBlockAt(21, 70, 0).getType() == Material.OAK_LEAVES);
        }
    }

    /**
     * HIGH handlers run after any LOW or NORMAL ones, and this listener cancels every break or
     * decay at x 10 or above. Those cancelled events must clear nothing.
     */
    @Test
    void breakingALogClearsItsLeavesButABreakOrDecayALaterListenerCancelsClearsNothing() throws Exception {
        try (TestServer test = TestServer.start(Map.of())) {
            test.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler(priority = EventPriority.HIGH)
                public void protect(BlockBreakEvent event) {
                    event.setCancelled(event.getBlock().getX() >= 10);
                }

                @EventHandler(priority = EventPriority.HIGH)
                public void protect(LeavesDecayEvent event) {
                    event.setCancelled(event.getBlock().getX() >= 10);
                }
            }, test.plugin);
            StubPlayer player = test.server.addPlayer("Steve");
            for (int x = 10; x < 13; x++) {
                test.world.getBlockAt(x, 70, 0).setType(Material.OAK_LEAVES);
            }
            Block log = test.world.getBlockAt(0, 70, 0);
            log.setType(Material.OAK_LOG);
            test.world.getBlockAt(1, 70, 0).setType(Material.OAK_LEAVES);
            test.world.getBlockAt(0, 71, 0).setType(Material.OAK_LEAVES);

            // The row of leaves at x 10 to 12 must survive both the cancelled break and the
            // cancelled decay. Breaking the log at x 0 is expected to clear its two touching
            // leaves, which are checked after one tick.
            assertFalse(player.breakBlock(test.world.getBlockAt(10, 70, 0)));
            test.server.getPluginManager().callEvent(new LeavesDecayEvent(test.world.getBlockAt(11, 70, 0)));
            assertTrue(player.breakBlock(log));
            test.server.tick();
            for (int x = 10; x < 13; x++) {
                assertEquals(Material.OAK_LEAVES, test.world.getBlockAt(x, 70, 0).getType());
            }
            assertEquals(Material.AIR, test.world.getBlockAt(1, 70, 0).getType());
            assertEquals(Material.AIR, test.world.getBlockAt(0, 71, 0).getType());
        }
    }
}
