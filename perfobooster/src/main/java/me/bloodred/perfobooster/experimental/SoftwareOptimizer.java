/*
 * Backs up and rewrites the server's bukkit.yml, spigot.yml, config/paper-global.yml and
 * config/paper-world-defaults.yml with values picked by an OptimizationLevel, and restores them
 * from those backups. The constructor picks a server root once and makes sure the backup folder
 * exists. applyOptimizations then runs on a background thread in a fixed order: log which files
 * exist, copy all present files into a new timestamped backup folder, and run the four per-file
 * optimizers, which all share one OptimizationResult. Each optimizer reads its target values from
 * a level-specific holder built by a getX(level) switch. It writes only keys that differ and saves
 * the file only when something changed. The two atomic counters add up outcomes over every run on
 * this instance, and getOptimizationStats reports them.
 */
package me.bloodred.perfobooster.experimental;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * EXPERIMENTAL FEATURE: Software optimization for configuration files
 * This class handles real server configuration optimizations
 */
public class SoftwareOptimizer {

    private final PerfoBooster plugin;
    /**
     * Fixed once in the constructor by determineServerRoot; every config path, both for optimizing
     * and restoring, is resolved against it.
     */
    private final File serverRoot;
    /**
     * Holds one subfolder per backup, named by the millisecond timestamp from createConfigBackup;
     * getAvailableBackups and restoreFromBackup list and read these subfolders.
     */
    private final File backupDir;
    /**
     * These counters persist across runs for this instance and are not reset. They are updated
     * from the async optimization tasks, so they are atomic.
     */
    private final AtomicInteger totalOptimizations = new AtomicInteger();
    private final AtomicInteger successfulOptimizations = new AtomicInteger();

    /**
     * serverRoot has to be set before the log line that prints it, and backupDir before
     * ensureDirectoriesExist, which reads it; determineServerRoot itself only needs plugin.
     */
    public SoftwareOptimizer(PerfoBooster plugin) {
        this.plugin = plugin;

        // Determine server root directory
        this.serverRoot = determineServerRoot();
        this.backupDir = new File(plugin.getDataFolder(), "config-backups");

        plugin.getServer().getConsoleSender().sendMessage(
                plugin.getPrefix().append(Component.text("Server root detected: " + serverRoot.getAbsolutePath())
                        .color(TextColor.color(0x00FFFF))));
        ensureDirectoriesExist();
    }

    /**
     * Apply real software optimizations to server configuration files
     */
    public CompletableFuture<OptimizationResult> applyOptimizations(OptimizationLevel optimizationLevel) {
        // supplyAsync is given no executor, so the task runs on the common ForkJoinPool rather
        // than the server thread, and the console messages below are sent from that pool thread.
        return CompletableFuture.supplyAsync(() -> {
            OptimizationResult result = new OptimizationResult();

            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Starting " + optimizationLevel.name().toLowerCase() + " optimization...")
                            .color(TextColor.color(0x00FFFF))));

            // Report which config files exist before proceeding
            validateConfigFiles();

            // The backup is taken before any optimizer runs, so a failed copy throws out of this
            // block before a single config file is touched and backupCreated stays false.
            try {
                // Create backups before making changes
                createConfigBackup();
                result.setBackupCreated(true);

                // Apply optimizations to different config files
                optimizeBukkitConfig(optimizationLevel, result);
                // Each optimizer catches its own exceptions and records them as errors, so a
                // failure in one file does not stop the ones after it; the outer catch is reached
                // mainly through createConfigBackup.
                optimizeSpigotConfig(optimizationLevel, result);
                optimizePaperGlobalConfig(optimizationLevel, result);
                optimizePaperWorldConfig(optimizationLevel, result);

                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Optimization completed! Applied " + result.getSuccessful().size() + " optimizations.")
                                .color(TextColor.color(0x00FF00))));

