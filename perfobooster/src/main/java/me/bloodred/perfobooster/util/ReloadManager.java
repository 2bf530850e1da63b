package me.bloodred.perfobooster.util;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages safe and atomic reloading of the PerfoBooster plugin
 * 
 * <p>This class ensures that plugin reloads are performed safely, with proper
 * validation and error handling during reload operations.
 * 
 * <p><strong>Safety Features:</strong></p>
 * <ul>
 *   <li>Configuration file validation before reload</li>
 *   <li>Configuration file backup</li>
 *   <li>Reload timeout protection</li>
 *   <li>Detailed error reporting</li>
 *   <li>Concurrent reload prevention</li>
 * </ul>
 */
public class ReloadManager {
    
    private final PerfoBooster plugin;
    /**
     * Set by compareAndSet on entry and cleared in the async finally block, in exceptionally, or
     * on the cooldown rejection, so at most one reload runs at a time.
     */
    private final AtomicBoolean isReloading = new AtomicBoolean(false);
    /**
     * True only while the superclass reloadConfig runs, so the plugin can see through
     * shouldSkipComponentInit that component setup must wait.
     */
    private final AtomicBoolean skipComponentInit = new AtomicBoolean(false);
    /**
     * Counts every accepted call, successful or not; once past MAX_RELOAD_ATTEMPTS a one-minute
     * cooldown measured from lastReloadTime applies.
     */
    private final AtomicInteger reloadAttempts = new AtomicInteger(0);
    /**
     * Volatile because it is written on the calling thread and read by later callers on other
     * threads.
     */
    private volatile long lastReloadTime = 0L;
    
    // Configuration
    private static final int MAX_RELOAD_ATTEMPTS = 3;
    /**
     * Bounds the whole async reload; the inner 15 second wait for initialization and the 1 second
     * shutdown sleep both fit inside it.
     */
    private static final long RELOAD_TIMEOUT_MS = 30000; // 30 seconds
    
