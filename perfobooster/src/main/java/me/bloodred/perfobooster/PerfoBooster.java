/*
 * Serves as the plugin's entry point: it builds its services when enabled and owns eighteen
 * config-gated optimisation features plus a TPS monitor. onEnable starts metrics, prints a banner
 * and publishes the static instance. It then registers permissions, updates the config file,
 * creates the update checker, message, reload and command objects, and registers commands through
 * Paper's lifecycle API or a legacy path. initializeComponents builds the feature objects from one
 * boolean flag each, and shutdownComponents tears them down. reloadConfig runs the two in turn,
 * with a five-tick gap on the global region scheduler, and other code reaches every object through
 * getters that may return null.
 */
package me.bloodred.perfobooster;

import me.bloodred.perfobooster.block.AdjustSpawner;
import me.bloodred.perfobooster.block.HopperOptimizer;
import me.bloodred.perfobooster.block.InstantLeafDecay;
import me.bloodred.perfobooster.chunk.ChunkLoadController;
import me.bloodred.perfobooster.chunk.InactiveChunkUnloader;
import me.bloodred.perfobooster.entity.AggressiveDespawner;
import me.bloodred.perfobooster.entity.DisableMobAI;
import me.bloodred.perfobooster.entity.FarmRateLimiter;
import me.bloodred.perfobooster.explosion.AntiChainExplosions;
import me.bloodred.perfobooster.explosion.DeactivateExplosions;
import me.bloodred.perfobooster.explosion.SetMaxExplosionYield;
import me.bloodred.perfobooster.memory.GarbageCollectionManager;
import me.bloodred.perfobooster.network.IdleSimulationDistance;
import me.bloodred.perfobooster.network.ViewDistanceScaler;
import me.bloodred.perfobooster.redstone.DeactivateRedstone;
import me.bloodred.perfobooster.redstone.PlayerAntiSpam;
import me.bloodred.perfobooster.redstone.RedstoneLimiter;
import me.bloodred.perfobooster.registrar.LegacyCommand;
import me.bloodred.perfobooster.registrar.PaperMCCommand;
import me.bloodred.perfobooster.tick.LaggyChunkUnloader;
import me.bloodred.perfobooster.util.ConfigUpdater;
import me.bloodred.perfobooster.util.MessageManager;
import me.bloodred.perfobooster.util.ReloadManager;
import me.bloodred.perfobooster.util.TPSMonitor;
import me.bloodred.perfobooster.util.UpdateChecker;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bstats.bukkit.Metrics;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

public class PerfoBooster extends JavaPlugin {
    /**
     * Console prefix, prepended to almost every console message: dark grey brackets around a bold
     * cyan name. Adventure components are immutable, so each PREFIX.append call below returns a
     * new component and leaves this constant unchanged.
     */
    private static final Component PREFIX = Component.text("[").color(TextColor.color(0x252525))
            .append(Component.text("PerfoBooster").color(TextColor.color(0x00F1FF)).decorate(TextDecoration.BOLD))
            .append(Component.text("] ").color(TextColor.color(0x252525)));
    
    /**
     * Feature fields from here down stay null unless their config flag was true at the last
     * initializeComponents run. shutdownComponents sets them back to null, so every reader must
     * null-check them.
     */
    private AggressiveDespawner aggressiveDespawner;
    /**
     * Static handle returned by getInstance. It is assigned partway through onEnable, after
     * metrics and the banner, so any static access before that point sees null.
     */
    private static PerfoBooster instance;
    private FarmRateLimiter farmRateLimiter;
    private DisableMobAI disableMobAI;
    private InactiveChunkUnloader inactiveChunkUnloader;
    private ChunkLoadController chunkLoadController;
    private PlayerAntiSpam playerAntiSpam;
    private RedstoneLimiter redstoneLimiter;
    private DeactivateRedstone deactivateRedstone;
    private ViewDistanceScaler viewDistanceScaler;
    private IdleSimulationDistance idleSimulationDistance;
    private LaggyChunkUnloader laggyChunkUnloader;
    private GarbageCollectionManager garbageCollectionManager;
    /**
     * Built on every initializeComponents run regardless of config. Between shutdown and the next
     * initialization it keeps pointing at a stopped monitor.
     */
    private TPSMonitor tpsMonitor;
    /**
     * Used only during onEnable to bring config.yml up to date. It is kept as a field but is not
     * read again in this class.
     */
    private ConfigUpdater configUpdater;
    private UpdateChecker updateChecker;
    private MessageManager messageManager;
    private ReloadManager reloadManager;
    private HopperOptimizer hopperOptimizer;
    private AdjustSpawner adjustSpawner;
    private InstantLeafDecay instantLeafDecay;
    private SetMaxExplosionYield setMaxExplosionYield;
    private AntiChainExplosions antiChainExplosions;
    private DeactivateExplosions deactivateExplosions;
    /**
     * Shared command logic handed to whichever registrar succeeds. It must exist before
     * registerCommands runs, because both registrars receive it in their constructors.
     */
    private PerfoBoosterCommand commandHandler;
    
