/*
 * Builds a temporary server folder holding bukkit.yml, spigot.yml and Paper's global and
 * world-default files, then runs the optimizer commands against it through TestServer. An optimize
 * by a player who is not an operator gets no reply about optimization. One by an operator rewrites
 * the files and makes a backup, and stats and backup list report that backup. A restore by the
 * backup's folder name puts every file back exactly.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import paperstub.StubPlayer;

class OptimizerTest {
    private static final String BUKKIT = "spawn-limits:\n  monsters: 70\n  animals: 10\n";
    private static final String SPIGOT = "world-settings:\n  default:\n    merge-radius:\n      item: 2.5\n";
    private static final String PAPER = "chunk-loading-basic:\n  autoconfig-send-distance: true\n";

    @Test
    void optimizeBacksUpAndChangesTheServerFilesAndRestoreBringsThemBack() throws Exception {
        File root = Files.createTempDirectory("perfobooster").toFile();
        File bukkit = new File(root, "bukkit.yml");
        File spigot = new File(root, "spigot.yml");
        File paperWorld = new File(root, "config/paper-world-defaults.yml");
        Files.writeString(bukkit.toPath(), BUKKIT);
        Files.writeString(spigot.toPath(), SPIGOT);
        paperWorld.getParentFile().mkdirs();
        Files.writeString(new File(root, "config/paper-global.yml").toPath(), PAPER);
        Files.writeString(paperWorld.toPath(), "{}\n");

        // Because the settings map is not null, it still writes a config.yml into this root: the
        // bundled one with the update checker off. The true starts the server with the lifecycle
        // API.
        try (TestServer test = TestServer.start(root, Map.of(), true)) {
            StubPlayer admin = test.server.addPlayer("Admin");
            admin.setOp(true);
            StubPlayer moderator = test.server.addPlayer("Moderator");
            // The moderator holds perfobooster.command but is not an operator, and the optimize
            // below leaves them with no reply mentioning optimization.
            moderator.grant("perfobooster.command", true);

            moderator.clearMessages();
            test.server.dispatchCommand(moderator, "/pb optimizer optimize balanced");
            // A negative check cannot wait for a message, so two ticks give any reply time to
            // arrive before looking.
            test.server.tick(2);
            assertFalse(moderator.getMessages().stream().anyMatch(line -> line.contains("optimization")));

            List<String> optimized = test.command(admin, "/pb optimizer optimize balanced", "Please restart your server");
            assertTrue(optimized.contains("[PerfoBooster] ✓ Optimization completed successfully!"));
            assertTrue(optimized.contains("✓ Configuration backup created"));
            // The balanced profile takes the monster limit from 70 to 35.
            assertEquals(35, YamlConfiguration.loadConfiguration(bukkit).getInt("spawn-limits.monsters"));
            assertNotEquals(SPIGOT, Files.readString(spigot.toPath()));

            List<String> stats = test.command(admin, "/pb optimizer stats", "Available Backups");
            // One optimize run is counted as four optimizations, while only one backup exists.
            assertTrue(stats.contains("  Total Optimizations: 4"));
            assertTrue(stats.contains("  Available Backups: 1"));

            // The config-backups folder holds just this one entry, so index 0 is the backup's
            // name.
            String backup = new File(test.plugin.getDataFolder(), "config-backups").list()[0];
            List<String> backups = test.command(admin, "/pb optimizer backup list", backup);
            assertTrue(backups.stream().anyMatch(line -> line.startsWith("  1. " + backup)));

            List<String> restored = test.command(admin, "/pb optimizer restore " + backup, "Please restart your server");
            assertTrue(restored.contains("[PerfoBooster] Configuration restored successfully!"));
            assertEquals(BUKKIT, Files.readString(bukkit.toPath()));
            assertEquals(SPIGOT, Files.readString(spigot.toPath()));
            assertEquals("{}\n", Files.readString(paperWorld.toPath()));
        }
    }
}
