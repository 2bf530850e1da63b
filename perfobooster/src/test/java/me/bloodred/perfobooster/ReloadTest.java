/*
 * Runs /pb reload on a running server after editing config.yml on disk. The first test checks that
 * components are rebuilt from the file, that a backup is written, and that a fourth reload in
 * quick succession is refused. The second checks that a feature switched off by a reload stops
 * acting, and that the explosion check then runs once per check, not once per load.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

import paperstub.StubPlayer;

class ReloadTest {

    @Test
    void reloadRebuildsTheComponentsFromTheFileAndRefusesAFourthWithinAMinute() throws Exception {
        try (TestServer test = TestServer.start(Map.of())) {
            StubPlayer admin = test.server.addPlayer("Admin");
            admin.setOp(true);
            PerfoBooster plugin = test.perfoBooster();
            Object despawnerBefore = plugin.getAggressiveDespawner();
            // Mob AI disabling is off in the bundled config, so its component is null until the
            // edited file is reloaded.
            assertNull(plugin.getDisableMobAI());

            File configFile = new File(plugin.getDataFolder(), "config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            config.set("entityManagement.disableMobAI.enabled", true);
            // The change is saved to disk before the command so the reload has it to read.
            config.save(configFile);

            List<String> first = test.command(admin, "/pb reload", "+ Reload Successful +");
            assertTrue(first.contains("[PerfoBooster] Starting plugin reload..."));
            assertTrue(first.contains("Reload completed successfully!"));
            assertNotNull(plugin.getDisableMobAI());
            // A different instance shows this component was rebuilt, even though its own settings
            // are unchanged.
            assertNotSame(despawnerBefore, plugin.getAggressiveDespawner());
            assertTrue(new File(plugin.getDataFolder(), "backups").list().length > 0);

            test.command(admin, "/pb reload", "+ Reload Successful +");
            test.command(admin, "/pb reload", "+ Reload Successful +");
            // The three reloads above all succeed, and the fourth within the same minute gets the
            // failure header and the rate-limit message.
            List<String> fourth = test.command(admin, "/pb reload", "+ Reload Failed +");
            assertTrue(fourth.contains("Too many reload attempts! Please wait 1 minute before trying again."));
        }
    }

    @Test
    void featuresSwitchedOffByAReloadStopActingAndNoTaskIsLeftBehind() throws Exception {
        try (TestServer test = TestServer.start(Map.of("debug", true,
                "entityManagement.farmRateLimiting.breedLimit", 0,
                "explosionOptimization.deactivateExplosions.tpsThreshold", 19.0,
                "explosionOptimization.deactivateExplosions.checkIntervalTicks", 10))) {
            StubPlayer admin = test.server.addPlayer("Admin");
            admin.setOp(true);
            LivingEntity cow = (LivingEntity) test.world.spawn(new Location(test.world, 5, 64, 5), EntityType.COW);
            // With the farm limiter on and a breed limit of 0, breed reports true. After the
            // reload switches the limiter off, it reports false.
            assertTrue(EntityFeaturesTest.breed(test, cow));

            File configFile = new File(test.plugin.getDataFolder(), "config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            config.set("entityManagement.farmRateLimiting.enabled", false);
            config.save(configFile);
            test.command(admin, "/pb reload", "+ Reload Successful +");
            assertFalse(EntityFeaturesTest.breed(test, cow));

            test.server.tick(120);
            // Clearing the console after the startup ticks means only lines logged from the slow
            // tick onward are counted.
            test.server.getConsoleSender().clearMessages();
            test.slowTick(500);
            test.server.tick(10);
            // There must be exactly one line. A second deactivation line would mean the explosion
            // check from before the reload is still scheduled beside the new one.
            assertEquals(1, test.console().stream().filter(line -> line.startsWith("[PerfoBooster] Explosions DEACTIVATED due to TPS")).count());
        }
    }
}