                // Errors are reported separately from the success count, because a run can save
                // some files while others fail.
                if (!result.getErrors().isEmpty()) {
                    plugin.getServer().getConsoleSender().sendMessage(
                            plugin.getPrefix().append(Component.text("Note: " + result.getErrors().size() + " errors occurred during optimization.")
                                    .color(TextColor.color(0xFFFF00))));
                }

            } catch (Exception e) {
                // Only the exception message is kept; the result still returns normally, so
                // callers must check getErrors rather than expect an exceptional future.
                result.addError("Optimization failed: " + e.getMessage());
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Optimization failed: " + e.getMessage())
                                .color(TextColor.color(0xFF0000))));
            }

            return result;
        });
    }

    /**
     * Get current optimization statistics
     */
    public Map<String, Object> getOptimizationStats() {
        Map<String, Object> stats = new HashMap<>();
        // Successes are read first: each success counts toward the total first, so total >= successful.
        int successful = successfulOptimizations.get();
        int total = totalOptimizations.get();
        stats.put("totalOptimizations", total);
        stats.put("successfulOptimizations", successful);
        // Example: 4 counted runs with 3 successes give (4 - 3) / 4 * 100 = 25.0; with no counted
        // runs the rate is 0.0 so the division never happens.
        stats.put("failureRate", total > 0 ?
                (double)(total - successful) / total * 100.0 : 0.0);
        stats.put("availableBackups", getAvailableBackups().size());
        return stats;
    }

    /**
     * Get list of available backup timestamps
     */
    public List<String> getAvailableBackups() {
        // Any subdirectory of backupDir is listed, whatever its name; a missing folder or a null
        // result from listFiles gives an empty list.
        List<String> backups = new ArrayList<>();
        if (backupDir.exists() && backupDir.isDirectory()) {
            File[] backupFolders = backupDir.listFiles(File::isDirectory);
            if (backupFolders != null) {
                for (File folder : backupFolders) {
                    backups.add(folder.getName());
                }
            }
        }
        // The sort compares names as strings, so it matches time order only while all timestamp
        // names have the same number of digits.
        backups.sort(Collections.reverseOrder()); // Most recent first
        return backups;
    }

    /**
     * Restore configuration from a specific backup
     */
    public CompletableFuture<Boolean> restoreFromBackup(String backupTimestamp) {
        // The timestamp is used directly as a child folder name under backupDir; when it does not
        // exist, false is returned with nothing copied.
        return CompletableFuture.supplyAsync(() -> {
            File backupFolder = new File(backupDir, backupTimestamp);
            if (!backupFolder.exists()) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Backup not found: " + backupTimestamp)
                                .color(TextColor.color(0xFF0000))));
                return false;
            }

            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Restoring configuration from backup: " + backupTimestamp)
                            .color(TextColor.color(0x00FFFF))));

            try {
                // Same four paths as createConfigBackup, so the backup layout mirrors the server
                // layout, including the config/ subfolder.
                String[] configFiles = {"bukkit.yml", "spigot.yml", "config/paper-global.yml", "config/paper-world-defaults.yml"};

                for (String configPath : configFiles) {
                    File backupFile = new File(backupFolder, configPath);
                    File serverFile = new File(serverRoot, configPath);

                    // A file missing from the backup means it was absent when the backup was
                    // taken; the current server file is then left as it is, not deleted.
                    if (backupFile.exists()) {
                        // Files.copy does not create parent directories, so if the server has no
                        // config/ folder the paper files fail with IOException and the method
                        // returns false.
                        Files.copy(backupFile.toPath(), serverFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        plugin.getServer().getConsoleSender().sendMessage(
                                plugin.getPrefix().append(Component.text("✓ Restored " + configPath)
                                        .color(TextColor.color(0x00FF00))));
                    }
                }

                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Configuration restoration completed!")
                                .color(TextColor.color(0x00FF00))));

                // Files copied before a failing one stay restored; an IOException part way through
                // leaves a mix of restored and current files.
                return true;

            } catch (IOException e) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Failed to restore backup: " + e.getMessage())
                                .color(TextColor.color(0xFF0000))));
                return false;
            }
        });
    }

    /**
     * Optimize bukkit.yml configuration
     */
    private void optimizeBukkitConfig(OptimizationLevel level, OptimizationResult result) {
        // Every key is read with the value used when it is absent as fallback, so a missing key
        // whose target equals that fallback is not written.
        try {
            File bukkitFile = new File(serverRoot, "bukkit.yml");
            if (!bukkitFile.exists()) {
                result.addSkipped("bukkit.yml", "File not found");
                return;
            }

            YamlConfiguration config = YamlConfiguration.loadConfiguration(bukkitFile);
            boolean modified = false;

            // Optimize spawn limits based on level
            SpawnLimits limits = getSpawnLimits(level);

            // Example: at CONSERVATIVE the target for monsters is 50; a file with 70, or without
            // the key, differs, so 50 is set and the file counts as modified.
            if (config.getInt("spawn-limits.monsters", 70) != limits.monsters) {
                config.set("spawn-limits.monsters", limits.monsters);
                modified = true;
            }
            if (config.getInt("spawn-limits.animals", 10) != limits.animals) {
                config.set("spawn-limits.animals", limits.animals);
                modified = true;
            }
            if (config.getInt("spawn-limits.water-animals", 5) != limits.waterAnimals) {
                config.set("spawn-limits.water-animals", limits.waterAnimals);
                modified = true;
            }
            if (config.getInt("spawn-limits.water-ambient", 20) != limits.waterAmbient) {
                config.set("spawn-limits.water-ambient", limits.waterAmbient);
                modified = true;
            }
            if (config.getInt("spawn-limits.water-underground-creature", 5) != limits.waterUnderground) {
                config.set("spawn-limits.water-underground-creature", limits.waterUnderground);
                modified = true;
            }
            if (config.getInt("spawn-limits.axolotls", 5) != limits.axolotls) {
                config.set("spawn-limits.axolotls", limits.axolotls);
                modified = true;
            }
            if (config.getInt("spawn-limits.ambient", 15) != limits.ambient) {
                config.set("spawn-limits.ambient", limits.ambient);
                modified = true;
            }

            // The file is saved and counted only when at least one key changed; a second run at
            // the same level finds every value equal and records a skip, which leaves both
            // counters alone.
            if (modified) {
                config.save(bukkitFile);
                result.addSuccess("bukkit.yml");
                totalOptimizations.incrementAndGet();
                successfulOptimizations.incrementAndGet();
            } else {
                result.addSkipped("bukkit.yml", "Already optimized");
            }

        } catch (Exception e) {
            // A failure counts toward the total but not toward successes, which is what makes
            // failureRate in getOptimizationStats grow.
            result.addError("Failed to optimize bukkit.yml: " + e.getMessage());
            totalOptimizations.incrementAndGet();
        }
    }

    /**
     * Optimize spigot.yml configuration
     */
    private void optimizeSpigotConfig(OptimizationLevel level, OptimizationResult result) {
        // Follows the same compare-then-set pattern as optimizeBukkitConfig, with all keys under
        // world-settings.default, so per-world overrides elsewhere in the file are not touched.
        try {
            File spigotFile = new File(serverRoot, "spigot.yml");
            if (!spigotFile.exists()) {
                result.addSkipped("spigot.yml", "File not found");
                return;
            }

            YamlConfiguration config = YamlConfiguration.loadConfiguration(spigotFile);
            boolean modified = false;

            // Optimize entity activation ranges
            EntityActivationRanges ranges = getEntityActivationRanges(level);

            if (config.getInt("world-settings.default.entity-activation-range.animals", 32) != ranges.animals) {
                config.set("world-settings.default.entity-activation-range.animals", ranges.animals);
                modified = true;
            }
            if (config.getInt("world-settings.default.entity-activation-range.monsters", 32) != ranges.monsters) {
                config.set("world-settings.default.entity-activation-range.monsters", ranges.monsters);
                modified = true;
            }
            if (config.getInt("world-settings.default.entity-activation-range.misc", 16) != ranges.misc) {
                config.set("world-settings.default.entity-activation-range.misc", ranges.misc);
                modified = true;
            }
            if (config.getInt("world-settings.default.entity-activation-range.water", 16) != ranges.water) {
                config.set("world-settings.default.entity-activation-range.water", ranges.water);
                modified = true;
            }
            if (config.getInt("world-settings.default.entity-activation-range.villagers", 32) != ranges.villagers) {
                config.set("world-settings.default.entity-activation-range.villagers", ranges.villagers);
                modified = true;
            }

            // Optimize world settings
            SpigotOptimizations spigotOpts = getSpigotOptimizations(level);

            // Merge radii are doubles compared with exact inequality; the targets are plain
            // literals such as 3.5, so a file that already holds that value compares equal.
            if (config.getDouble("world-settings.default.merge-radius.item", 2.5) != spigotOpts.itemMergeRadius) {
                config.set("world-settings.default.merge-radius.item", spigotOpts.itemMergeRadius);
                modified = true;
            }
            if (config.getDouble("world-settings.default.merge-radius.exp", 3.0) != spigotOpts.expMergeRadius) {
                config.set("world-settings.default.merge-radius.exp", spigotOpts.expMergeRadius);
                modified = true;
            }
            if (config.getInt("world-settings.default.mob-spawn-range", 8) != spigotOpts.mobSpawnRange) {
                config.set("world-settings.default.mob-spawn-range", spigotOpts.mobSpawnRange);
                modified = true;
            }
            // At BALANCED and AGGRESSIVE this turns nerf-spawner-mobs on; at CONSERVATIVE it
            // forces false, even if the file had it on.
            if (config.getBoolean("world-settings.default.nerf-spawner-mobs", false) != spigotOpts.nerfSpawnerMobs) {
                config.set("world-settings.default.nerf-spawner-mobs", spigotOpts.nerfSpawnerMobs);
                modified = true;
            }
            if (config.getInt("world-settings.default.ticks-per.hopper-check", 1) != spigotOpts.hopperCheck) {
                config.set("world-settings.default.ticks-per.hopper-check", spigotOpts.hopperCheck);
                modified = true;
            }

            // Same save-and-count rule as for bukkit.yml: one success per file, however many keys
            // changed.
            if (modified) {
                config.save(spigotFile);
                result.addSuccess("spigot.yml");
                totalOptimizations.incrementAndGet();
                successfulOptimizations.incrementAndGet();
            } else {
                result.addSkipped("spigot.yml", "Already optimized");
            }

        } catch (Exception e) {
            result.addError("Failed to optimize spigot.yml: " + e.getMessage());
            totalOptimizations.incrementAndGet();
        }
    }

    /**
     * Optimize paper-global.yml configuration
     */
    private void optimizePaperGlobalConfig(OptimizationLevel level, OptimizationResult result) {
        // Unlike the other optimizers, this one does not use a per-level value holder; one key is
        // added only when absent and one is removed only at AGGRESSIVE.
        try {
            File paperGlobalFile = new File(serverRoot, "config/paper-global.yml");
            if (!paperGlobalFile.exists()) {
                result.addSkipped("paper-global.yml", "File not found");
                return;
            }

            YamlConfiguration config = YamlConfiguration.loadConfiguration(paperGlobalFile);
            boolean modified = false;

            // Set compression level if it is not set yet
            if (!config.isSet("misc.compression-level")) {
                // Only added when the key is absent; an existing compression level of any value is
                // left alone.
                config.set("misc.compression-level", "default");
                modified = true;
            }

            // Remove the player IP logging setting on aggressive level
            if (level == OptimizationLevel.AGGRESSIVE && config.isSet("logging.log-player-ip-addresses")) {
                // Setting a path to null removes the key from the configuration, so on AGGRESSIVE
                // the entry is dropped from the saved file instead of being given a value.
                config.set("logging.log-player-ip-addresses", null);
                modified = true;
            }

            // At CONSERVATIVE or BALANCED, a file that already has a compression level is always
            // recorded as already optimized.
            if (modified) {
                config.save(paperGlobalFile);
                result.addSuccess("paper-global.yml");
                totalOptimizations.incrementAndGet();
                successfulOptimizations.incrementAndGet();
            } else {
                result.addSkipped("paper-global.yml", "Already optimized");
            }

        } catch (Exception e) {
            result.addError("Failed to optimize paper-global.yml: " + e.getMessage());
            totalOptimizations.incrementAndGet();
        }
    }

    /**
     * Optimize paper-world-defaults.yml configuration
     */
    private void optimizePaperWorldConfig(OptimizationLevel level, OptimizationResult result) {
        // The widest optimizer: it overwrites per-level values for collisions, item and arrow
        // despawn, despawn ranges, explosions, redstone, pathfinding and villager tick rates, and
        // adds some keys only when absent. All of these changes go into a single save.
        try {
            File paperWorldFile = new File(serverRoot, "config/paper-world-defaults.yml");
            if (!paperWorldFile.exists()) {
                result.addSkipped("paper-world-defaults.yml", "File not found");
                return;
            }

            YamlConfiguration config = YamlConfiguration.loadConfiguration(paperWorldFile);
            boolean modified = false;

            // Apply collision settings
            PaperWorldOptimizations opts = getPaperWorldOptimizations(level);

            // Example: at AGGRESSIVE the target is 2, so any other value, or a missing key with
            // fallback 8, is replaced by 2.
            if (config.getInt("collisions.max-entity-collisions", 8) != opts.maxEntityCollisions) {
                config.set("collisions.max-entity-collisions", opts.maxEntityCollisions);
                modified = true;
            }
            if (config.getBoolean("collisions.fix-climbing-bypassing-cramming-rule", false) != opts.fixClimbingCramming) {
                config.set("collisions.fix-climbing-bypassing-cramming-rule", opts.fixClimbingCramming);
                modified = true;
            }
            if (config.getBoolean("entities.armor-stands.do-collision-entity-lookups", true) != opts.armorStandCollisionLookups) {
                config.set("entities.armor-stands.do-collision-entity-lookups", opts.armorStandCollisionLookups);
                modified = true;
            }

            // Item despawn optimization
            if (config.getBoolean("entities.spawning.alt-item-despawn-rate.enabled", false) != opts.altItemDespawnEnabled) {
                config.set("entities.spawning.alt-item-despawn-rate.enabled", opts.altItemDespawnEnabled);
                modified = true;
            }

            // Per-item rates are written only when the level enables the alternate despawn rate;
            // the keys set at other levels are never removed.
            if (opts.altItemDespawnEnabled) {
                Map<String, Integer> itemDespawnRates = getItemDespawnRates(level);
                for (Map.Entry<String, Integer> entry : itemDespawnRates.entrySet()) {
                    // The fallback -1 cannot equal any rate from getItemDespawnRates, so every
                    // item missing from the file is added.
                    if (config.getInt("entities.spawning.alt-item-despawn-rate.items." + entry.getKey(), -1) != entry.getValue()) {
                        config.set("entities.spawning.alt-item-despawn-rate.items." + entry.getKey(), entry.getValue());
                        modified = true;
                    }
                }
            }

            // Despawn ranges
            DespawnRanges ranges = getDespawnRanges(level);
            String[] entityTypes = {"ambient", "axolotls", "creature", "misc", "monster", "underground_water_creature", "water_ambient", "water_creature"};

            // Eight entity groups, each with a hard and a soft key, give 16 keys all set to the
            // same pair; at BALANCED every group gets hard 80 and soft 30.
            for (String entityType : entityTypes) {
                if (config.getInt("entities.spawning.despawn-ranges." + entityType + ".hard", 128) != ranges.hard) {
                    config.set("entities.spawning.despawn-ranges." + entityType + ".hard", ranges.hard);
                    modified = true;
                }
                if (config.getInt("entities.spawning.despawn-ranges." + entityType + ".soft", 32) != ranges.soft) {
                    config.set("entities.spawning.despawn-ranges." + entityType + ".soft", ranges.soft);
                    modified = true;
                }
            }

            // Arrow despawn
            if (!config.getString("entities.spawning.creative-arrow-despawn-rate", "default").equals(opts.arrowDespawnRate)) {
                config.set("entities.spawning.creative-arrow-despawn-rate", opts.arrowDespawnRate);
                modified = true;
            }

            if (!config.getString("entities.spawning.non-player-arrow-despawn-rate", "default").equals(opts.arrowDespawnRate)) {
                config.set("entities.spawning.non-player-arrow-despawn-rate", opts.arrowDespawnRate);
                modified = true;
            }

            // Per-player mob spawns
            if (level != OptimizationLevel.CONSERVATIVE && !config.isSet("entities.spawning.per-player-mob-spawns")) {
                // Only added when absent and only above CONSERVATIVE, so an explicit value already
                // in the file, including false, is kept.
                config.set("entities.spawning.per-player-mob-spawns", true);
                modified = true;
            }

            // Environment optimizations
            if (config.getBoolean("environment.optimize-explosions", false) != opts.optimizeExplosions) {
                config.set("environment.optimize-explosions", opts.optimizeExplosions);
                modified = true;
            }

            // Nether ceiling void damage height optimization
            if (level == OptimizationLevel.AGGRESSIVE && !config.getString("environment.nether-ceiling-void-damage-height", "disabled").equals("127")) {
                // Only at AGGRESSIVE; the value is written as the integer 127, while the check
                // before it reads the key as a string.
                config.set("environment.nether-ceiling-void-damage-height", 127);
                modified = true;
            }

            // Misc optimizations
            if (!config.getString("misc.redstone-implementation", "VANILLA").equals(opts.redstoneImplementation)) {
                // Switches between the names VANILLA and ALTERNATE_CURRENT as given by the level,
                // so a file set to any other implementation is overwritten.
                config.set("misc.redstone-implementation", opts.redstoneImplementation);
                modified = true;
            }

            if (config.getBoolean("misc.update-pathfinding-on-block-update", true) != opts.updatePathfindingOnBlockUpdate) {
                config.set("misc.update-pathfinding-on-block-update", opts.updatePathfindingOnBlockUpdate);
                modified = true;
            }

            // Tick rate optimizations
            if (config.getInt("tick-rates.behavior.villager.validatenearbypoi", -1) != opts.villagerPoiValidation) {
                // A fallback of -1 means that at CONSERVATIVE, whose target is also -1, a missing
                // key is left unwritten.
                config.set("tick-rates.behavior.villager.validatenearbypoi", opts.villagerPoiValidation);
                modified = true;
            }

            if (config.getInt("tick-rates.sensor.villager.secondarypoisensor", 40) != opts.villagerSecondarySensor) {
                config.set("tick-rates.sensor.villager.secondarypoisensor", opts.villagerSecondarySensor);
                modified = true;
            }

            // Set farmland tick rates
            if (!config.isSet("tick-rates.dry-farmland")) {
                // Both farmland rates are added as 1 at every level, and only when absent;
                // existing values are never changed.
                config.set("tick-rates.dry-farmland", 1);
                modified = true;
            }
            if (!config.isSet("tick-rates.wet-farmland")) {
                config.set("tick-rates.wet-farmland", 1);
                modified = true;
            }

            // Same rule as the other optimizers: one save and one counted success for the whole
            // file.
            if (modified) {
                config.save(paperWorldFile);
                result.addSuccess("paper-world-defaults.yml");
                totalOptimizations.incrementAndGet();
                successfulOptimizations.incrementAndGet();
            } else {
                result.addSkipped("paper-world-defaults.yml", "Already optimized");
            }

        } catch (Exception e) {
            // A failure here, for example while saving, happens after other files may already have
            // been saved by earlier optimizers in the same run.
            result.addError("Failed to optimize paper-world-defaults.yml: " + e.getMessage());
            totalOptimizations.incrementAndGet();
        }
    }

    // Configuration data classes
    private static class SpawnLimits {
        /**
         * Field order matches the order of the spawn-limits keys checked in optimizeBukkitConfig
         * and the constructor argument order used in getSpawnLimits.
         */
        final int monsters, animals, waterAnimals, waterAmbient, waterUnderground, axolotls, ambient;

        SpawnLimits(int monsters, int animals, int waterAnimals, int waterAmbient, int waterUnderground, int axolotls, int ambient) {
            this.monsters = monsters;
            this.animals = animals;
            this.waterAnimals = waterAnimals;
            this.waterAmbient = waterAmbient;
            this.waterUnderground = waterUnderground;
            this.axolotls = axolotls;
            this.ambient = ambient;
        }
    }

    private static class EntityActivationRanges {
        /**
         * Activation ranges in blocks, one per spigot entity-activation-range key.
         */
        final int animals, monsters, misc, water, villagers;

        EntityActivationRanges(int animals, int monsters, int misc, int water, int villagers) {
            this.animals = animals;
            this.monsters = monsters;
            this.misc = misc;
            this.water = water;
            this.villagers = villagers;
        }
    }

    private static class SpigotOptimizations {
        final double itemMergeRadius, expMergeRadius;
        final int mobSpawnRange, hopperCheck;
        final boolean nerfSpawnerMobs;

        /**
         * Constructor order (item radius, exp radius, spawn range, nerf flag, hopper ticks)
         * differs from field declaration order, so positional arguments in getSpigotOptimizations
         * must follow this signature.
         */
        SpigotOptimizations(double itemMergeRadius, double expMergeRadius, int mobSpawnRange, boolean nerfSpawnerMobs, int hopperCheck) {
            this.itemMergeRadius = itemMergeRadius;
            this.expMergeRadius = expMergeRadius;
            this.mobSpawnRange = mobSpawnRange;
            this.nerfSpawnerMobs = nerfSpawnerMobs;
            this.hopperCheck = hopperCheck;
        }
    }

    private static class PaperWorldOptimizations {
        final int maxEntityCollisions, villagerPoiValidation, villagerSecondarySensor;
        final boolean fixClimbingCramming, armorStandCollisionLookups, altItemDespawnEnabled, optimizeExplosions, updatePathfindingOnBlockUpdate;
        final String arrowDespawnRate, redstoneImplementation;

        /**
         * The ten arguments mix types and are not in field declaration order; the positional
         * values in getPaperWorldOptimizations follow this signature, so adding a field means
         * checking every call there.
         */
        PaperWorldOptimizations(int maxEntityCollisions, boolean fixClimbingCramming, boolean armorStandCollisionLookups,
                                boolean altItemDespawnEnabled, String arrowDespawnRate, boolean optimizeExplosions,
                                String redstoneImplementation, boolean updatePathfindingOnBlockUpdate,
                                int villagerPoiValidation, int villagerSecondarySensor) {
            this.maxEntityCollisions = maxEntityCollisions;
            this.fixClimbingCramming = fixClimbingCramming;
            this.armorStandCollisionLookups = armorStandCollisionLookups;
            this.altItemDespawnEnabled = altItemDespawnEnabled;
            this.arrowDespawnRate = arrowDespawnRate;
            this.optimizeExplosions = optimizeExplosions;
            this.redstoneImplementation = redstoneImplementation;
            this.updatePathfindingOnBlockUpdate = updatePathfindingOnBlockUpdate;
            this.villagerPoiValidation = villagerPoiValidation;
            this.villagerSecondarySensor = villagerSecondarySensor;
        }
    }

    private static class DespawnRanges {
        /**
         * hard and soft are applied alike to all eight entity groups in optimizePaperWorldConfig.
         */
        final int hard, soft;

        DespawnRanges(int hard, int soft) {
            this.hard = hard;
            this.soft = soft;
        }
    }

    /**
     * Each level lowers the limits compared with the default branch; the default values equal the
     * fallbacks used in optimizeBukkitConfig.
     */
    private SpawnLimits getSpawnLimits(OptimizationLevel level) {
        switch (level) {
            case CONSERVATIVE:
                return new SpawnLimits(50, 8, 4, 10, 4, 4, 8);
            case BALANCED:
                return new SpawnLimits(35, 6, 3, 5, 3, 3, 3);
            case AGGRESSIVE:
                return new SpawnLimits(20, 5, 2, 2, 3, 3, 1);
            // With all three enum constants handled above, this branch is only taken for a
            // constant not listed; a null level throws from the switch before reaching it.
            default:
                return new SpawnLimits(70, 10, 5, 20, 5, 5, 15);
        }
    }

    private EntityActivationRanges getEntityActivationRanges(OptimizationLevel level) {
        switch (level) {
            case CONSERVATIVE:
                return new EntityActivationRanges(28, 28, 14, 14, 28);
            case BALANCED:
                return new EntityActivationRanges(20, 26, 10, 10, 20);
            case AGGRESSIVE:
                return new EntityActivationRanges(16, 24, 8, 8, 16);
            default:
                // These match the fallbacks in optimizeSpigotConfig, so a file with the stock
                // values and this branch would see no change.
                return new EntityActivationRanges(32, 32, 16, 16, 32);
        }
    }

    private SpigotOptimizations getSpigotOptimizations(OptimizationLevel level) {
        switch (level) {
            case CONSERVATIVE:
                return new SpigotOptimizations(3.0, 3.5, 6, false, 2);
            case BALANCED:
                return new SpigotOptimizations(3.5, 4.0, 4, true, 4);
            case AGGRESSIVE:
                return new SpigotOptimizations(3.5, 4.0, 3, true, 8);
            default:
                // Fallback values equal to the defaults read in optimizeSpigotConfig: item 2.5,
                // exp 3.0, range 8, no nerf, hopper check every tick.
                return new SpigotOptimizations(2.5, 3.0, 8, false, 1);
        }
    }

    private PaperWorldOptimizations getPaperWorldOptimizations(OptimizationLevel level) {
        switch (level) {
            case CONSERVATIVE:
                return new PaperWorldOptimizations(6, false, true, true, "default", true, "VANILLA", true, -1, 40);
            case BALANCED:
                // BALANCED and AGGRESSIVE differ only in collision count and the two villager tick
                // rates: 4/40/60 here versus 2/60/80.
                return new PaperWorldOptimizations(4, true, false, true, "20", true, "ALTERNATE_CURRENT", false, 40, 60);
            case AGGRESSIVE:
                return new PaperWorldOptimizations(2, true, false, true, "20", true, "ALTERNATE_CURRENT", false, 60, 80);
            default:
                // altItemDespawnEnabled is false only in this branch, so every listed level turns
                // on the per-item despawn rates.
                return new PaperWorldOptimizations(8, false, true, false, "default", false, "VANILLA", true, -1, 40);
        }
    }

    private DespawnRanges getDespawnRanges(OptimizationLevel level) {
        switch (level) {
            case CONSERVATIVE:
                return new DespawnRanges(96, 32);
            case BALANCED:
                return new DespawnRanges(80, 30);
            case AGGRESSIVE:
                return new DespawnRanges(72, 30);
            default:
                // These match the 128/32 fallbacks in optimizePaperWorldConfig.
                return new DespawnRanges(128, 32);
        }
    }

    private Map<String, Integer> getItemDespawnRates(OptimizationLevel level) {
        Map<String, Integer> rates = new HashMap<>();
        // AGGRESSIVE halves nothing else: it uses 200 for common items and 400 for scaffolding,
        // while CONSERVATIVE and BALANCED share 300 and 600.
        int baseRate = level == OptimizationLevel.AGGRESSIVE ? 200 : 300;
        int scaffoldingRate = level == OptimizationLevel.AGGRESSIVE ? 400 : 600;

        String[] commonItems = {"cobblestone", "dirt", "sand", "gravel", "netherrack", "andesite",
                "diorite", "granite", "red_sand", "acacia_leaves", "birch_leaves", "dark_oak_leaves",
                "jungle_leaves", "mangrove_leaves", "oak_leaves", "spruce_leaves", "bamboo", "cactus",
                "kelp", "sugar_cane", "short_grass", "twisting_vines", "weeping_vines", "melon_slice", "pumpkin"};

        for (String item : commonItems) {
            rates.put(item, baseRate);
        }

        // Twenty-five common items plus scaffolding give 26 entries; the map is rebuilt on each
        // call and only read.
        rates.put("scaffolding", scaffoldingRate);
        return rates;
    }

    private void ensureDirectoriesExist() {
        // The mkdirs result is ignored; if creation fails here, createConfigBackup tries again for
        // its own subfolder.
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
    }

    /**
     * Candidates are tried in a fixed order, and the first one holding a known server file wins.
     * With the usual layout, the plugin data folder sits in plugins/, so its grandparent is the
     * root.
     */
    private File determineServerRoot() {
        // Try the standard plugins/ parent approach first
        File pluginsDir = plugin.getDataFolder().getParentFile();
        if (pluginsDir != null) {
            File standardRoot = pluginsDir.getParentFile();
            // Example: data folder /srv/mc/plugins/PerfoBooster gives pluginsDir /srv/mc/plugins
            // and standardRoot /srv/mc, accepted if /srv/mc holds bukkit.yml or a sibling.
            if (standardRoot != null && isValidServerRoot(standardRoot)) {
                return standardRoot;
            }
        }

        // Fallback: Use working directory if it's a valid server root
        File workingDir = new File(System.getProperty("user.dir"));
        // The working directory comes from the user.dir system property of the running JVM.
        if (isValidServerRoot(workingDir)) {
            return workingDir;
        }

        // Next: use the plugins directory itself
        if (pluginsDir != null && isValidServerRoot(pluginsDir)) {
            // Covers a layout where the data folder's parent itself holds the server files.
            return pluginsDir;
        }

        // Next: use working directory parent
        File workingParent = workingDir.getParentFile();
        if (workingParent != null && isValidServerRoot(workingParent)) {
            return workingParent;
        }

        // If all else fails, use working directory
        plugin.getServer().getConsoleSender().sendMessage(
                plugin.getPrefix().append(Component.text("Warning: Could not auto-detect server root, using working directory")
                        .color(TextColor.color(0xFFFF00))));
        // Returned even though it failed isValidServerRoot, so every optimizer may then report its
        // file as not found.
        return workingDir;
    }

    private boolean isValidServerRoot(File directory) {
        // Non-directories are rejected first, so the existence checks below only look inside real
        // folders.
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return false;
        }

        // Look for common Minecraft server files
        File bukkitYml = new File(directory, "bukkit.yml");
        File spigotYml = new File(directory, "spigot.yml");
        File paperGlobal = new File(directory, "config/paper-global.yml");
        File serverProperties = new File(directory, "server.properties");

        // One of the four files is enough; a folder with only server.properties is accepted even
        // though none of the optimized YAML files exist there.
        return bukkitYml.exists() || spigotYml.exists() || paperGlobal.exists() || serverProperties.exists();
    }

    private void validateConfigFiles() {
        // Only logs presence; a missing file here does not stop the run, since each optimizer
        // records its own skip.
        String[] configFiles = {"bukkit.yml", "spigot.yml", "config/paper-global.yml", "config/paper-world-defaults.yml"};

        plugin.getServer().getConsoleSender().sendMessage(
                plugin.getPrefix().append(Component.text("Checking configuration files in: " + serverRoot.getAbsolutePath())
                        .color(TextColor.color(0x00FFFF))));

        for (String configPath : configFiles) {
            File configFile = new File(serverRoot, configPath);
            if (configFile.exists()) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("✓ Found: " + configPath + " (" + configFile.getAbsolutePath() + ")")
                                .color(TextColor.color(0x00FF00))));
            } else {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("✗ Missing: " + configPath + " (" + configFile.getAbsolutePath() + ")")
                                .color(TextColor.color(0xFFFF00))));
                // Matches both paper paths, so a server without them gets this note twice.
                if (configPath.contains("paper-")) {
                    plugin.getServer().getConsoleSender().sendMessage(
                            plugin.getPrefix().append(Component.text("  Note: This server may not be running Paper/Folia")
                                    .color(TextColor.color(0x808080))));
                }
            }
        }
    }

    /**
     * Copies every present config into a new folder named by the current time in milliseconds;
     * absent files are simply not part of the backup.
     */
    private void createConfigBackup() throws IOException {
        // Two backups started in the same millisecond share a folder, and REPLACE_EXISTING lets
        // the second overwrite the first.
        String timestamp = String.valueOf(System.currentTimeMillis());
        File backupFolder = new File(backupDir, timestamp);
        // The return value is ignored; if the folder cannot be created, the first Files.copy
        // throws IOException, which makes applyOptimizations abort before editing anything.
        backupFolder.mkdirs();

        String[] configFiles = {"bukkit.yml", "spigot.yml", "config/paper-global.yml", "config/paper-world-defaults.yml"};

        for (String configPath : configFiles) {
            File serverFile = new File(serverRoot, configPath);
            File backupFile = new File(backupFolder, configPath);

            if (serverFile.exists()) {
                // Ensure backup subdirectory exists
                if (backupFile.getParentFile() != null && !backupFile.getParentFile().exists()) {
                    // Needed for the config/ paths, because Files.copy does not create missing
                    // parent directories.
                    backupFile.getParentFile().mkdirs();
                }
                Files.copy(serverFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Result class for optimization operations
     */
    public static class OptimizationResult {
        /**
         * One instance is filled by a single applyOptimizations task; the getters hand out the
         * live internal collections, not copies.
         */
        private final List<String> successful = new ArrayList<>();
        /**
         * Keyed by config name, so a second skip for the same file would replace the earlier
         * reason.
         */
        private final Map<String, String> skipped = new HashMap<>();
        private final List<String> errors = new ArrayList<>();
        private boolean backupCreated = false;

        public void addSuccess(String configName) {
            successful.add(configName);
        }

        public void addSkipped(String configName, String reason) {
            skipped.put(configName, reason);
        }

        /**
         * Errors are free-text messages, not keyed by file, unlike skipped.
         */
        public void addError(String error) {
            errors.add(error);
        }

        public void setBackupCreated(boolean backupCreated) {
            this.backupCreated = backupCreated;
        }

        public List<String> getSuccessful() { return successful; }
        public Map<String, String> getSkipped() { return skipped; }
        public List<String> getErrors() { return errors; }
        public boolean isBackupCreated() { return backupCreated; }
        /**
         * A run where every file was skipped as already optimized or not found reports false, as
         * does any run with at least one error.
         */
        public boolean isSuccessful() { return errors.isEmpty() && !successful.isEmpty(); }
    }

    /**
     * Optimization level enum
     */
    public enum OptimizationLevel {
        /**
         * Constants are listed from mildest to strongest; every getX(level) switch and the level
         * checks in the paper optimizers branch on these three names.
         */
        CONSERVATIVE,
        BALANCED,
        AGGRESSIVE
    }
}