    /**
     * Creates a new ReloadManager instance
     * 
     * @param plugin the PerfoBooster plugin instance
     */
    public ReloadManager(PerfoBooster plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Performs a safe and atomic plugin reload
     * 
     * <p>This method ensures that the reload process is safe and atomic, with
     * comprehensive validation and error handling.
     * 
     * @param sender the command sender requesting the reload
     * @return a CompletableFuture that completes when reload is finished
     */
    public CompletableFuture<ReloadResult> performReload(CommandSender sender) {
        // Check if reload is already in progress
        if (!isReloading.compareAndSet(false, true)) {
            // The flag is not touched here, because another reload owns it and will clear it.
            return CompletableFuture.completedFuture(
                new ReloadResult(false, "Reload already in progress! Please wait...", null)
            );
        }
        
        // Check reload attempt limits
        int attemptNumber = reloadAttempts.incrementAndGet();
        // With the limit of 3, the fourth call within a minute of the previous one is refused, and
        // the counter keeps rising with each refused call.
        if (attemptNumber > MAX_RELOAD_ATTEMPTS) {
            // lastReloadTime is read before it is updated below, so this is the gap since the
            // previous accepted reload.
            long timeSinceLastAttempt = System.currentTimeMillis() - getLastReloadTime();
            if (timeSinceLastAttempt < 60000) { // 1 minute cooldown
                // The flag must be released here because no async task was started that would
                // clear it.
                isReloading.set(false);
                return CompletableFuture.completedFuture(
                    new ReloadResult(false, "Too many reload attempts! Please wait 1 minute before trying again.", null)
                );
            } else {
                // Reset counter after cooldown period
                reloadAttempts.set(1);
            }
        }
        // Refused calls return before this line, so they do not extend the cooldown window.
        lastReloadTime = System.currentTimeMillis();
        
        // Runs on the common ForkJoin pool, not a server thread, which is why initialization is
        // handed back to the global region scheduler in executeReload.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // attemptNumber is the value from incrementAndGet, so after a cooldown reset it
                // can exceed MAX_RELOAD_ATTEMPTS while the stored counter is 1.
                return executeReload(sender, attemptNumber);
            } catch (Exception e) {
                plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                        Component.text("Critical error during reload: " + e.getMessage())
                            .color(TextColor.color(0xFF0000))
                    )
                );
                return new ReloadResult(false, "Critical error during reload: " + e.getMessage(), e);
            } finally {
                // Cleared even on failure so a broken reload does not block all later reloads.
                isReloading.set(false);
            }
        }).orTimeout(RELOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
          .exceptionally(throwable -> {
              // orTimeout completes the future but does not stop the running task, so the flag is
              // cleared here while executeReload may still be running.
              isReloading.set(false);
              if (throwable instanceof TimeoutException) {
                  // With a 30000 ms limit the message says 30 seconds.
                  return new ReloadResult(false, "Reload timed out after " + (RELOAD_TIMEOUT_MS/1000) + " seconds!", 
                                        throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
              }
              return new ReloadResult(false, "Reload failed: " + throwable.getMessage(), 
                                    throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
          });
    }
    
    /**
     * Executes the actual reload process with comprehensive safety measures
     * 
     * @param sender the command sender
     * @param attemptNumber the current attempt number
     * @return the reload result
     */
    private ReloadResult executeReload(CommandSender sender, int attemptNumber) {
        // These lists are passed into ReloadResult as they are, so steps recorded before a failure
        // are still reported.
        List<String> steps = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        
        try {
            // Step 1: Validate configuration before reload
            steps.add("Validating configuration file...");
            
            // Check if debug mode is enabled
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                        Component.text("ReloadManager: Starting reload attempt #" + attemptNumber)
                            .color(TextColor.color(0x00FFFF))
                    )
                );
            }
            
            // Validation reads the file on disk, not the in-memory config, so edits that have not
            // yet been loaded are checked.
            File configFile = new File(plugin.getDataFolder(), "config.yml");
            if (!configFile.exists()) {
                errors.add("Config file does not exist!");
                return new ReloadResult(false, "Config file validation failed", null, steps, warnings, errors);
            }
            
            // Try to load config first to check for YAML errors
            try {
                YamlConfiguration testConfig = YamlConfiguration.loadConfiguration(configFile);
                // An empty top-level key set is treated as a failed load, and the reload stops
                // before anything is shut down.
                if (testConfig.getKeys(false).isEmpty()) {
                    errors.add("Config file appears to be empty or corrupted!");
                    return new ReloadResult(false, "Config file validation failed", null, steps, warnings, errors);
                }
            } catch (Exception e) {
                errors.add("Config file contains invalid YAML: " + e.getMessage());
                return new ReloadResult(false, "Config file validation failed", e, steps, warnings, errors);
            }
            
            steps.add("✓ Configuration file validated");
            
            // Step 2: Create backup of current configuration
            steps.add("Creating backup of current configuration...");
            try {
                // A failed backup only adds a warning, and the reload goes on without one.
                createConfigBackup();
                steps.add("✓ Configuration backup created");
            } catch (Exception e) {
                warnings.add("Failed to create config backup: " + e.getMessage());
            }
            
            // Step 3: Gracefully shutdown components
            steps.add("Shutting down components...");
            // Shutdown comes before reloadConfig, so a failed config reload below starts the
            // components again from the settings still loaded.
            int shutdownErrors = shutdownComponentsSafely();
            if (shutdownErrors > 0) {
                warnings.add(shutdownErrors + " components had shutdown errors");
            }
            steps.add("✓ Components shutdown (" + shutdownErrors + " errors)");
            
            // Step 4: Reload configuration
            steps.add("Reloading configuration...");
            try {
                // Set flag to prevent PerfoBooster from initializing components yet
                setReloadInProgress(true);
                // The reloadConfig declared on the direct superclass is called through reflection,
                // which skips any override on the plugin class itself.
                plugin.getClass().getSuperclass().getDeclaredMethod("reloadConfig").invoke(plugin);
                setReloadInProgress(false);
                steps.add("✓ Configuration reloaded");
            } catch (Exception e) {
                // Cleared on failure too, otherwise component initialization would stay blocked.
                setReloadInProgress(false);
                plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, task -> initializeComponentsSafely(), 10L);
                errors.add("Failed to reload config: " + e.getMessage());
                return new ReloadResult(false, "Configuration reload failed", e, steps, warnings, errors);
            }
            
            // Step 5: Validate new configuration
            steps.add("Validating new configuration...");
            // These checks only add warnings and never stop the reload.
            List<String> configWarnings = validateConfiguration();
            warnings.addAll(configWarnings);
            steps.add("✓ Configuration validated (" + configWarnings.size() + " warnings)");
            
            // Step 6: Initialize components with new configuration (after config reload is complete)
            steps.add("Initializing components...");
            // Completed by the scheduled task with the number of initialization errors
            var initFuture = new CompletableFuture<Integer>();
            // Initialization runs on the global region scheduler after 10 ticks, about 0.5 s at 20
            // TPS, so it happens on a server thread after the config has been reloaded.
            plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, task -> {
                try {
                    int initErrors = initializeComponentsSafely();
                    initFuture.complete(initErrors);
                } catch (Exception e) {
                    initFuture.completeExceptionally(e);
                }
            }, 10L); // Wait 10 ticks before initializing
            
            // Blocks this async thread for up to 15 s; a TimeoutException here is caught by the
            // outer catch and reported as an unexpected error.
            int initErrors = initFuture.get(15, TimeUnit.SECONDS);
            if (initErrors > 0) {
                warnings.add(initErrors + " components had initialization errors");
            }
            steps.add("✓ Components initialized (" + initErrors + " errors)");
            
            // Step 7: Update message manager
            steps.add("Updating message manager...");
            try {
                if (plugin.getMessageManager() != null) {
                    plugin.getMessageManager().reloadMessages();
                }
                steps.add("✓ Message manager updated");
            } catch (Exception e) {
                warnings.add("Failed to update message manager: " + e.getMessage());
            }
            
            // Step 8: Final validation
            steps.add("Performing final validation...");
            // A failed final check is only a warning, so the result can still report success.
            boolean finalValidation = performFinalValidation();
            if (!finalValidation) {
                warnings.add("Some components may not be functioning correctly");
            }
            steps.add("✓ Final validation completed");
            
            long duration = System.currentTimeMillis() - startTime;
            // errors is always empty at this point, because every path that adds an error returns
            // early.
            String successMessage = String.format("Reload completed successfully in %dms (%d steps, %d warnings, %d errors)", 
                duration, steps.size(), warnings.size(), errors.size());
            
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(
                        Component.text("ReloadManager: " + successMessage)
                            .color(TextColor.color(0x00FFFF))
                    )
                );
            }
            
            return new ReloadResult(true, successMessage, null, steps, warnings, errors);
            
        } catch (Exception e) {
            errors.add("Unexpected error: " + e.getMessage());
            return new ReloadResult(false, "Reload failed with unexpected error", e, steps, warnings, errors);
        }
    }
    
    /**
     * Creates a backup of the current configuration file
     */
    private void createConfigBackup() throws Exception {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        File backupDir = new File(plugin.getDataFolder(), "backups");
        
        if (!backupDir.exists() && !backupDir.mkdirs()) {
            throw new Exception("Could not create backup directory");
        }
        
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The millisecond timestamp keeps names distinct; Files.copy without options throws if two
        // reloads in the same millisecond hit an existing file.
        File backupFile = new File(backupDir, "config-reload-" + timestamp + ".yml");
        
        Files.copy(configFile.toPath(), backupFile.toPath());
        
    }
    
    /**
     * Safely shuts down all components and returns the number of errors
     */
    private int shutdownComponentsSafely() {
        int errors = 0;
        
        try {
            // Use reflection to call the private method
            Method shutdownMethod = plugin.getClass().getDeclaredMethod("shutdownComponents");
            shutdownMethod.setAccessible(true);
            shutdownMethod.invoke(plugin);
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                plugin.getPrefix().append(
                    Component.text("Error during component shutdown: " + e.getMessage())
                        .color(TextColor.color(0xFF0000))
                )
            );
            // Only the single reflective call is counted, so this value is at most 1.
            errors++;
        }
        
        // Give components time to shutdown cleanly
        try {
            // Blocks the async reload thread for a fixed second, not the server thread.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so later blocking calls, such as the initialization
            // wait, can see it.
            Thread.currentThread().interrupt();
        }
        
        return errors;
    }
    
    /**
     * Safely initializes all components and returns the number of errors
     */
    private int initializeComponentsSafely() {
        int errors = 0;
        
        try {
            // Use reflection to call the private method
            Method initMethod = plugin.getClass().getDeclaredMethod("initializeComponents");
            initMethod.setAccessible(true);
            initMethod.invoke(plugin);
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                plugin.getPrefix().append(
                    Component.text("Error during component initialization: " + e.getMessage())
                        .color(TextColor.color(0xFF0000))
                )
            );
            errors++;
        }
        
        return errors;
    }
    
    /**
     * Validates the new configuration for potential issues
     */
    private List<String> validateConfiguration() {
        List<String> warnings = new ArrayList<>();
        
        try {
            // Check for common misconfigurations
            double deactivationTps = plugin.getConfig().getDouble("redstoneOptimization.deactivateRedstone.deactivationTpsThreshold", 15.0);
            double activationTps = plugin.getConfig().getDouble("redstoneOptimization.deactivateRedstone.activationTpsThreshold", 18.0);
            
            if (deactivationTps >= activationTps) {
                warnings.add("Redstone deactivation TPS threshold should be lower than activation threshold");
            }
            
            // Check view distance settings
            int defaultViewDistance = plugin.getConfig().getInt("playerNetworkOptimization.viewDistanceScaling.defaultViewDistance", 10);
            // Limits are inclusive: 2 and 32 pass, 1 and 33 warn.
            if (defaultViewDistance < 2 || defaultViewDistance > 32) {
                warnings.add("Default view distance should be between 2 and 32");
            }
            
            // Check memory thresholds
            double memoryThreshold = plugin.getConfig().getDouble("memoryPerformanceTweaks.garbageCollection.thresholdPercentage", 82.5);
            // Inclusive on both ends, so 50.0 and 95.0 pass.
            if (memoryThreshold < 50.0 || memoryThreshold > 95.0) {
                warnings.add("Memory threshold should be between 50% and 95%");
            }
            
            // Check for conflicting settings
            boolean deactivateRedstone = plugin.getConfig().getBoolean("redstoneOptimization.deactivateRedstone.enabled", false);
            // This defaults to true, so turning on deactivation alone is enough to raise the
            // conflict warning.
            boolean redstoneLimiter = plugin.getConfig().getBoolean("redstoneOptimization.redstoneLimiter.enabled", true);
            
            if (deactivateRedstone && redstoneLimiter) {
                warnings.add("Both redstone deactivation and limiter are enabled - this may cause conflicts");
            }
            
        } catch (Exception e) {
            warnings.add("Error validating configuration: " + e.getMessage());
        }
        
        return warnings;
    }
    
    /**
     * Performs final validation to ensure the plugin is functioning properly
     */
    private boolean performFinalValidation() {
        try {
            // Check if all critical components are initialized
            if (plugin.getTpsMonitor() == null) {
                return false;
            }
            
            // Test basic TPS monitoring
            double tps = plugin.getTpsMonitor().getGlobalTps();
            // getGlobalTps rounds to one decimal, so 20.1 lets a rounded value slightly above 20
            // pass.
            if (tps < 0.0 || tps > 20.1) { // Allow small margin for reporting errors
                return false;
            }
            
            // Test message manager
            if (plugin.getMessageManager() == null) {
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Gets the timestamp of the last reload attempt
     */
    private long getLastReloadTime() {
        return lastReloadTime;
    }
    
    /**
     * Checks if a reload is currently in progress
     */
    public boolean isReloading() {
        return isReloading.get();
    }
    
    /**
     * Sets the reload in progress flag to prevent component initialization
     */
    private void setReloadInProgress(boolean inProgress) {
        skipComponentInit.set(inProgress);
    }
    
    /**
     * Checks if component initialization should be skipped (during reload)
     */
    public boolean shouldSkipComponentInit() {
        return skipComponentInit.get();
    }
    
    /**
     * Result class for reload operations
     */
    public static class ReloadResult {
        private final boolean success;
        private final String message;
        private final Exception exception;
        private final List<String> steps;
        private final List<String> warnings;
        private final List<String> errors;
        
        public ReloadResult(boolean success, String message, Exception exception) {
            this(success, message, exception, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }
        
        public ReloadResult(boolean success, String message, Exception exception, 
                          List<String> steps, List<String> warnings, List<String> errors) {
            this.success = success;
            this.message = message;
            this.exception = exception;
            // Null lists are replaced with empty ones so that toString and callers can iterate
            // without a null check.
            this.steps = steps != null ? steps : new ArrayList<>();
            this.warnings = warnings != null ? warnings : new ArrayList<>();
            this.errors = errors != null ? errors : new ArrayList<>();
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public Exception getException() { return exception; }
        public List<String> getSteps() { return steps; }
        public List<String> getWarnings() { return warnings; }
        public List<String> getErrors() { return errors; }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(message);
            
            if (!warnings.isEmpty()) {
                sb.append("\nWarnings (").append(warnings.size()).append("):");
                for (String warning : warnings) {
                    sb.append("\n  ⚠ ").append(warning);
                }
            }
            
            if (!errors.isEmpty()) {
                sb.append("\nErrors (").append(errors.size()).append("):");
                for (String error : errors) {
                    sb.append("\n  ✗ ").append(error);
                }
            }
            
            return sb.toString();
        }
    }
}
