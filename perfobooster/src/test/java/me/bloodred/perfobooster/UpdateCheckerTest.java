/*
 * Runs the plugin's update checker against the VersionApi HTTPS server, which offers each jar in a
 * temporary folder as a version. Each test gets a fresh folder seeded with version 1.0.0 dated a
 * day back, and adds newer jars as it needs them. settings() turns the checker on and names the
 * installed jar. start() waits for the first automatic check to log the newer version. The tests
 * cover manual checks, admin-only downloads, join alerts, beta filtering, timed auto-update and a
 * missing API.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import paperstub.StubPlayer;
import paperstub.VersionApi;

/** The update checker against the version API stand-in, which serves the jars of a folder as versions. */
class UpdateCheckerTest {
    private File versions;
    private HttpsServer api;

    @BeforeEach
    void startApi() throws Exception {
        // A fresh folder per test means jars added by one test are never offered in another.
        versions = Files.createTempDirectory("versions").toFile();
        jar("1.0.0", 24);
        api = VersionApi.start(versions);
    }

    @AfterEach
    void stopApi() {
        if (api != null) {
            api.stop(0);
        }
    }

    /** A jar whose plugin.yml has that version, published that many hours ago. */
    private File jar(String version, long hoursAgo) throws IOException {
        File jar = new File(versions, "PerfoBooster-" + version + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write(("name: PerfoBooster\nversion: " + version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Backdating the file sets the version's publication age, for example 1 hour for the newer
        // versions, which the auto-update test relies on.
        jar.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo));
        return jar;
    }

    private static Map<String, Object> settings(Map<String, Object> changed) {
        // The map is copied into a HashMap because a Map.of passed in cannot be changed. The two
        // puts override the same keys if the caller gave them.
        Map<String, Object> all = new HashMap<>(changed);
        all.put("updateChecker.enabled", true);
        // The plugin is told its own jar is PerfoBooster-1.0.0.jar, the file under plugins/ that a
        // download replaces.
        all.put("updateChecker.autoUpdate.jarName", "PerfoBooster-1.0.0.jar");
        return all;
    }

    /** Starts with the update checker on, and waits for its first check to find that newer version. */
    private static TestServer start(Map<String, Object> changed, String newer) throws Exception {
        TestServer test = TestServer.start(settings(changed));
        test.tickUntil(() -> test.console().contains("[PerfoBooster] New version available: " + newer + " (Current: 1.0.0)"));
        return test;
    }

    @Test
    void checkTellsOfANewerVersionOrThatTheRunningOneIsTheLatest() throws Exception {
        File newer = jar("1.1.0", 1);
        try (TestServer test = start(Map.of(), "1.1.0")) {
            StubPlayer admin = test.server.addPlayer("Admin", true);
            assertTrue(test.command(admin, "/pb update check", "Update found!").contains("Update found! Version 1.1.0 is available."));

            // With 1.1.0 deleted, the API offers only 1.0.0, so the next check reports that the
            // running version is the latest.
            assertTrue(newer.delete());
            test.command(admin, "/pb update check", "No updates available. You're running the latest version!");
        }
    }

    @Test
    void downloadReplacesThePluginJarForAdminsOnly() throws Exception {
        File served = jar("1.1.0", 1);
        // Without the lifecycle API: there Brigadier's own check keeps "download" from a sender without the admin permission.
        try (TestServer test = TestServer.start(Files.createTempDirectory("perfobooster").toFile(), settings(Map.of()), false)) {
            File installed = new File(test.root, "plugins/PerfoBooster-1.0.0.jar");
            Files.writeString(installed.toPath(), "running");
            StubPlayer helper = test.server.addPlayer("Helper");
            helper.grant("perfobooster.command", true);
            helper.grant("perfobooster.update", true);
            test.command(helper, "/pb update check", "Update found!");
            // The helper holds the command and update permissions but not the admin one. So the
            // download is refused and the installed jar keeps its "running" content.
            test.command(helper, "/pb update download", "You don't have permission to perform admin actions!");
            assertEquals("running", Files.readString(installed.toPath()));

            StubPlayer admin = test.server.addPlayer("Admin", true);
            test.command(admin, "/pb update download", "Update 1.1.0 downloaded and installed!");
            assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(installed.toPath()));
            assertFalse(new File(installed.getPath() + ".tmp").exists());
        }
    }

    @Test
    void anAdminJoiningAfterAFoundUpdateIsAlertedUnlessSwitchedOff() throws Exception {
        jar("1.1.0", 1);
        // The same setup runs twice, with the alert on and off. After the admin joins, 60 ticks
        // give any alert time to be sent.
        for (boolean alert : new boolean[] {true, false}) {
            try (TestServer test = start(Map.of("updateChecker.alert.onAdminJoin", alert), "1.1.0")) {
                StubPlayer admin = test.server.addPlayer("Admin", true);
                test.server.tick(60);
                assertEquals(alert, admin.getMessages().stream().anyMatch(line -> line.startsWith(
                        "[PerfoBooster] An update for PerfoBooster is available! v1.1.0")));
            }
        }
    }

    @Test
    void aNewerBetaIsOfferedOnlyWhenBetasAreNotIgnored() throws Exception {
        jar("1.1.0-beta", 1);
        for (boolean ignoreBeta : new boolean[] {true, false}) {
            try (TestServer test = TestServer.start(settings(Map.of("updateChecker.ignoreBeta", ignoreBeta)))) {
                StubPlayer admin = test.server.addPlayer("Admin", true);
                List<String> reply = test.command(admin, "/pb update check", "+ Update ");
                // The awaited "+ Update " header matches either reply, so the wait ends whether or
                // not the beta is offered.
                assertEquals(!ignoreBeta, reply.contains("Update found! Version 1.1.0-beta is available."));
            }
        }
    }

    @Test
    void autoUpdateDownloadsANewerVersionAfterItsFirstHour() throws Exception {
        File served = jar("1.1.0", 1);
        try (TestServer test = start(Map.of("updateChecker.autoUpdate.enabled", true), "1.1.0")) {
            StubPlayer admin = test.server.addPlayer("Admin", true);
            // 59 * 60 * 20 = 70,800 ticks, 59 minutes at Minecraft's 20 ticks a second. During
            // this time auto-update must not act on a version published 1 hour ago.
            test.server.tick(59 * 60 * 20);
            assertFalse(test.console().stream().anyMatch(line -> line.contains("Auto-update")));

            test.tickUntil(() -> admin.getMessages().contains("[PerfoBooster] Update 1.1.0 downloaded and installed!"));
            assertTrue(test.console().contains("[PerfoBooster] Auto-update: New version 1.1.0 found! Starting download..."));
            assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(test.root, "plugins/PerfoBooster-1.0.0.jar").toPath()));
        }
    }

    @Test
    void aCheckWithoutTheVersionApiReportsItsFailure() throws Exception {
        api.stop(0);
        // api is set to null so stopApi does not stop it a second time.
        api = null;
        try (TestServer test = TestServer.start(settings(Map.of()))) {
            test.tickUntil(() -> test.console().stream().anyMatch(line -> line.startsWith("[PerfoBooster] Failed to check for updates: ")));
            StubPlayer admin = test.server.addPlayer("Admin", true);
            test.command(admin, "/pb update check", "Failed to check for updates: ");
            // A failed check still leaves the checker reported as enabled.
            assertTrue(test.command(admin, "/pb status", "+ Plugin Status +").contains("  Update Checker: Enabled"));
        }
    }
}
