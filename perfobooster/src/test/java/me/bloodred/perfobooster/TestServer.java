package me.bloodred.perfobooster;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

import paperstub.StubPlayer;
import paperstub.StubServer;
import paperstub.StubWorld;

/**
 * A stand-in server in a temporary folder, started as a real one would be: it loads PerfoBooster
 * from its plugin.yml, enables it, and ticks until its components are built.
 */
final class TestServer implements AutoCloseable {
    final File root;
    final StubServer server;
    final StubWorld world;
    final Plugin plugin;

    /**
     * lifecycleApi is passed to the server; UpdateCheckerTest starts without it where that changes
     * how commands are checked.
     */
    private TestServer(File root, boolean lifecycleApi) throws Exception {
        this.root = root;
        this.server = new StubServer(root, lifecycleApi);
        this.world = server.createWorld("world");
        server.loadClasspathPlugins();
        server.enablePlugins();
        this.plugin = server.getPluginManager().getPlugin("PerfoBooster");
        // Components are built on later ticks, so the constructor returns only once the plugin has
        // logged their initialization.
        tickUntil(() -> console().stream().anyMatch(line -> line.contains("Successfully initialized")));
    }

    /** Starts on the bundled config.yml with these keys changed; the update checker stays off line. */
    static TestServer start(Map<String, Object> settings) throws Exception {
        return start(Files.createTempDirectory("perfobooster").toFile(), settings, true);
    }

    /** Starts in that folder; with settings null, on the config.yml already there. */
    static TestServer start(File root, Map<String, Object> settings, boolean lifecycleApi) throws Exception {
        if (settings != null) {
            writeConfig(root, settings);
        }
        return new TestServer(root, lifecycleApi);
    }

    static void writeConfig(File root, Map<String, Object> settings) throws IOException {
        // Starting from the bundled file keeps every key not listed at its default.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                TestServer.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        // The update checker is turned off first and the settings are applied after, so a test can
        // turn it back on.
        config.set("updateChecker.enabled", false);
        settings.forEach(config::set);
        config.save(new File(root, "plugins/PerfoBooster/config.yml"));
    }

    PerfoBooster perfoBooster() {
        return (PerfoBooster) plugin;
    }

    List<String> console() {
        return server.getConsoleSender().getMessages();
    }

    /** Puts a block of that type at height 64, loading its chunk, and returns its state as what holds its inventory. */
    InventoryHolder container(int x, int z, Material type) {
        // x >> 4 picks the chunk and x & 15 the place inside it, also for negatives: x = -1 gives
        // chunk -1, local 15.
        Block block = world.getChunkAt(x >> 4, z >> 4).getBlock(x & 15, 64, z & 15);
        block.setType(type);
        return (InventoryHolder) block.getState();
    }

    /** Runs a player's command and ticks until a message holding the awaited text has arrived. */
    List<String> command(StubPlayer player, String command, String awaited) throws InterruptedException {
        // Cleared first so both the awaited text and the returned list come from this command
        // alone.
        player.clearMessages();
        server.dispatchCommand(player, command);
        tickUntil(() -> player.getMessages().stream().anyMatch(line -> line.contains(awaited)));
        return player.getMessages();
    }

    /** A tick that takes about that long, as under heavy load. */
    void slowTick(long millis) {
        // The sleep is queued on the global region scheduler so it runs inside the tick below,
        // making that one tick long.
        server.getGlobalRegionScheduler().execute(plugin, () -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.tick();
    }

    /** Ticks until the condition holds, for at most 20 seconds, giving other threads time between ticks. */
    void tickUntil(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit; a failure shows the whole console to explain what never arrived.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Condition not reached; console: " + console());
            }
            server.tick();
            // The short sleep lets asynchronous tasks, such as the update check, make progress
            // between ticks.
            Thread.sleep(2);
        }
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
