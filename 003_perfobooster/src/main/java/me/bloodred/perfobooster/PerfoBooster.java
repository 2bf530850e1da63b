/*
 * Builds every feature component at enable time, each constructed with the plugin so it reads its
 * settings through getConfig and registers its own listeners and scheduled tasks. onDisable asks
 * each existing component to shut down. The overridden reloadConfig first rereads the file, then
 * shuts down and replaces every component, so any reloadConfig call rebuilds the whole set. The
 * getters hand out whichever instances are current, and a reference taken before a reload points
 * at a component that has already been shut down.
 */
package me.bloodred.perfobooster;

import me.bloodred.perfobooster.features.ChunkManager;
import me.bloodred.perfobooster.features.EntityManager;
import me.bloodred.perfobooster.features.MemoryManager;
import me.bloodred.perfobooster.features.NetworkOptimizer;
import me.bloodred.perfobooster.features.RedstoneOptimizer;
import me.bloodred.perfobooster.features.TickManager;
import me.bloodred.perfobooster.metrics.Metrics;
import me.bloodred.perfobooster.util.ConfigUpdater;
import me.bloodred.perfobooster.util.ObjectPool;
import me.bloodred.perfobooster.util.TPSMonitor;
import me.bloodred.perfobooster.util.UpdateChecker;

import org.bukkit.plugin.java.JavaPlugin;

public class PerfoBooster extends JavaPlugin {

    private EntityManager entityManager;
    private ChunkManager chunkManager;
    private RedstoneOptimizer redstoneOptimizer;
    private NetworkOptimizer networkOptimizer;
    private TickManager tickManager;
    private ObjectPool objectPool;
    private MemoryManager memoryManager;
    private TPSMonitor tpsMonitor;
    private ConfigUpdater configUpdater;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
    	// The Metrics instance is created with the plugin and this numeric id but is not stored,
    	// so neither onDisable nor reloadConfig touches it.
    	int pluginId = 25797; 
        new Metrics(this, pluginId);
        // Writes the bundled config.yml only when none exists, so the components built below read
        // either the user's file or the defaults. It is loaded here without the override below, so
        // their first getConfig does not build a second set of components.
        saveDefaultConfig();
        super.reloadConfig();
        
        getLogger().info("Enabling PerfoBooster!!!\n" + //
                        "\u001b[47;30m\u2554\u2550\u2550\u2550\u2557\u2500\u2500\u2500\u2500\u2500\u2554\u2550\u2557\u2500\u2500\u2554\u2550\u2550\u2557\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2554\u2557  \u001b[0m\n" + //
                        "\u001b[47;30m\u2551\u2554\u2550\u2557\u2551\u2500\u2500\u2500\u2500\u2500\u2551\u2554\u255d\u2500\u2500\u2551\u2554\u2557\u2551\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2554\u255d\u255a\u2557    \u001b[0m\n" + //
                        "\u001b[47;30m\u2551\u255a\u2550\u255d\u2560\u2550\u2550\u2566\u2550\u2566\u255d\u255a\u2566\u2550\u2550\u2563\u255a\u255d\u255a\u2566\u2550\u2550\u2566\u2550\u2550\u2566\u2550\u2569\u2557\u2554\u256c\u2550\u2550\u2566\u2550\u2557\u001b[0m\n" + //
                        "\u001b[47;30m\u2551\u2554\u2550\u2550\u2563\u2551\u2550\u2563\u2554\u2569\u2557\u2554\u2563\u2554\u2557\u2551\u2554\u2550\u2557\u2551\u2554\u2557\u2551\u2554\u2557\u2551\u2550\u2550\u2563\u2551\u2551\u2551\u2550\u2563\u2554\u255d\u001b[0m\n" + //
                        "\u001b[47;30m\u2551\u2551\u2500\u2500\u2551\u2551\u2550\u2563\u2551\u2500\u2551\u2551\u2551\u255a\u255d\u2551\u255a\u2550\u255d\u2551\u255a\u255d\u2551\u255a\u255d\u2560\u2550\u2550\u2551\u255a\u2563\u2551\u2550\u2563\u2551 \u001b[0m\n" + //
                        "\u001b[47;30m\u255a\u255d\u2500\u2500\u255a\u2550\u2550\u2569\u255d\u2500\u255a\u255d\u255a\u2550\u2550\u2569\u2550\u2550\u2550\u2569\u2550\u2550\u2569\u2550\u2550\u2569\u2550\u2550\u2569\u2550\u2569\u2550\u2550\u2569\u255d \u001b[0m"
                );
        
