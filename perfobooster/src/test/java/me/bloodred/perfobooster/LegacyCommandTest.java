/*
 * Starts the server without the lifecycle API, in a new temporary data folder. It checks that
 * command map registration handles the same subcommands, aliases, permissions and tab completion.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import paperstub.StubPlayer;

class LegacyCommandTest {

    @Test
    void withoutTheLifecycleApiTheCommandMapRunsTheSameHandlers() throws Exception {
        try (TestServer test = TestServer.start(Files.createTempDirectory("perfobooster").toFile(), Map.of(), false)) {
            assertTrue(test.console().contains("[PerfoBooster] Lifecycle API not available, using Legacy command registration"));
            assertTrue(test.console().contains("[PerfoBooster] Commands registered using Legacy API"));
            StubPlayer moderator = test.server.addPlayer("Moderator");
            moderator.grant("perfobooster.command", true);
            moderator.grant("perfobooster.status", true);
            moderator.grant("perfobooster.sysinfo", true);

            // Each of the three labels must reach the status handler for a player holding the
            // status permission.
            for (String label : List.of("/pb", "/perfob", "/perfobooster")) {
                moderator.clearMessages();
                test.server.dispatchCommand(moderator, label + " status");
                assertTrue(moderator.getMessages().contains("       + Plugin Status + "), label);
            }
            moderator.clearMessages();
            // Without the reload permission, the player gets only the denial line.
            test.server.dispatchCommand(moderator, "/pb reload");
            assertEquals(List.of("[PerfoBooster] You don't have permission to reload the plugin!"), moderator.getMessages());

            // Completion lists only subcommands the player may use, in a fixed order. An s matches
            // status and sysinfo, and an empty argument also adds info, which needs just
            // perfobooster.command.
            assertEquals(List.of("status", "sysinfo"), test.server.getCommandMap().tabComplete(moderator, "pb s"));
            assertEquals(List.of("status", "sysinfo", "info"), test.server.getCommandMap().tabComplete(moderator, "perfob "));
        }
    }
}