    @Override
    public void onEnable() {
        // bStats metrics start before anything else. The Metrics object is not stored, and this
        // class never refers to it again.
        new Metrics(this, 25797);
        // Writes the bundled config.yml to the data folder only when no file exists there yet, so
        // the updater below always has a file to work on.
        saveDefaultConfig();
        
        getServer().getConsoleSender().sendMessage(
            Component.text("Enabling PerfoBooster!!!").color(TextColor.color(0x00FF00))
                .append(Component.newline())
                .append(Component.text("\u2554\u2550\u2550\u2550\u2557\u2500\u2500\u2500\u2500\u2500\u2554\u2550\u2557\u2500\u2500\u2554\u2550\u2550\u2557\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2554\u2557").color(TextColor.color(0x00F1FF)).decorate(TextDecoration.BOLD))
                .append(Component.newline())
                .append(Component.text("\u2551\u2554\u2550\u2557\u2551\u2500\u2500\u2500\u2500\u2500\u2551\u2554\u255d\u2500\u2500\u2551\u2554\u2557\u2551\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2554\u255d\u255a\u2557").color(TextColor.color(0x00F1FF)).decorate(TextDecoration.BOLD))
                .append(Component.newline())
                .append(Component.text("\u2551\u255a\u2550\u255d\u2560\u2550\u2550\u2566\u2550\u2566\u255d\u255a\u2566\u2550\u2550\u2563\u255a\u255d\u255a\u2566\u2550\u2550\u2566\u2550\u2550\u2566\u2550\u2569\u2557\u2554\u256c\u2550\u2550\u2566\u2550\u2557").color(TextColor.color(0x00F1FF)).decorate(TextDecoration.BOLD))
                .append(Component.newline())
                .append(Component.text("\u2551\u2554\u2550\u2550\u2563\u2551\u2550\u2563\u2554\u2569\u2557\u2554\u2563\u2554\u2557\u2551\u2554\u2550\u2557\u2551\u2554\u2557\u2551\u2554\u2557\u2551\u2550\u2550\u2563\u2551\u2551\u2551\u2550\u2563\u2554\u255d").color(TextColor.color(0x00F1FF)).decorate(TextDecoration.BOLD))
                .append(Component.newline())
                .append(Component.text("\u2551\u2551\u2500\u2500\u2551\u2551\u2550\u2563\u2551\u2500\u2551\u2551\u2551\u255a\u255d\u2551\u255a\u2550\u255d\u2551\u255a\u255d\u2551\u255a\u255d\u2560\u2550\u2550\u2551\u255a\u2563\u2551\u2550\u2563\u2551").color(TextColor.color(0x00F1FF)).decorate(TextDecoration.BOLD))
                .append(Component.newline())
                .append(Component.text("\u255a\u255d\u2500\u2500\u255a\u2550\u2550\u2569\u255d\u2500\u255a\u255d\u255a\u2550\u2550\u2569\u2550\u2550\u2550\u2569\u2550\u2550\u2569\u2550\u2550\u2569\u2550\u2550\u2569\u2550\u2569\u2550\u2550\u2569\u255d").color(TextColor.color(0x00F1FF)).decorate(TextDecoration.BOLD))
        );
        
        // Set only after the banner, but before permissions, services and commands are created.
        // Anything those constructors call through getInstance therefore already sees this plugin.
        instance = this;
        
        registerPermissions();
        
        configUpdater = new ConfigUpdater(this, "config.yml");
        // update reports whether the file on disk changed. The only follow-up here is the console
        // notice below; onEnable itself does not call reloadConfig or initializeComponents.
        boolean configWasUpdated = configUpdater.update();
        
        if (configWasUpdated) {
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("Config Updated, please review changes. Reloading config for changes to take effect.").color(TextColor.color(0xFFFF00)))
            );
        }
        
        // These four services are created unconditionally, unlike the features, so their getters
        // are non-null once onEnable has got this far. A failure in an earlier step would leave
        // them null, which is why onDisable checks updateChecker.
        updateChecker = new UpdateChecker(this);
        messageManager = new MessageManager(this);
        reloadManager = new ReloadManager(this);
        commandHandler = new PerfoBoosterCommand(this);
        
        // Needs commandHandler from the line above. It also depends on the permissions registered
        // earlier, since commands may check the perfobooster.* nodes.
        registerCommands();
        
        getServer().getConsoleSender().sendMessage(
            PREFIX.append(Component.text("Plugin has been enabled!").color(TextColor.color(0x00FF00)))
        );
    }
    
    /**
     * Builds the TPS monitor and then each feature whose flag reads true, counting them for a
     * summary line. Flags are read from getConfig at call time, so after a reload the new file
     * decides which features exist. Fields of disabled features are not touched here: they stay
     * null only because shutdownComponents cleared them. Calling this twice without a shutdown in
     * between would replace live objects without stopping them.
     */
    public void initializeComponents() {
        getServer().getConsoleSender().sendMessage(
            PREFIX.append(Component.text("Initializing components...").color(TextColor.color(0x00FFFF)))
        );
        
        // Counts the TPS monitor plus each enabled feature. It is compared against a fixed total
        // of 19, which is 1 monitor plus 18 flags. For example, with only the despawner and hopper
        // flags true, the summary reads 3/19.
        int enabledComponents = 0;
        
        // A fresh monitor is built on every call, replacing the one that shutdownComponents
        // stopped. safeUpdateCache primes it straight away, before any feature constructed below
        // can read it.
        tpsMonitor = new TPSMonitor(this);
        tpsMonitor.safeUpdateCache();
        getServer().getConsoleSender().sendMessage(
            PREFIX.append(Component.text("✓ TPS Monitor enabled").color(TextColor.color(0x00FF00)))
        );
        enabledComponents++;
        
        // Each block below follows the same pattern: check one config flag, construct the feature
        // with this plugin, log it and count it. Construction is assumed to start the feature,
        // since nothing else here activates it.
        if (getConfig().getBoolean("entityManagement.aggressiveDespawning.enabled")) {
            aggressiveDespawner = new AggressiveDespawner(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Aggressive Despawner enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("entityManagement.farmRateLimiting.enabled")) {
            farmRateLimiter = new FarmRateLimiter(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Farm Rate Limiter enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("entityManagement.disableMobAI.enabled")) {
            disableMobAI = new DisableMobAI(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Disable Mob AI enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("chunkManagement.unloadInactiveChunks.enabled")) {
            inactiveChunkUnloader = new InactiveChunkUnloader(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Inactive Chunk Unloader enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("chunkManagement.chunkLoadControl.enabled")) {
            chunkLoadController = new ChunkLoadController(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Chunk Load Controller enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("redstoneOptimization.playerAntiSpam.enabled")) {
            playerAntiSpam = new PlayerAntiSpam(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Player Anti-Spam enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("redstoneOptimization.redstoneLimiter.enabled")) {
            redstoneLimiter = new RedstoneLimiter(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Redstone Limiter enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("redstoneOptimization.deactivateRedstone.enabled")) {
            deactivateRedstone = new DeactivateRedstone(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Deactivate Redstone enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("playerNetworkOptimization.viewDistanceScaling.enabled")) {
            viewDistanceScaler = new ViewDistanceScaler(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ View Distance Scaler enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("playerNetworkOptimization.idleSimulationDistance.enabled")) {
            idleSimulationDistance = new IdleSimulationDistance(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Idle Simulation Distance enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("worldTickManagement.unloadLaggyChunks.enabled")) {
            laggyChunkUnloader = new LaggyChunkUnloader(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Laggy Chunk Unloader enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("memoryPerformanceTweaks.garbageCollection.enabled")) {
            garbageCollectionManager = new GarbageCollectionManager(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Garbage Collection Manager enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("blockOptimization.hopperTweaks.enabled")) {
            hopperOptimizer = new HopperOptimizer(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Hopper Optimizer enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("blockOptimization.adjustSpawner.enabled")) {
            adjustSpawner = new AdjustSpawner(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Adjust Spawner enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("blockOptimization.instantLeafDecay.enabled")) {
            instantLeafDecay = new InstantLeafDecay(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Instant Leaf Decay enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("explosionOptimization.maxExplosionYield.enabled")) {
            setMaxExplosionYield = new SetMaxExplosionYield(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Max Explosion Yield enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("explosionOptimization.antiChainExplosions.enabled")) {
            antiChainExplosions = new AntiChainExplosions(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Anti-Chain Explosions enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        if (getConfig().getBoolean("explosionOptimization.deactivateExplosions.enabled")) {
            deactivateExplosions = new DeactivateExplosions(this);
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("✓ Deactivate Explosions enabled").color(TextColor.color(0x00FF00)))
            );
            enabledComponents++;
        }
        
        // The total of 19 is hard-coded. Adding or removing a feature block means changing this
        // number by hand, or the summary will be wrong.
        getServer().getConsoleSender().sendMessage(
            PREFIX.append(Component.text("Successfully initialized " + enabledComponents + "/19 components!").color(TextColor.color(0x00FFFF)))
        );
    }
    
    /**
     * Declares the plugin's permission nodes at runtime rather than in a descriptor, and every one
     * defaults to operators only. Bukkit's plugin manager rejects a permission name that is
     * already defined, so this is meant to run once per enable.
     */
    private void registerPermissions() {
        getServer().getPluginManager().addPermission(
            new Permission("perfobooster.command", 
                "Allows access to the base PerfoBooster command", 
                PermissionDefault.OP));
        getServer().getPluginManager().addPermission(
            new Permission("perfobooster.reload", 
                "Allows reloading the PerfoBooster configuration", 
                PermissionDefault.OP));
        getServer().getPluginManager().addPermission(
            new Permission("perfobooster.status", 
                "Allows checking the status of PerfoBooster", 
                PermissionDefault.OP));
        getServer().getPluginManager().addPermission(
            new Permission("perfobooster.gc", 
                "Allows manual garbage collection", 
                PermissionDefault.OP));
        getServer().getPluginManager().addPermission(
            new Permission("perfobooster.load", 
                "Allows checking server load statistics (entities, chunks, TPS)", 
                PermissionDefault.OP));
        getServer().getPluginManager().addPermission(
            new Permission("perfobooster.sysinfo", 
                "Allows checking system information", 
                PermissionDefault.OP));
        getServer().getPluginManager().addPermission(
            new Permission("perfobooster.update", 
                "Allows checking for updates", 
                PermissionDefault.OP));
                
        // The admin node uses the constructor without a description, so it carries no help text,
        // and it declares no children.
        getServer().getPluginManager().addPermission(
            new Permission("perfobooster.admin", PermissionDefault.OP));
    }
    
    /**
     * Picks a command registration path by checking whether Paper's lifecycle event class can be
     * loaded. If it can, the lifecycle registrar is tried first, and any Exception it throws falls
     * through to the legacy registrar. If the class is missing, the legacy registrar is used
     * directly.
     */
    private void registerCommands() {
        boolean hasLifecycleAPI = false;
        try {
            // Probing by class name avoids linking against the lifecycle types on servers that do
            // not have them. Only ClassNotFoundException is caught, so any other linkage error
            // from this call propagates.
            Class.forName("io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType");
            hasLifecycleAPI = true;
        } catch (ClassNotFoundException e) {
            hasLifecycleAPI = false;
        }
        
        if (hasLifecycleAPI) {
            try {
                new PaperMCCommand(this, commandHandler).registerCommands();
                getServer().getConsoleSender().sendMessage(
                    PREFIX.append(Component.text("Commands registered using Lifecycle API").color(TextColor.color(0x00FF00)))
                );
            } catch (Exception e) {
                getServer().getConsoleSender().sendMessage(
                    PREFIX.append(Component.text("Lifecycle API failed, falling back to Legacy command registration").color(TextColor.color(0xFFFF00)))
                );
                registerLegacyCommands();
            }
        } else {
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("Lifecycle API not available, using Legacy command registration").color(TextColor.color(0xFFFF00)))
            );
            registerLegacyCommands();
        }
    }
    
    /**
     * Last-resort registration. If it throws, the failure is logged in two lines and swallowed, so
     * the plugin stays enabled with no working commands.
     */
    private void registerLegacyCommands() {
        try {
            new LegacyCommand(this, commandHandler).registerCommands();
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("Commands registered using Legacy API").color(TextColor.color(0x00FF00)))
            );
        } catch (Exception ex) {
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("Failed to register commands with both APIs!").color(TextColor.color(0xFF0000)))
            );
            // getPrefix returns the same PREFIX constant used elsewhere. The exception message is
            // appended verbatim and may read "null" when the exception carries none.
            getServer().getConsoleSender().sendMessage(
                getPrefix().append(Component.text("Command registration failed: " + ex.getMessage()).color(TextColor.color(0xFF0000)))
            );
        }
    }
    
    /**
     * Stops every feature object that exists. Each one is null-checked because
     * initializeComponents only builds a feature when its config flag is true, and none of them
     * may exist yet if this runs before the first initialization. Each stopped feature's field is
     * cleared, so its getter returns null until it is built again. The TPS monitor is stopped last,
     * after all the features that might still read from it during their own shutdown; it stays
     * set, as commands read it without a null check.
     */
    public void shutdownComponents() {
        if (aggressiveDespawner != null) { aggressiveDespawner.shutdown(); aggressiveDespawner = null; }
        if (farmRateLimiter != null) { farmRateLimiter.shutdown(); farmRateLimiter = null; }
        if (disableMobAI != null) { disableMobAI.shutdown(); disableMobAI = null; }
        if (inactiveChunkUnloader != null) { inactiveChunkUnloader.shutdown(); inactiveChunkUnloader = null; }
        if (chunkLoadController != null) { chunkLoadController.shutdown(); chunkLoadController = null; }
        if (playerAntiSpam != null) { playerAntiSpam.shutdown(); playerAntiSpam = null; }
        if (redstoneLimiter != null) { redstoneLimiter.shutdown(); redstoneLimiter = null; }
        if (deactivateRedstone != null) { deactivateRedstone.shutdown(); deactivateRedstone = null; }
        if (viewDistanceScaler != null) { viewDistanceScaler.shutdown(); viewDistanceScaler = null; }
        if (idleSimulationDistance != null) { idleSimulationDistance.shutdown(); idleSimulationDistance = null; }
        if (laggyChunkUnloader != null) { laggyChunkUnloader.shutdown(); laggyChunkUnloader = null; }
        if (garbageCollectionManager != null) { garbageCollectionManager.shutdown(); garbageCollectionManager = null; }
        if (hopperOptimizer != null) { hopperOptimizer.shutdown(); hopperOptimizer = null; }
        if (adjustSpawner != null) { adjustSpawner.shutdown(); adjustSpawner = null; }
        if (instantLeafDecay != null) { instantLeafDecay.shutdown(); instantLeafDecay = null; }
        if (setMaxExplosionYield != null) { setMaxExplosionYield.shutdown(); setMaxExplosionYield = null; }
        if (antiChainExplosions != null) { antiChainExplosions.shutdown(); antiChainExplosions = null; }
        if (deactivateExplosions != null) { deactivateExplosions.shutdown(); deactivateExplosions = null; }
        // The monitor is stopped but its field is not cleared, unlike every feature above.
        if (tpsMonitor != null) tpsMonitor.shutdown();
    }
    
    @Override
    public void onDisable() {
        shutdownComponents();
        
        if (updateChecker != null) {
            updateChecker.shutdown();
        }
        
        getServer().getConsoleSender().sendMessage(
            PREFIX.append(Component.text("Plugin has been disabled!").color(TextColor.color(0xFF0000)))
        );
    }
    
    /**
     * Overrides the standard reload so that reloading the file also rebuilds the features.
     * reloadManager is null until onEnable creates it, so any reload before then, such as Bukkit
     * loading the config lazily, takes the full rebuild path.
     */
    @Override
    public void reloadConfig() {
        super.reloadConfig();
        
        // When the reload manager asks to skip component work, only the file is re-read. Running
        // features keep their current objects, and any settings they cached at construction stay
        // in effect.
        if (reloadManager != null && reloadManager.shouldSkipComponentInit()) {
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("Configuration reloaded!").color(TextColor.color(0x00FF00)))
            );
            return;
        }
        
        // Features are stopped synchronously on the calling thread, but rebuilt only after the
        // delay below. For those five ticks every feature getter returns null, and the TPS monitor
        // getter returns the stopped instance.
        shutdownComponents();
        
        // The rebuild is scheduled as a single run on the global region scheduler, five ticks
        // later. That scheduler is Paper's region-aware API, so this line requires a server that
        // provides it.
        getServer().getGlobalRegionScheduler().runDelayed(this, task -> {
            initializeComponents();
            getServer().getConsoleSender().sendMessage(
                PREFIX.append(Component.text("Configuration reloaded!").color(TextColor.color(0x00FF00)))
            );
        }, 5L);
    }
    
    /**
     * Each feature getter returns null when its flag was false at the last initialization, before
     * the first initialization, or during the reload gap. Callers such as the commands must
     * null-check the result.
     */
    public AggressiveDespawner getAggressiveDespawner() {
        return aggressiveDespawner;
    }
    
    public FarmRateLimiter getFarmRateLimiter() {
        return farmRateLimiter;
    }
    
    public DisableMobAI getDisableMobAI() {
        return disableMobAI;
    }
    
    public InactiveChunkUnloader getInactiveChunkUnloader() {
        return inactiveChunkUnloader;
    }
    
    public ChunkLoadController getChunkLoadController() {
        return chunkLoadController;
    }
    
    public PlayerAntiSpam getPlayerAntiSpam() {
        return playerAntiSpam;
    }
    
    public RedstoneLimiter getRedstoneLimiter() {
        return redstoneLimiter;
    }
    
    public DeactivateRedstone getDeactivateRedstone() {
        return deactivateRedstone;
    }
    
    public ViewDistanceScaler getViewDistanceScaler() {
        return viewDistanceScaler;
    }
    
    public IdleSimulationDistance getIdleSimulationDistance() {
        return idleSimulationDistance;
    }
    
    public LaggyChunkUnloader getLaggyChunkUnloader() {
        return laggyChunkUnloader;
    }
    
    public GarbageCollectionManager getGarbageCollectionManager() {
        return garbageCollectionManager;
    }
    
    /**
     * Returns null until initializeComponents first runs. After that it stays non-null, though it
     * may point to a stopped monitor during a reload.
     */
    public TPSMonitor getTpsMonitor() {
        return tpsMonitor;
    }
    
    /**
     * Non-null once onEnable has passed the service creation step; the message and reload manager
     * getters below share this lifetime.
     */
    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }
    
    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    public ReloadManager getReloadManager() {
        return reloadManager;
    }
    
    public HopperOptimizer getHopperOptimizer() {
        return hopperOptimizer;
    }
    
    public AdjustSpawner getAdjustSpawner() {
        return adjustSpawner;
    }
    
    public InstantLeafDecay getInstantLeafDecay() {
        return instantLeafDecay;
    }
    
    public SetMaxExplosionYield getSetMaxExplosionYield() {
        return setMaxExplosionYield;
    }
    
    public AntiChainExplosions getAntiChainExplosions() {
        return antiChainExplosions;
    }
    
    public DeactivateExplosions getDeactivateExplosions() {
        return deactivateExplosions;
    }
    
    /**
     * Exposes the same console prefix so other classes can format their messages consistently with
     * this one.
     */
    public Component getPrefix() {
        return PREFIX;
    }
    
    /**
     * Returns null if called before onEnable sets the field.
     */
    public static PerfoBooster getInstance() {
        return instance;
    }
}
