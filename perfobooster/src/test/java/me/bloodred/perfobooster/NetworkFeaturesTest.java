/*
 * Drives the network features through TestServer with config keys overridden. The first test
 * checks that the world's view distance moves between rows of a TPS threshold table as a slow tick
 * comes and goes. The second checks that an idle player's simulation distance drops and then
 * returns when they move.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import paperstub.StubPlayer;

class NetworkFeaturesTest {

    @Test
    void theViewDistanceFollowsTheThresholdTableAsTheTpsChanges() throws Exception {
        try (TestServer test = TestServer.start(Map.of(
                "playerNetworkOptimization.viewDistanceScaling.tpsThresholds", Map.of(0, 2, 15, 8, 18, 12)))) {
            test.server.addPlayer("Steve");
            test.tickUntil(() -> test.world.getViewDistance() == 12);
            test.server.tick(150);
            test.slowTick(1000);
            // Going by the table, 12 needs 18 TPS and 8 needs 15, so the 1000 ms tick must leave
            // the measured TPS between those two. The wait after it needs the TPS to climb past 18
            // again.
            test.tickUntil(() -> test.world.getViewDistance() == 8);
            test.tickUntil(() -> test.world.getViewDistance() == 12);
        }
    }

    @Test
    void anIdlePlayersSimulationDistanceDropsAndComesBackWhenTheyMove() throws Exception {
        try (TestServer test = TestServer.start(Map.of(
                "playerNetworkOptimization.idleSimulationDistance.idleThresholdSeconds", 1,
                "playerNetworkOptimization.idleSimulationDistance.idleSimulationDistance", 3))) {
            StubPlayer player = test.server.addPlayer("Steve");
            assertEquals(10, player.getSimulationDistance());
            test.tickUntil(() -> player.getSimulationDistance() == 3);

            player.move(new Location(test.world, 5, 64, 5));
            test.server.tick(2);
            // Two ticks after the move are enough for the default of 10 to come back.
            assertEquals(10, player.getSimulationDistance());
        }
    }
}
