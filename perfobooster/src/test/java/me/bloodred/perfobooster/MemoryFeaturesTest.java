/*
 * Checks the heap-usage collection trigger at two thresholds, each on its own server that checks
 * every second.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MemoryFeaturesTest {

    @Test
    void aboveTheHeapThresholdACollectionIsReportedAndRun() throws Exception {
        // At 100 percent no collection is expected within 25 ticks. At 0 percent a check must
        // report one and then log its completion.
        for (double threshold : new double[] {100.0, 0.0}) {
            try (TestServer test = TestServer.start(Map.of(
                    "memoryPerformanceTweaks.garbageCollection.thresholdPercentage", threshold,
                    "memoryPerformanceTweaks.garbageCollection.checkIntervalSeconds", 1))) {
                test.server.tick(25);
                boolean collected = test.console().stream().anyMatch(line -> line.startsWith("[PerfoBooster] Memory usage at ")
                        && line.endsWith("(threshold: " + threshold + "%). Running garbage collection..."))
                        && test.console().stream().anyMatch(line -> line.startsWith("[PerfoBooster] Garbage collection complete."));
                assertTrue(collected == (threshold == 0.0), "threshold " + threshold);
            }
        }
    }
}
