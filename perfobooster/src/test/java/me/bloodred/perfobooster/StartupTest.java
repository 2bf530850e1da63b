/*
 * Starts a server twice in the same temporary folder. The first start writes the bundled
 * config.yml, which the test then edits as a user would, and the second start merges that file
 * with the bundled defaults. Missing keys come back with their defaults, and changed values and
 * messages with backslashes and newlines survive. Unknown keys are removed and logged, and the
 * file as it was before the update is kept as a single backup.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import paperstub.StubServer;

class StartupTest {

    @Test
    void firstStartWritesTheConfigAndTheNextOneUpdatesItWithABackup() throws Exception {
        File root = Files.createTempDirectory("perfobooster").toFile();
        File config = new File(root, "plugins/PerfoBooster/config.yml");

        StubServer first = new StubServer(root);
        first.createWorld("world");
        first.loadClasspathPlugins();
        // The server is built by hand rather than through TestServer, so nothing writes a config
        // first and the plugin creates its own.
        first.enablePlugins();
        first.tick(6);
        assertTrue(config.isFile());
        assertTrue(first.getConsoleSender().getMessages().contains("[PerfoBooster] Successfully initialized 15/19 components!"));
        first.shutdown();

        YamlConfiguration user = YamlConfiguration.loadConfiguration(config);
        // Setting a path to null removes it, so breedLimit is missing on the next start.
        user.set("entityManagement.farmRateLimiting.breedLimit", null);
        user.set("entityManagement.farmRateLimiting.spawnerLimit", 3);
        user.set("obsoleteSection.option", true);
        user.set("updateChecker.enabled", false);
        user.set("messages.commands.no_permission", "<red>C:\\new\nline");
        user.set("messages.commands.reload_no_permission", "-");
        user.save(config);

        try (TestServer second = TestServer.start(root, null, true)) {
            YamlConfiguration updated = YamlConfiguration.loadConfiguration(config);
            // The restored breedLimit gets the default of 5, while the user's spawnerLimit of 3 is
            // kept.
            assertEquals(5, updated.getInt("entityManagement.farmRateLimiting.breedLimit"));
            assertEquals(3, updated.getInt("entityManagement.farmRateLimiting.spawnerLimit"));
            assertFalse(updated.contains("obsoleteSection"));
            assertEquals("<red>C:\\new\nline", updated.getString("messages.commands.no_permission"));
            assertEquals("-", updated.getString("messages.commands.reload_no_permission"));
            assertTrue(second.console().contains("[PerfoBooster] Added missing config option: entityManagement.farmRateLimiting.breedLimit"));
            assertTrue(second.console().contains("[PerfoBooster] Removed unknown config option: obsoleteSection.option"));
            File[] backups = new File(root, "plugins/PerfoBooster/backups").listFiles();
            assertEquals(1, backups.length);
            // The single backup holds the file as it was before the update, obsolete section
            // included.
            assertTrue(Files.readString(backups[0].toPath()).contains("obsoleteSection"));
        }
    }
}
