// Part of the stand-in Paper server: the server itself, its worlds, players, plug-ins, commands and tick loop.
package paperstub;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StubServer implements Server {
    private final File root;
    private final boolean lifecycleApi;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, StubPlayer> players = new ConcurrentHashMap<>();
    private final StubConsole console = new StubConsole();
    private final StubPluginManager pluginManager;
    private final StubCommandMap commandMap = new StubCommandMap();
    private final CommandDispatcher<CommandSourceStack> brigadier = new CommandDispatcher<>();
    private final StubScheduler scheduler = new StubScheduler();
    private final TickTimes tickTimes = new TickTimes();
    private final Queue<String> consoleInput = new ConcurrentLinkedQueue<>();

    /** A server whose folder is root, with the Paper lifecycle API. */
    public StubServer(File root) {
        this(root, true);
    }

    /** A server whose folder is root; without the lifecycle API it is like a server that lacks it, as Spigot does. */
    public StubServer(File root, boolean lifecycleApi) {
        this.root = root;
        this.lifecycleApi = lifecycleApi;
        this.pluginManager = new StubPluginManager(this, new File(root, "plugins"));
        Bukkit.setServer(this);
    }

    public StubWorld createWorld(String name) {
        StubWorld world = new StubWorld(this, name, name.hashCode());
        worlds.add(world);
        return world;
    }

    /** Loads the plug-in of each jar in the plugins folder. */
    public void loadPlugins() {
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                pluginManager.load(jar, lifecycleApi);
            } catch (Exception e) {
                System.err.println("Could not load " + jar + ": " + e);
            }
        }
    }

    /** Loads the plug-in of each plugin.yml on the class path. */
    public void loadClasspathPlugins() throws Exception {
        ClassLoader classLoader = getClass().getClassLoader();
        for (URL pluginYml : Collections.list(classLoader.getResources("plugin.yml"))) {
            pluginManager.load(pluginYml, classLoader, lifecycleApi);
        }
    }

    public void enablePlugins() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.enablePlugin(plugin);
        }
    }

    /** Disables the plug-ins, last loaded first, and stops the async threads. */
    public void shutdown() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins[i]);
        }
        scheduler.shutdown();
    }

    /** A player joins at the spawn of the first world. */
    public StubPlayer addPlayer(String name) {
        return addPlayer(name, false);
    }

    /** A player joins at the spawn of the first world, an operator already if op is set. */
    public StubPlayer addPlayer(String name, boolean op) {
        StubPlayer player = new StubPlayer(this, name, worlds.get(0).getSpawnLocation());
        player.setOp(op);
        ((StubWorld) player.getWorld()).addEntity(player);
        players.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void removePlayer(StubPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.setOnline(false);
        ((StubWorld) player.getWorld()).removeEntity(player);
    }

    /** Runs one tick: the console lines typed since, then the tasks now due; its length goes into the TPS. */
    public void tick() {
        long start = System.nanoTime();
        String line;
        while ((line = consoleInput.poll()) != null) {
            dispatchCommand(console, line);
        }
        scheduler.tick();
        tickTimes.record(System.nanoTime() - start);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** A line typed at the console, run on the next tick. */
    public void queueConsoleCommand(String line) {
        consoleInput.add(line);
    }

    CommandDispatcher<CommandSourceStack> getBrigadier() {
        return brigadier;
    }

    StubScheduler getStubScheduler() {
        return scheduler;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] split = line.split(" ", 2);
        String label = split[0].toLowerCase(Locale.ROOT);
        try {
            if (brigadier.hasCommand(label)) {
                brigadier.execute(split.length > 1 ? label + " " + split[1] : label, () -> sender);
                return true;
            }
            if (commandMap.dispatch(sender, line)) {
                return true;
            }
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } catch (CommandSyntaxException e) {
            sender.sendMessage(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return false;
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.4)";
    }

    @Override
    public boolean getOnlineMode() {
        // This stub always returns false; Paper reads online-mode from server.properties, which
        // defaults to true.
        return false;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    @Override
    public World getWorld(String name) {
        // Paper looks up worlds by name without regard to case; this stub matches only the exact
        // name.
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public int getViewDistance() {
        // This stub always returns 10; Paper reads view-distance from server.properties, where 10
        // is only the default.
        return 10;
    }

    @Override
    public int getSimulationDistance() {
        // This stub always returns 10; Paper reads simulation-distance from server.properties,
        // where 10 is only the default.
        return 10;
    }

    @Override
    public StubPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StubConsole getConsoleSender() {
        return console;
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public double[] getTPS() {
        return new double[] {tickTimes.tps(1200), tickTimes.tps(6000), tickTimes.tps(18000)};
    }

    @Override
    public double getAverageTickTime() {
        return tickTimes.averageMillis();
    }

    /** As on Folia: the TPS of the region holding that chunk over 5 s, 15 s, 1, 5 and 15 minutes; here there is one region. */
    public double[] getRegionTPS(World world, int chunkX, int chunkZ) {
        return new double[] {tickTimes.tps(100), tickTimes.tps(300), tickTimes.tps(1200), tickTimes.tps(6000), tickTimes.tps(18000)};
    }

    /** The length of each tick; a tick that took less than 50 ms counts as 50 ms, since the loop waits out the rest. */
    private static final class TickTimes {
        private static final int[] WINDOWS = {100, 300, 1200, 6000, 18000};
        private static final long TICK_NANOS = StubScheduler.TICK_MILLIS * 1_000_000L;
        private final long[] intervals = new long[18000];
        private final long[] windowSums = new long[WINDOWS.length];
        private final long[] work = new long[100];
        private long workSum;
        private long recorded;

        synchronized void record(long workNanos) {
            long interval = Math.max(TICK_NANOS, workNanos);
            for (int i = 0; i < WINDOWS.length; i++) {
                if (recorded >= WINDOWS[i]) {
                    windowSums[i] -= intervals[(int) ((recorded - WINDOWS[i]) % intervals.length)];
                }
                windowSums[i] += interval;
            }
            intervals[(int) (recorded % intervals.length)] = interval;
            workSum += workNanos - work[(int) (recorded % work.length)];
            work[(int) (recorded % work.length)] = workNanos;
            recorded++;
        }

        synchronized double tps(int window) {
            long count = Math.min(recorded, window);
            if (count == 0) {
                return 20.0;
            }
            int index = 0;
            while (WINDOWS[index] != window) {
                index++;
            }
            return Math.min(20.0, count * 1e9 / windowSums[index]);
        }

        synchronized double averageMillis() {
            long count = Math.min(recorded, work.length);
            return count == 0 ? 0.0 : workSum / 1e6 / count;
        }
    }
}
