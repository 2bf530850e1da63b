/*
 * Checks that one 1000 ms tick after 200 normal ones lowers every TPS figure the monitor gives:
 * global, effective, per region and per world. It also checks that /pb load reports the lowered
 * values.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import me.bloodred.perfobooster.util.TPSMonitor;

import org.junit.jupiter.api.Test;

import paperstub.StubPlayer;

class TpsMonitorTest {

    @Test
    void aSlowTickLowersTheReportedTpsAndLoadShowsIt() throws Exception {
        try (TestServer test = TestServer.start(Map.of())) {
            test.server.tick(200);
            TPSMonitor monitor = test.perfoBooster().getTpsMonitor();
            double globalBefore = monitor.getGlobalTps();
            assertTrue(monitor.getEffectiveTps() >= 19.5);

            test.slowTick(1000);
            assertTrue(monitor.getGlobalTps() < globalBefore);
            assertTrue(monitor.getEffectiveTps() < 18.0);
            assertTrue(monitor.getRegionTps(test.world, 0, 0) < 18.0);
            assertTrue(monitor.getWorldTps(test.world) < 18.0);

            StubPlayer admin = test.server.addPlayer("Admin");
            admin.setOp(true);
            List<String> load = test.command(admin, "/pb load", "+ Server Load +");
            String global = load.stream().filter(line -> line.startsWith("Global TPS: ")).findFirst().orElseThrow();
            // The number is pulled out by deleting every character that is not a digit or a dot,
            // so a line like "Global TPS: 19.2" parses as 19.2.
            assertTrue(Double.parseDouble(global.replaceAll("[^0-9.]", "")) < 20.0, global);
            String world = load.stream().filter(line -> line.startsWith("  world: ")).findFirst().orElseThrow();
            assertTrue(Double.parseDouble(world.replaceAll("[^0-9.]", "")) < 18.0, world);
        }
    }
}
