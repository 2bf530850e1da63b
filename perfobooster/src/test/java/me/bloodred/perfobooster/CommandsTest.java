/*
 * Checks /pb command output through one stub server shared by every test in the class, started
 * before all tests and closed after all. An op player runs each subcommand, and the lines it
 * receives under the section header are matched. Because the world is shared, counts such as
 * entities, chunks and players are read just before a command instead of being fixed.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstub.StubPlayer;

class CommandsTest {
    /**
     * These fields are shared across tests, so anything a test spawns, places or adds stays for
     * the later tests.
     */
    private static TestServer test;
    private static StubPlayer admin;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start(Map.of());
        admin = test.server.addPlayer("Admin");
        admin.setOp(true);
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @Test
    void helpListsOnlyTheCommandsTheSenderMayUse() throws InterruptedException {
        // An op sees every subcommand. A player holding only perfobooster.command, using the
        // /perfob alias, sees info but not reload or status.
        List<String> opHelp = test.command(admin, "/pb", "+ Commands Help +");
        assertTrue(opHelp.containsAll(List.of("  /pb reload - Reload config", "  /pb status - View status", "  /pb gc - Run GC",
                "  /pb load - Show server load", "  /pb sysinfo - Show system info", "  /pb update - Check for updates",
                "  /pb info - Show plugin info")));

        StubPlayer helper = test.server.addPlayer("Helper");
        helper.grant("perfobooster.command", true);
        List<String> helperHelp = test.command(helper, "/perfob", "+ Commands Help +");
        assertTrue(helperHelp.contains("  /pb info - Show plugin info"));
        assertFalse(helperHelp.stream().anyMatch(line -> line.contains("/pb reload") || line.contains("/pb status")));

        // Clearing first means any Plugin Status line would have to come from this denied command,
        // and two ticks are allowed for a reply.
        helper.clearMessages();
        test.server.dispatchCommand(helper, "/pb status");
        test.server.tick(2);
        assertFalse(helper.getMessages().stream().anyMatch(line -> line.contains("Plugin Status")));
    }

    @Test
    void statusShowsEachFeatureSwitch() throws InterruptedException {
        // These switches come from the default config, since this server starts with no overrides.
        List<String> status = test.command(admin, "/pb status", "+ Plugin Status +");
        assertTrue(status.containsAll(List.of("  Aggressive Despawning: Enabled", "  Disable Mob AI: Disabled",
                "  Hopper Tweaks: Disabled", "  Max Explosion Yield: Disabled", "  Deactivate Explosions: Enabled",
                "  Update Checker: Disabled")));
    }

    @Test
    void gcRunsACollection() throws InterruptedException {
        List<String> gc = test.command(admin, "/pb gc", "+ Garbage Collection +");
        assertTrue(gc.contains("[PerfoBooster] Attempting to run garbage collection, please wait..."));
        assertTrue(gc.contains("Garbage collection process invoked."));
    }

    @Test
    void loadCountsEntitiesTileEntitiesChunksAndPlayers() throws InterruptedException {
        // Two cows are spawned far from spawn and one chest is placed. The chest is the only tile
        // entity any test here places, so Tile Entities is fixed at 1.
        test.world.spawn(new Location(test.world, 300, 64, 300), EntityType.COW);
        test.world.spawn(new Location(test.world, 301, 64, 300), EntityType.COW);
        test.world.getBlockAt(5, 64, 5).setType(Material.CHEST);
        int entities = test.world.getEntities().size();
        int chunks = test.world.getLoadedChunks().length;
        int players = test.server.getOnlinePlayers().size();

        List<String> load = test.command(admin, "/pb load", "+ Server Load +");
        assertTrue(load.contains("[PerfoBooster] Collecting server load data, please wait..."));
        assertTrue(load.containsAll(List.of("Entities: " + entities, "Tile Entities: 1", "Loaded Chunks: " + chunks,
                "Online Players: " + players)));
        // TPS values vary, so each line is checked only for its prefix and the TPS suffix.
        for (String line : List.of("Global TPS: ", "  world: ", "Your world (world): ")) {
            assertTrue(load.stream().anyMatch(sent -> sent.startsWith(line) && sent.endsWith(" TPS")), line);
        }
    }

    @Test
    void sysinfoReportsMemoryCpuAndStorage() throws InterruptedException {
        List<String> sysinfo = test.command(admin, "/pb sysinfo", "+ System Information +");
        // The processor count must equal what the JVM reports.
        assertTrue(sysinfo.containsAll(List.of("Memory Usage:", "CPU Information:", "Storage (Plugin Folder Partition):",
                "  Processors: " + Runtime.getRuntime().availableProcessors())));
    }

    @Test
    void infoDescribesThePluginAndTheServer() throws InterruptedException {
        List<String> info = test.command(admin, "/pb info", "+ Plugin Information +");
        assertTrue(info.containsAll(List.of("  Name: PerfoBooster", "  Version: 1.0.0", "  Authors: BloodRed",
                "  Server: Paper", "  Worlds: 1", "  Status: Up to date")));
        // The player count is read live because other tests in this class add players to the
        // shared server.
        assertTrue(info.contains("  Online Players: " + test.server.getOnlinePlayers().size()));
    }
}
