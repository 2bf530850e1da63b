/*
 * Checks the Modrinth version list of this project for a version newer than the running plugin,
 * and tells the console and admins about it. The constructor registers the join listener. When
 * enabled in config, it also runs one check with console output and schedules further checks on
 * the async scheduler. checkUpdate and forceUpdateCheck both fetch the list off the calling
 * thread, filter entries with shouldCheckVersion and isNewer, and store the first match in
 * latestVersion and downloadUrl. Those two fields are the state shared with the join alert,
 * displayUpdateInfo and the getters. Neither check clears them, so a version once found stays
 * reported for the life of this object.
 */
package me.bloodred.perfobooster.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateChecker implements Listener {
    private final PerfoBooster plugin;
    /**
     * Project slug placed in the Modrinth API path.
     */
    private final String MODRINTH_PROJECT_ID = "perfobooster";
    /**
     * Null until a check finds a newer version, and never set back to null after that.
     */
    private String latestVersion = null;
    private String downloadUrl = null;
    /**
     * Stays null when the checker was disabled at construction, which shutdown guards against.
     */
    private ScheduledTask updateTask;

    public UpdateChecker(PerfoBooster plugin) {
        this.plugin = plugin;
        // The listener is registered even when checks are disabled. onPlayerJoin then has nothing
        // to report, because latestVersion stays null unless forceUpdateCheck finds something.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        
        if (isUpdateCheckerEnabled()) {
            startPeriodicCheck();
            checkUpdate(true);
        }
    }

    private void startPeriodicCheck() {
        // The first run comes five minutes after start, then one every checkIntervalHours hours
        // (default 6). These runs pass false, so they log nothing to the console.
        int checkInterval = plugin.getConfig().getInt("updateChecker.checkIntervalHours", 6);
        updateTask = plugin.getServer().getAsyncScheduler().runAtFixedRate(
            plugin,
            task -> checkUpdate(false),
            TimeUnit.MINUTES.toMillis(5),
            TimeUnit.HOURS.toMillis(checkInterval),
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * The config flag is read on every call, so turning it off in config stops later scheduled
     * runs from fetching even though the task itself keeps running.
     */
    public void checkUpdate(boolean notifyConsole) {
        if (!isUpdateCheckerEnabled()) {
            return;
        }

        // The HTTP request runs on the async scheduler, so the caller returns at once and the
        // results reach the fields later.
        plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
            try {
                URL url = new URL("https://api.modrinth.com/v2/project/" + MODRINTH_PROJECT_ID + "/version");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "PerfoBooster/" + plugin.getDescription().getVersion());
                // Connecting may take up to 5 seconds and reading up to 10 before an exception
                // ends the check.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                JsonArray versions;
                // The connection is disconnected whether parsing succeeds or throws. A body that
                // is not a JSON array makes getAsJsonArray throw into the catch below.
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream())) {
                    versions = JsonParser.parseReader(reader).getAsJsonArray();
                } finally {
                    connection.disconnect();
                }
                
                // Take the first newer version that matches our criteria
                for (JsonElement element : versions) {
                    JsonObject version = element.getAsJsonObject();
                    String versionNumber = version.get("version_number").getAsString();
                    // Entries without version_type count as releases. The type is lowercased so
                    // the comparison in shouldCheckVersion ignores case.
                    String versionType = version.has("version_type") ? 
                        version.get("version_type").getAsString().toLowerCase() : "release";

                    if (!shouldCheckVersion(versionNumber, versionType)) {
                        continue; // Skip this version if it matches our ignore criteria
                    }

                    // Entries are taken in the order the API returns them, and the loop stops at
                    // the first acceptable newer one, which is not necessarily the highest.
                    if (isNewer(versionNumber, plugin.getDescription().getVersion())) {
                        latestVersion = versionNumber;
                        // Uses the url of the first file only. An entry with an empty files array
                        // throws, which ends the whole check in the catch.
                        downloadUrl = version.getAsJsonArray("files")
                            .get(0)
                            .getAsJsonObject()
                            .get("url")
                            .getAsString();
                        
                        if (notifyConsole) {
                            plugin.getLogger().info("New version available: " + latestVersion);
                            plugin.getLogger().info("Download: " + downloadUrl);
                        }

                        // Notify online admins if enabled
                        if (isAlertOnAdminJoinEnabled()) {
                            notifyOnlineAdmins();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Failures, including a version string that parseInt cannot read, are silent in
                // scheduled runs and logged only for the startup check.
                if (notifyConsole) {
                    plugin.getLogger().warning("Failed to check for updates: " + e.getMessage());
                }
            }
        });
    }

    /**
     * With the default config both flags are true. A name counts as alpha or beta if it contains
     * that word in any case or its type equals it, so "2.0-Beta1" typed as a release is still
     * skipped while betas are ignored.
     */
    private boolean shouldCheckVersion(String version, String versionType) {
        if (!isIgnoreAlpha() && !isIgnoreBeta()) {
            return true; // Check all versions if not ignoring any
        }

        boolean isAlpha = version.toLowerCase().contains("alpha") || versionType.equals("alpha");
        boolean isBeta = version.toLowerCase().contains("beta") || versionType.equals("beta");

        return !(isAlpha && isIgnoreAlpha()) && !(isBeta && isIgnoreBeta());
    }

    /**
     * Leading non-digits and everything from the first other character on are dropped, then parts
     * are compared numerically from the left. "v1.10" becomes "1.10", which beats "1.9", and
     * "1.2-beta2" becomes "1.2". If the common parts are equal, the longer version is newer:
     * "1.2.3" is newer than "1.2", but "1.2.0" is also newer than "1.2". An empty part after
     * stripping makes parseInt throw.
     */
    private boolean isNewer(String newVersion, String currentVersion) {
        String[] current = currentVersion.replaceAll("^\\D*|[^0-9.].*", "").split("\\.");
        String[] newer = newVersion.replaceAll("^\\D*|[^0-9.].*", "").split("\\.");
        
        // Example: for current "1.3.9" and new "1.4", the loop compares 1 with 1, then 4 with 3,
        // and returns true before the length check.
        for (int i = 0; i < Math.min(current.length, newer.length); i++) {
            int currentPart = Integer.parseInt(current[i]);
            int newerPart = Integer.parseInt(newer[i]);
            
            if (newerPart > currentPart) return true;
            if (newerPart < currentPart) return false;
        }
        
        return newer.length > current.length;
    }

    private void notifyOnlineAdmins() {
        String message = ChatColor.GOLD + "[PerfoBooster] " + ChatColor.YELLOW + "Update available! " +
            ChatColor.WHITE + "v" + latestVersion + ChatColor.GRAY + " (Current: v" + 
            plugin.getDescription().getVersion() + ")";
        
        // Recipients are players with perfobooster.admin or operator status. The message is built
        // once from the newly stored version.
        plugin.getServer().getOnlinePlayers().stream()
            .filter(player -> player.hasPermission("perfobooster.admin") || player.isOp())
            .forEach(player -> player.sendMessage(message));
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only ops or admins are alerted, and only once a version is known and join alerts are
        // enabled in config.
        if ((player.isOp() || player.hasPermission("perfobooster.admin")) && 
            latestVersion != null && isAlertOnAdminJoinEnabled()) {
            // The message goes out 40 ticks after the join and reads latestVersion when it runs,
            // so a check that finishes in between shows the newer value.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                String message = ChatColor.GOLD + "[PerfoBooster] " + ChatColor.YELLOW + "Update available! " +
                    ChatColor.WHITE + "v" + latestVersion + ChatColor.GRAY + " (Current: v" +
                    plugin.getDescription().getVersion() + ")" + ChatColor.AQUA + " Use /pb update for more info.";
                player.sendMessage(message);
            }, 40L);
        }
    }

    /**
     * Shows only the stored result and the current settings without contacting Modrinth. "Up to
     * date!" therefore also appears before any check has found a version, or after checks have
     * failed.
     */
    public void displayUpdateInfo(CommandSender sender) {
        if (!isUpdateCheckerEnabled()) {
            sender.sendMessage(ChatColor.RED + "Update checker is disabled.");
            return;
        }

        sender.sendMessage(ChatColor.GOLD + "=== PerfoBooster Update Information ===");
        sender.sendMessage(ChatColor.YELLOW + "Current Version: " + ChatColor.WHITE + "v" + plugin.getDescription().getVersion());
        
        if (latestVersion != null) {
            sender.sendMessage(ChatColor.YELLOW + "Latest Version: " + ChatColor.GREEN + "v" + latestVersion);
            sender.sendMessage(ChatColor.YELLOW + "Status: " + ChatColor.RED + "Update Available!");
            if (downloadUrl != null) {
                sender.sendMessage(ChatColor.YELLOW + "Download: " + ChatColor.AQUA + downloadUrl);
            }
            sender.sendMessage(ChatColor.GRAY + "Note: Please backup your server before updating.");
        } else {
            sender.sendMessage(ChatColor.YELLOW + "Status: " + ChatColor.GREEN + "Up to date!");
        }
        
        sender.sendMessage(ChatColor.YELLOW + "Settings:");
        sender.sendMessage(ChatColor.WHITE + "  Ignore Alpha: " + (isIgnoreAlpha() ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
        sender.sendMessage(ChatColor.WHITE + "  Ignore Beta: " + (isIgnoreBeta() ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
        sender.sendMessage(ChatColor.WHITE + "  Admin Alerts: " + (isAlertOnAdminJoinEnabled() ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        sender.sendMessage(ChatColor.WHITE + "  Check Interval: " + ChatColor.AQUA + plugin.getConfig().getInt("updateChecker.checkIntervalHours", 6) + " hours");
    }

    /**
     * Unlike checkUpdate, this runs even when the checker is disabled, and it never logs to the
     * console or alerts other admins. Only the sender hears the result or the error.
     */
    public void forceUpdateCheck(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "Checking for updates...");
        
        plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
            try {
                URL url = new URL("https://api.modrinth.com/v2/project/" + MODRINTH_PROJECT_ID + "/version");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "PerfoBooster/" + plugin.getDescription().getVersion());
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                JsonArray versions;
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream())) {
                    versions = JsonParser.parseReader(reader).getAsJsonArray();
                } finally {
                    connection.disconnect();
                }
                // Results are collected in locals first, so the shared fields change only when a
                // newer version is found.
                String foundVersion = null;
                String foundDownloadUrl = null;

                // Take the first newer version that matches our criteria
                for (JsonElement element : versions) {
                    JsonObject version = element.getAsJsonObject();
                    String versionNumber = version.get("version_number").getAsString();
                    String versionType = version.has("version_type") ? 
                        version.get("version_type").getAsString().toLowerCase() : "release";

                    if (!shouldCheckVersion(versionNumber, versionType)) {
                        continue; // Skip this version if it matches our ignore criteria
                    }

                    if (isNewer(versionNumber, plugin.getDescription().getVersion())) {
                        foundVersion = versionNumber;
                        foundDownloadUrl = version.getAsJsonArray("files")
                            .get(0)
                            .getAsJsonObject()
                            .get("url")
                            .getAsString();
                        break;
                    }
                }

                // A search that finds nothing leaves any earlier result in place.
                if (foundVersion != null) {
                    latestVersion = foundVersion;
                    downloadUrl = foundDownloadUrl;
                }

                // Effectively final copies are needed so the lambda below can capture these
                // values.
                String finalFoundVersion = foundVersion;
                String finalFoundDownloadUrl = foundDownloadUrl;
                // Replies go through the main scheduler, so the sender gets them on a later tick.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (finalFoundVersion != null) {
                        sender.sendMessage(ChatColor.GREEN + "Update found! v" + finalFoundVersion + " is available.");
                        if (finalFoundDownloadUrl != null) {
                            sender.sendMessage(ChatColor.YELLOW + "Download: " + ChatColor.AQUA + finalFoundDownloadUrl);
                        }
                    } else {
                        sender.sendMessage(ChatColor.GREEN + "No updates available. You're running the latest version!");
                    }
                });
            } catch (Exception e) {
                // Any failure, including network errors and unexpected JSON, is reported to the
                // sender with the exception message.
                plugin.getServer().getScheduler().runTask(plugin, () -> 
                    sender.sendMessage(ChatColor.RED + "Failed to check for updates: " + e.getMessage())
                );
            }
        });
    }

    // Configuration helper methods
    private boolean isUpdateCheckerEnabled() {
        // Each setting is read from the live config on every call and defaults to true when its
        // key is absent.
        return plugin.getConfig().getBoolean("updateChecker.enabled", true);
    }

    private boolean isIgnoreAlpha() {
        return plugin.getConfig().getBoolean("updateChecker.ignoreAlpha", true);
    }

    private boolean isIgnoreBeta() {
        return plugin.getConfig().getBoolean("updateChecker.ignoreBeta", true);
    }

    private boolean isAlertOnAdminJoinEnabled() {
        return plugin.getConfig().getBoolean("updateChecker.alert.onAdminJoin", true);
    }

    // Getters
    public String getLatestVersion() {
        return latestVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isUpdateAvailable() {
        // True once any check has found a newer version, and it does not turn false again.
        return latestVersion != null;
    }

    public void shutdown() {
        // The null check covers a checker built while disabled. Clearing the field makes a second
        // call do nothing.
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
    }
}