        // The components are built before the config updater runs, so they first start with the
        // settings as loaded above.
        entityManager = new EntityManager(this);
        chunkManager = new ChunkManager(this);
        redstoneOptimizer = new RedstoneOptimizer(this);
        networkOptimizer = new NetworkOptimizer(this);
        tickManager = new TickManager(this);
        objectPool = new ObjectPool(this);
        memoryManager = new MemoryManager(this);
        tpsMonitor = new TPSMonitor(this);
        // The updater is given the resource name config.yml and is kept only in this field;
        // reloadConfig does not recreate it.
        configUpdater = new ConfigUpdater(this, "config.yml");
        // Requires the perfobooster command to be declared in the plugin's descriptor, since
        // getCommand returns null for an undeclared name.
        getCommand("perfobooster").setExecutor(new PerfoBoosterCommand(this));
        // A true result from update is the only case that logs; a false result leaves everything
        // as built above.
        if (configUpdater.update()) {
        	getLogger().info("Config Updated");
        }
        // A config update above has already built the checker through reloadConfig.
        if (updateChecker == null) {
            // On the path without a config update, the checker is the last component created,
            // after the command is registered.
            updateChecker = new UpdateChecker(this);
        }
        getLogger().info("PerfoBooster has been enabled!");
    }

    /**
     * Each shutdown call is null-guarded because onDisable can run after onEnable stopped partway
     * and left later fields unset. updateChecker in particular stays null until the end of
     * onEnable or a reload.
     */
    @Override
    public void onDisable() {
        // Clean up resources and tasks for each class
        if (entityManager != null) {
            entityManager.shutdown();
        }
        if (chunkManager != null) {
            chunkManager.shutdown();
        }
        if (redstoneOptimizer != null) {
            redstoneOptimizer.shutdown();
        }
        if (networkOptimizer != null) {
            networkOptimizer.shutdown();
        }
        if (tickManager != null) {
            tickManager.shutdown();
        }
        if (objectPool != null) {
            objectPool.shutdown();
        }
        if (memoryManager != null) {
            memoryManager.shutdown();
        }
        if (tpsMonitor != null) {
            tpsMonitor.shutdown();
        }

        if (updateChecker != null) {
            updateChecker.shutdown();
        }

        getLogger().info("PerfoBooster has been disabled!");
    }

    /**
     * Reloads the configuration and resets all components with new settings
     */
    @Override
    public void reloadConfig() {
        // The file is reread first so the constructors below see the new values. Each constructor
        // schedules fresh tasks, so every old component must be shut down before it is replaced;
        // otherwise the old tasks would keep running next to the new ones.
        super.reloadConfig();

        // Properly shutdown all components before reinitializing them
        if (entityManager != null) {
            entityManager.shutdown();
        }
        if (chunkManager != null) {
            chunkManager.shutdown();
        }
        if (redstoneOptimizer != null) {
            redstoneOptimizer.shutdown();
        }
        if (networkOptimizer != null) {
            networkOptimizer.shutdown();
        }
        if (tickManager != null) {
            tickManager.shutdown();
        }
        if (objectPool != null) {
            objectPool.shutdown();
        }
        if (memoryManager != null) {
            memoryManager.shutdown();
        }
        if (tpsMonitor != null) {
            tpsMonitor.shutdown();
        }

        if (updateChecker != null) {
            updateChecker.shutdown();
        }

        // Reinitialize all components with new config
        updateChecker = new UpdateChecker(this);
        entityManager = new EntityManager(this);
        chunkManager = new ChunkManager(this);
        redstoneOptimizer = new RedstoneOptimizer(this);
        networkOptimizer = new NetworkOptimizer(this);
        tickManager = new TickManager(this);
        objectPool = new ObjectPool(this);
        memoryManager = new MemoryManager(this);
        tpsMonitor = new TPSMonitor(this);

        getLogger().info("Configuration reloaded!");
    }

    /**
     * Each getter returns the field as it stands. That is null for a component not yet built, and
     * a new object after each reloadConfig.
     */
    public EntityManager getEntityManager() {
        return entityManager;
    }

    public ChunkManager getChunkManager() {
        return chunkManager;
    }

    public RedstoneOptimizer getRedstoneOptimizer() {
        return redstoneOptimizer;
    }

    public NetworkOptimizer getNetworkOptimizer() {
        return networkOptimizer;
    }

    public TickManager getTickManager() {
        return tickManager;
    }

    public ObjectPool getObjectPool() {
        return objectPool;
    }

    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    public TPSMonitor getTpsMonitor() {
        return tpsMonitor;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }
}
