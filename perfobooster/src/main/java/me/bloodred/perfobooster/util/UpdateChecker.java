/*
 * Looks up the plugin's published versions on Modrinth, finds the first listed version that passes
 * the alpha/beta filter and is newer than the running one, and reports it to the console, to
 * admins and to command senders. It can also download that version's jar into the plugins folder.
 * The constructor registers the join listener and starts an immediate check and a repeating check,
 * plus a separate auto-update task when that is enabled. The check tasks write latestVersion and
 * downloadUrl, and the join handler, the info command and the manual download read them. A
 * volatile flag keeps two downloads from running at once, and shutdown cancels the two repeating
 * tasks.
 */
package me.bloodred.perfobooster.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Listens for player joins so it can remind operators and admin-permission holders about a cached
 * update. It also exposes command entry points (downloadUpdate, displayUpdateInfo,
 * forceUpdateCheck), which the rest of the plugin is expected to call.
 */
public class UpdateChecker implements Listener {

    /**
     * Source of the config, the server, the async scheduler and the running version string
     * (plugin.getDescription().getVersion()) used in every comparison.
     */
    private final PerfoBooster plugin;
    /**
     * Stays null until checkUpdate or forceUpdateCheck finds a newer version. Those paths only
     * ever assign a found version, so once set it keeps that value even if a later check finds
     * nothing or fails.
     */
    private String latestVersion = null;
    /**
     * URL of the first file attached to latestVersion. It is assigned in the same branch as
     * latestVersion, so the pair always describes one version.
     */
    private String downloadUrl = null;
    /**
     * Handle for the repeating general check, kept so shutdown can cancel it.
     */
    private ScheduledTask updateTask;
    /**
     * Handle for the repeating auto-update check. It stays null when auto-update was disabled at
     * construction.
     */
    private ScheduledTask autoUpdateTask;
    /**
     * Set to true inside the synchronized downloadAndInstallUpdate and cleared in the async task's
     * finally block. It is volatile so that the command thread and the scheduler threads see the
     * write without taking the lock.
     */
    private volatile boolean isDownloading = false;

    // Message components
    private static final Component PLUGIN_PREFIX = Component.text("[")
            .color(TextColor.color(0x252525))
            .append(Component.text("PerfoBooster")
                    .color(TextColor.color(0x00F1FF))
                    .decorate(TextDecoration.BOLD))
            .append(Component.text("] ").color(TextColor.color(0x252525)));

    private static final Component SEPARATOR = Component.text("---------------------------------")
            .color(TextColor.color(0x252525));

    /**
     * Registers the join listener even when the checker is disabled; onPlayerJoin re-reads the
     * enabled flag itself.
     */
    public UpdateChecker(PerfoBooster plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // The enabled flag is read only once here to decide whether tasks are scheduled. Turning
        // it on later starts nothing, while the tasks already running re-check the flag on each
        // run.
        if (isUpdateCheckerEnabled()) {
            startPeriodicCheck();
            // Only this first check and the repeating one use checkUpdate; this one passes true so
            // its findings and failures go to the console.
            checkUpdate(true);

            // Check if auto-update is enabled
            if (isAutoUpdateEnabled()) {
                // Auto-update is scheduled only when the general checker is also enabled, because
                // this call sits inside that branch.
                startAutoUpdateCheck();
            }
        }
    }

    /**
     * The first run is 5 minutes after startup, which leaves room for the immediate check in the
     * constructor. After that it repeats every checkIntervalHours hours, for example the default 6
     * gives 6 * 3,600,000 = 21,600,000 ms. These runs pass false, so they stay silent on the
     * console unless admin alerts fire.
     */
    private void startPeriodicCheck() {
        int checkInterval = plugin.getConfig().getInt("updateChecker.checkIntervalHours", 6);
        updateTask = plugin.getServer()
                .getAsyncScheduler()
                .runAtFixedRate(
                        plugin,
                        task -> checkUpdate(false),
                        TimeUnit.MINUTES.toMillis(5),
                        TimeUnit.HOURS.toMillis(checkInterval),
                        TimeUnit.MILLISECONDS
                );
    }

    /**
     * The first run is one hour after startup, then it repeats every updateCheckInterval hours;
     * the default 24 gives 86,400,000 ms.
     */
    private void startAutoUpdateCheck() {
        int autoUpdateInterval = plugin.getConfig().getInt("updateChecker.autoUpdate.updateCheckInterval", 24);
        autoUpdateTask = plugin.getServer()
                .getAsyncScheduler()
                .runAtFixedRate(
                        plugin,
                        task -> checkUpdateForAutoUpdate(),
                        TimeUnit.HOURS.toMillis(1),  // First check after 1 hour
                        TimeUnit.HOURS.toMillis(autoUpdateInterval),
                        TimeUnit.MILLISECONDS
                );
    }

    /**
     * Runs on each auto-update tick. It re-reads the auto-update setting, so disabling it in the
     * config stops downloads even though the task keeps firing. It returns early while a download
     * is in progress. Unlike checkUpdate it does not touch latestVersion or downloadUrl; it passes
     * its find straight to the downloader.
     */
    private void checkUpdateForAutoUpdate() {
        if (!isAutoUpdateEnabled() || isDownloading) return;

        plugin.getServer()
                .getAsyncScheduler()
                .runNow(plugin, task -> {
                    try {
                        // Queries the project's version list with a 5 s connect timeout and a 10 s
                        // read timeout. The response is expected to be a JSON array of version
                        // objects.
                        URL url = new URL("https://api.modrinth.com/v2/project/perfobooster/version");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("User-Agent", "PerfoBooster/" + plugin.getDescription().getVersion());
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(10000);

                        JsonArray versions;
                        // The reader is closed by try-with-resources and the connection is
                        // disconnected in finally, even when parsing throws.
                        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream())) {
                            versions = JsonParser.parseReader(reader).getAsJsonArray();
                        } finally {
                            connection.disconnect();
                        }

                        // Walks the versions in the order the API returns them and acts on the
                        // first one that passes both the type filter and isNewerByDate, so the
                        // result depends on that order.
                        for (JsonElement element : versions) {
                            JsonObject version = element.getAsJsonObject();
                            String versionNumber = version.get("version_number").getAsString();
                            // A version without a version_type field is treated as a release,
                            // which shouldCheckVersionType always lets through.
                            String versionType = version.has("version_type") ?
                                    version.get("version_type").getAsString() : "release";

                            // Filter based on config settings
                            if (!shouldCheckVersionType(versionType)) continue;

                            // Check if this version is newer than current
                            if (isNewerByDate(version, plugin.getDescription().getVersion(), versions)) {
                                // Takes the first entry of the version's files array. If the array
                                // is empty or the field is missing, the Gson call throws and the
                                // outer catch reports the failure.
                                String newDownloadUrl = version.getAsJsonArray("files")
                                        .get(0).getAsJsonObject()
                                        .get("url").getAsString();

                                // Notify console about automatic download
                                plugin.getServer().getConsoleSender().sendMessage(
                                        PLUGIN_PREFIX.append(Component.text("Auto-update: New version " + versionNumber + " found! Starting download...")
                                                .color(TextColor.color(0x00FF00))));

                                // Notify admins
                                Component autoUpdateMessage = PLUGIN_PREFIX
                                        .append(Component.text("Auto-update: Downloading version " + versionNumber + "...")
                                                .color(TextColor.color(0xFFFF00)));

                                // Admin means holding perfobooster.admin or being an operator;
                                // this same test is used for every admin-only message in the
                                // class.
                                plugin.getServer().getOnlinePlayers().stream()
                                        .filter(player -> player.hasPermission("perfobooster.admin") || player.isOp())
                                        .forEach(player -> player.sendMessage(autoUpdateMessage));

                                // Start download
                                downloadAndInstallUpdate(newDownloadUrl, versionNumber, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, whether network, JSON shape or a missing field, is logged
                        // to the console only; players are not told.
                        plugin.getServer().getConsoleSender().sendMessage(
                                PLUGIN_PREFIX.append(Component.text("Auto-update check failed: " + e.getMessage())
                                        .color(TextColor.color(0xFF0000))));
                    }
                });
    }

    /**
     * Manual download path for a command sender. It uses the cached result of the last successful
     * check rather than querying again.
     */
    public void downloadUpdate(CommandSender sender) {
        // Gives the sender immediate feedback. The synchronized method below repeats this test,
        // because another download could start between the two checks.
        if (isDownloading) {
            sender.sendMessage(PLUGIN_PREFIX
                    .append(Component.text("A download is already in progress!")
                            .color(TextColor.color(0xFF0000))));
            return;
        }

        // Both fields are null until some check has found a newer version, so this command cannot
        // work before that.
        if (latestVersion == null || downloadUrl == null) {
            sender.sendMessage(PLUGIN_PREFIX
                    .append(Component.text("No update available to download!")
                            .color(TextColor.color(0xFF0000))));
            return;
        }

        sender.sendMessage(PLUGIN_PREFIX
                .append(Component.text("Starting download of version " + latestVersion + "...")
                        .color(TextColor.color(0xFFFF00))));

        // false means no restart broadcast; only the console and admin success messages are sent.
        downloadAndInstallUpdate(downloadUrl, latestVersion, false);
    }

    /**
     * The synchronized test-and-set makes sure only one caller can flip isDownloading from false
     * to true. The flag then stays true until the async task finishes, so a second call in the
     * meantime returns silently. The parameter downloadUrl shadows the field of the same name.
     */
    private synchronized void downloadAndInstallUpdate(String downloadUrl, String version, boolean isAutoUpdate) {
        if (isDownloading) return;
        isDownloading = true;

        plugin.getServer()
                .getAsyncScheduler()
                .runNow(plugin, task -> {
                    try {
                        // Get the current plugin JAR file
                        String jarName = plugin.getConfig().getString("updateChecker.autoUpdate.jarName", "");
                        if (jarName.isEmpty()) {
                            // Turns the code-source location URI into a File and keeps only its
                            // file name; the folder comes from the data folder below.
                            File currentJar = new File(plugin.getClass().getProtectionDomain()
                                    .getCodeSource().getLocation().toURI());
                            jarName = currentJar.getName();
                        }

                        // Appends the extension when the configured name lacks it, for example
                        // PerfoBooster becomes PerfoBooster.jar.
                        if (!jarName.endsWith(".jar")) {
                            jarName += ".jar";
                        }

                        // The plugins folder is taken to be the parent of this plugin's data
                        // folder.
                        File pluginsFolder = plugin.getDataFolder().getParentFile();
                        // The download goes to jarName.tmp first, so the existing jar is left
                        // untouched until the move that follows the completed copy.
                        File tempFile = new File(pluginsFolder, jarName + ".tmp");
                        File finalFile = new File(pluginsFolder, jarName);

                        // Download the file
                        URL url = new URL(downloadUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("User-Agent", "PerfoBooster/" + plugin.getDescription().getVersion());
                        // These timeouts are longer than the API query's (10 s connect, 30 s read)
                        // because a whole jar is transferred.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(30000);

                        // Both streams are closed at the end of this block, before the move, so
                        // the temp file is fully written and released when it is renamed.
                        try (InputStream inputStream = connection.getInputStream();
                             FileOutputStream outputStream = new FileOutputStream(tempFile)) {

                            // Copies in 8 KB chunks until read returns -1, keeping a running byte
                            // count that is used only for the log line.
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            long totalBytes = 0;

                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                                totalBytes += bytesRead;
                            }

                            // The size uses integer division, so 1,500,000 bytes is reported as
                            // 1464 KB.
                            plugin.getServer().getConsoleSender().sendMessage(
                                    PLUGIN_PREFIX.append(Component.text("Downloaded " + (totalBytes / 1024) + " KB successfully!")
                                            .color(TextColor.color(0x00FF00))));
                        }

                        // Move temp file to final location
                        Files.move(tempFile.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                        // Reached only after Files.move has replaced any existing jar of the same
                        // name (REPLACE_EXISTING). The running plugin keeps its loaded code until
                        // the server restarts.
                        plugin.getServer().getConsoleSender().sendMessage(
                                PLUGIN_PREFIX.append(Component.text("Update " + version + " installed successfully!")
                                        .color(TextColor.color(0x00FF00))));

                        // Notify admins
                        Component successMessage = PLUGIN_PREFIX
                                .append(Component.text("Update " + version + " downloaded and installed!")
                                        .color(TextColor.color(0x00FF00)));

                        // Admins get the success notice for both manual and automatic downloads.
                        plugin.getServer().getOnlinePlayers().stream()
                                .filter(player -> player.hasPermission("perfobooster.admin") || player.isOp())
                                .forEach(player -> player.sendMessage(successMessage));

                        // Only automatic downloads announce the need for a restart, because no
                        // command sender was there to be told directly.
                        if (isAutoUpdate) {
                            plugin.getServer().getConsoleSender().sendMessage(
                                    PLUGIN_PREFIX.append(Component.text("Auto-update: Update downloaded successfully! Please restart the server to apply the changes.")
                                            .color(TextColor.color(0xFFFF00))));

                            // Notify all online players
                            Component restartMessage = PLUGIN_PREFIX
                                    .append(Component.text("Update downloaded! Server restart required to apply changes.")
                                            .color(TextColor.color(0xFFFF00))
                                            .decorate(TextDecoration.BOLD));

                            // This notice goes to every online player, not just admins.
                            plugin.getServer().getOnlinePlayers().forEach(player -> player.sendMessage(restartMessage));

                            // Notify admins
                            Component adminMessage = PLUGIN_PREFIX
                                    .append(Component.text("Please restart the server when convenient to apply the update.")
                                            .color(TextColor.color(0x00FFFF)));

                            plugin.getServer().getOnlinePlayers().stream()
                                    .filter(player -> player.hasPermission("perfobooster.admin") || player.isOp())
                                    .forEach(player -> player.sendMessage(adminMessage));
                        }
                    } catch (Exception e) {
                        // Any failure in the name lookup, the connection, the copy or the move
                        // lands here. A partially written temp file is not removed by this path.
                        plugin.getServer().getConsoleSender().sendMessage(
                                PLUGIN_PREFIX.append(Component.text("Download failed: " + e.getMessage())
                                        .color(TextColor.color(0xFF0000))));

                        plugin.getServer().getConsoleSender().sendMessage(
                                PLUGIN_PREFIX.append(Component.text("Update download failed (severe): " + e.getMessage())
                                        .color(TextColor.color(0xFF0000))));
                    } finally {
                        // Runs on success and on failure, so a failed download does not block
                        // later ones.
                        isDownloading = false;
                    }
                });
    }


    /**
     * General check used at startup and by the repeating task. It re-reads the enabled flag each
     * time and does the network work on the async scheduler. When a newer version is found it
     * caches the version and URL, and then, depending on the caller and the config, tells the
     * console and online admins. When nothing is found the cached fields keep their earlier
     * values.
     */
    public void checkUpdate(boolean notifyConsole) {
        if (!isUpdateCheckerEnabled()) return;

        plugin.getServer()
                .getAsyncScheduler()
                .runNow(plugin, task -> {
                    try {
                        URL url = new URL("https://api.modrinth.com/v2/project/perfobooster/version");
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

                        // Same first-match-wins walk as the auto-update check: the first version
                        // in API order that passes the filter and is newer is the one cached.
                        for (JsonElement element : versions) {
                            JsonObject version = element.getAsJsonObject();
                            String versionNumber = version.get("version_number").getAsString();
                            String versionType = version.has("version_type") ?
                                    version.get("version_type").getAsString() : "release";

                            // Filter based on config settings
                            if (!shouldCheckVersionType(versionType)) continue;

                            // Check if this version is newer than current
                            if (isNewerByDate(version, plugin.getDescription().getVersion(), versions)) {
                                // The fields are written before any message is sent, so the
                                // notifications and the join handler read the new value.
                                latestVersion = versionNumber;
                                downloadUrl = version.getAsJsonArray("files")
                                        .get(0).getAsJsonObject()
                                        .get("url").getAsString();

                                // Only the startup check prints to the console; the repeating
                                // check passes false and skips these lines.
                                if (notifyConsole) {
                                    plugin.getServer()
                                            .getConsoleSender()
                                            .sendMessage(PLUGIN_PREFIX
                                                    .append(Component.text("New version available: " + latestVersion + " (Current: " + plugin.getDescription().getVersion() + ")")
                                                            .color(TextColor.color(0x00FF00))));

                                    // The link is both printed as text and made clickable through
                                    // an open-URL click event, built from the version number.
                                    plugin.getServer()
                                            .getConsoleSender()
                                            .sendMessage(PLUGIN_PREFIX
                                                    .append(Component.text("Download: https://modrinth.com/plugin/perfobooster/version/" + latestVersion)
                                                            .color(TextColor.color(0xFFFF00))
                                                            .clickEvent(ClickEvent.openUrl("https://modrinth.com/plugin/perfobooster/version/" + latestVersion))));
                                }

                                // Admins are alerted on every check that finds an update, so with
                                // the repeating task they are reminded each interval as long as
                                // one exists.
                                if (isAlertOnAdminJoinEnabled()) {
                                    notifyOnlineAdmins();
                                }
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Failures of the silent repeating check are discarded entirely.
                        if (notifyConsole) {
                            plugin.getServer()
                                    .getConsoleSender()
                                    .sendMessage(PLUGIN_PREFIX
                                            .append(Component.text("Failed to check for updates: " + e.getMessage())
                                                    .color(TextColor.color(0xFF0000))));
                        }
                    }
                });
    }

    /**
     * Matches the type case-insensitively. Alpha and beta pass only when their ignore setting is
     * off, and both settings default to ignored. Releases and any unrecognised type always pass.
     */
    private boolean shouldCheckVersionType(String versionType) {
        switch (versionType.toLowerCase()) {
            case "alpha": return !isIgnoreAlpha();
            case "beta": return !isIgnoreBeta();
            case "release": return true; // Always check release versions
            default: return true;
        }
    }

    /**
     * Decides newness by publish time. It finds the API entry whose version_number exactly equals
     * the running version and compares the two date_published values. If the running version is
     * not listed, or if any field is missing or a date fails to parse, it falls back to the
     * numeric comparison in isNewer.
     */
    private boolean isNewerByDate(JsonObject newVersion, String currentVersion, JsonArray allVersions) {
        try {
            String newDateStr = newVersion.get("date_published").getAsString();
            // Instant.parse accepts only ISO-8601 instants; any other format throws, which sends
            // control to the catch and the numeric fallback.
            Instant newVersionDate = Instant.parse(newDateStr);

            Instant currentVersionDate = null;
            // Linear scan for the running version's entry, repeated for every candidate the
            // callers test.
            for (JsonElement element : allVersions) {
                JsonObject version = element.getAsJsonObject();
                String versionNumber = version.get("version_number").getAsString();

                if (versionNumber.equals(currentVersion)) {
                    String currentDateStr = version.get("date_published").getAsString();
                    currentVersionDate = Instant.parse(currentDateStr);
                    break;
                }
            }

            // For example, a locally built version string that was never published has no entry,
            // so the numeric comparison decides.
            if (currentVersionDate == null) {
                return isNewer(newVersion.get("version_number").getAsString(), currentVersion);
            }

            // Strictly later only; a candidate published at the same instant as the running
            // version does not count as newer.
            return newVersionDate.isAfter(currentVersionDate);
        } catch (Exception e) {
            // An exception thrown by isNewer here is not caught and propagates to the caller's
            // catch block, ending that whole check.
            return isNewer(newVersion.get("version_number").getAsString(), currentVersion);
        }
    }

    /**
     * Numeric dotted comparison. The regex strips any leading non-digits and everything from the
     * first character that is neither a digit nor a dot. For example, v1.4.2-beta becomes 1.4.2
     * and splits into 1, 4, 2. Segments are compared left to right as ints, and the first
     * difference decides.
     */
    private boolean isNewer(String newVersion, String currentVersion) {
        String[] current = currentVersion.replaceAll("^\\D*|[^0-9.].*", "").split("\\.");
        String[] newer = newVersion.replaceAll("^\\D*|[^0-9.].*", "").split("\\.");

        // Only the shared prefix is compared, so a segment that is not a plain integer makes
        // parseInt throw to the caller.
        for (int i = 0; i < Math.min(current.length, newer.length); i++) {
            int currentPart = Integer.parseInt(current[i]);
            int newerPart = Integer.parseInt(newer[i]);

            if (newerPart > currentPart) return true;
            if (newerPart < currentPart) return false;
        }

        // With all shared parts equal, the longer version wins. So 1.4.0 counts as newer than 1.4,
        // while identical versions return false.
        return newer.length > current.length;
    }

    /**
     * Sends a clickable update notice to every online admin. It reads latestVersion at call time,
     * so it must run after the field is set.
     */
    private void notifyOnlineAdmins() {
        Component message = PLUGIN_PREFIX
                .append(Component.text("Update available! ").color(TextColor.color(0xFFFF00)))
                .append(Component.text("v" + latestVersion)
                        .color(TextColor.color(0xFFFFFF))
                        .clickEvent(ClickEvent.openUrl("https://modrinth.com/plugin/perfobooster/version/" + latestVersion)))
                .append(Component.text(" (Current: v" + plugin.getDescription().getVersion() + ")")
                        .color(TextColor.color(0x808080)));

        plugin.getServer()
                .getOnlinePlayers().stream()
                .filter(player -> player.hasPermission("perfobooster.admin") || player.isOp())
                .forEach(player -> player.sendMessage(message));
    }

    /**
     * Reminds an admin who joins when an update has been cached and both the checker and join
     * alerts are enabled. The message is sent 2 seconds later from the async scheduler.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if ((player.isOp() || player.hasPermission("perfobooster.admin")) && latestVersion != null &&
                isUpdateCheckerEnabled() && isAlertOnAdminJoinEnabled() && latestVersion != null) {
            plugin.getServer()
                    .getAsyncScheduler()
                    .runDelayed(plugin, task -> {
                        // The player may have left during the 2 second delay; sending to an
                        // offline player is skipped.
                        if (!player.isOnline()) return;

                        // latestVersion is read when the delayed task runs, so it shows whatever
                        // the most recent check stored by then.
                        player.sendMessage(PLUGIN_PREFIX
                                .append(Component.text("An update for PerfoBooster is available! ")
                                        .color(TextColor.color(0x00FF00)))
                                .append(Component.text("v" + latestVersion)
                                        .color(TextColor.color(0xFFFFFF))
                                        .clickEvent(ClickEvent.openUrl("https://modrinth.com/plugin/perfobooster/version/" + latestVersion)))
                                .append(Component.text(" (Current: v" + plugin.getDescription().getVersion() + "). ")
                                        .color(TextColor.color(0x808080)))
                                .append(Component.text("Use ")
                                        .color(TextColor.color(0x00FFFF)))
                                .append(Component.text("/perfobooster update")
                                        .color(TextColor.color(0xFFD700)))
                                .append(Component.text(" for details.")
                                        .color(TextColor.color(0x00FFFF))));
                    }, 2, TimeUnit.SECONDS);
        }
    }

    /**
     * Builds the info screen only from cached fields and current config values, with no network
     * call. So Up to date is shown whenever nothing has been cached, which includes before the
     * first check finishes and after checks that failed.
     */
    public void displayUpdateInfo(CommandSender sender) {
        if (!isUpdateCheckerEnabled()) {
            sendUpdateCheckerDisabled(sender);
            return;
        }

        List<Component> lines = new ArrayList<>();
        lines.add(Component.text("Current Version: ")
                .color(TextColor.color(0x00FFFF))
                .append(Component.text("v" + plugin.getDescription().getVersion())
                        .color(TextColor.color(0xFFFFFF))));

        if (latestVersion != null) {
            lines.add(Component.text("Latest Version: ")
                    .color(TextColor.color(0x00FFFF))
                    .append(Component.text("v" + latestVersion)
                            .color(TextColor.color(0x00FF00))));

            lines.add(Component.text("Status: ")
                    .color(TextColor.color(0xFFD700))
                    .append(Component.text("Update Available!")
                            .color(TextColor.color(0xFF0000))
                            .decorate(TextDecoration.BOLD)));

            // The link shown is built from the version number, not from downloadUrl. The null test
            // only decides whether the link line appears.
            if (downloadUrl != null) {
                lines.add(Component.text("Download: ")
                        .color(TextColor.color(0x00FFFF))
                        .append(Component.text("https://modrinth.com/plugin/perfobooster/version/" + latestVersion)
                                .color(TextColor.color(0x0000FF))
                                .decorate(TextDecoration.UNDERLINED)
                                .clickEvent(ClickEvent.openUrl("https://modrinth.com/plugin/perfobooster/version/" + latestVersion))));
            }
            lines.add(Component.text("Note: Please backup your server before updating.")
                    .color(TextColor.color(0x252525)));
        } else {
            // This branch covers both no newer version and no successful check yet, since both
            // leave latestVersion null.
            lines.add(Component.text("Latest Version: ")
                    .color(TextColor.color(0x00FFFF))
                    .append(Component.text("N/A - Check manually or wait")
                            .color(TextColor.color(0xFFFF00))));

            lines.add(Component.text("Status: ")
                    .color(TextColor.color(0xFFD700))
                    .append(Component.text("Up to date!")
                            .color(TextColor.color(0x00FF00))));
        }

        lines.add(Component.text("Settings:")
                .color(TextColor.color(0x0000FF)));

        // Each setting line re-reads the config through its helper, so it reflects a reloaded
        // config.
        lines.add(Component.text("  Ignore Alpha: ")
                .color(TextColor.color(0x808080))
                .append(Component.text(isIgnoreAlpha() ? "Yes" : "No")
                        .color(isIgnoreAlpha() ? TextColor.color(0x00FF00) : TextColor.color(0xFF0000))));

        lines.add(Component.text("  Ignore Beta: ")
                .color(TextColor.color(0x808080))
                .append(Component.text(isIgnoreBeta() ? "Yes" : "No")
                        .color(isIgnoreBeta() ? TextColor.color(0x00FF00) : TextColor.color(0xFF0000))));

        lines.add(Component.text("  Admin Alerts: ")
                .color(TextColor.color(0x808080))
                .append(Component.text(isAlertOnAdminJoinEnabled() ? "Enabled" : "Disabled")
                        .color(isAlertOnAdminJoinEnabled() ? TextColor.color(0x00FF00) : TextColor.color(0xFF0000))));

        // Shows the configured value, which is not necessarily the interval the already scheduled
        // task is using, since that was fixed when the task was created.
        lines.add(Component.text("  Check Interval: ")
                .color(TextColor.color(0x808080))
                .append(Component.text(plugin.getConfig().getInt("updateChecker.checkIntervalHours", 6) + " hours")
                        .color(TextColor.color(0xFFFFFF))));

        lines.add(Component.text("  Auto-Update: ")
                .color(TextColor.color(0x808080))
                .append(Component.text(isAutoUpdateEnabled() ? "Enabled" : "Disabled")
                        .color(isAutoUpdateEnabled() ? TextColor.color(0x00FF00) : TextColor.color(0xFF0000))));

        // The auto-update interval line is shown only while auto-update is enabled.
        if (isAutoUpdateEnabled()) {
            lines.add(Component.text("  Auto-Update Interval: ")
                    .color(TextColor.color(0x808080))
                    .append(Component.text(plugin.getConfig().getInt("updateChecker.autoUpdate.updateCheckInterval", 24) + " hours")
                            .color(TextColor.color(0xFFFFFF))));
        }

        sendFormattedResponse(sender, "Update Information", lines);
    }

    /**
     * On-demand check for a command sender. It runs even when the checker is disabled in the
     * config. It gathers the result into locals first, updates the cache only when something newer
     * was found, and then replies through a separate async task.
     */
    public void forceUpdateCheck(CommandSender sender) {
        sender.sendMessage(Component.text("Checking for updates...")
                .color(TextColor.color(0xFFFF00)));

        plugin.getServer()
                .getAsyncScheduler()
                .runNow(plugin, task -> {
                    try {
                        URL url = new URL("https://api.modrinth.com/v2/project/perfobooster/version");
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

                        // Local results, so a check that finds nothing does not clear a version
                        // cached by an earlier check.
                        String foundVersion = null;
                        String foundDownloadUrl = null;

                        for (JsonElement element : versions) {
                            JsonObject version = element.getAsJsonObject();
                            String versionNumber = version.get("version_number").getAsString();
                            String versionType = version.has("version_type") ?
                                    version.get("version_type").getAsString() : "release";

                            if (!shouldCheckVersionType(versionType)) continue;

                            if (isNewerByDate(version, plugin.getDescription().getVersion(), versions)) {
                                foundVersion = versionNumber;
                                foundDownloadUrl = version.getAsJsonArray("files")
                                        .get(0).getAsJsonObject()
                                        .get("url").getAsString();
                                break;
                            }
                        }

                        // Leaves the cached pair unchanged when nothing newer was found.
                        if (foundVersion != null) {
                            latestVersion = foundVersion;
                            downloadUrl = foundDownloadUrl;
                        }

                        // Effectively final copies are needed because the lambda cannot capture
                        // foundVersion and foundDownloadUrl, which are reassigned in the loop.
                        String finalFoundVersion = foundVersion;
                        String finalFoundDownloadUrl = foundDownloadUrl;
                        plugin.getServer().getAsyncScheduler().runNow(plugin, (replyTask) -> {
                            if (finalFoundVersion != null) {
                                sendUpdateFound(sender, finalFoundVersion, finalFoundDownloadUrl);
                            } else {
                                sendNoUpdateFound(sender);
                            }
                        });
                    } catch (Exception e) {
                        // The reply uses the exception's message; a null message is printed as the
                        // text null by string concatenation.
                        plugin.getServer().getAsyncScheduler().runNow(plugin, (replyTask) ->
                                sendUpdateCheckFailed(sender, e.getMessage()));
                    }
                });
    }

    /**
     * Prints a framed block: a divider, the centred plugin name and version, a divider, the
     * centred title, a divider, the body lines, and a closing divider. The centring assumes a
     * 31-character width.
     */
    private void sendFormattedResponse(CommandSender sender, String title, List<Component> lines) {
        String version = plugin.getDescription().getVersion();
        Component pluginName = Component.text("PerfoBooster")
                .color(TextColor.color(0x00F1FF))
                .decorate(TextDecoration.BOLD);
        Component versionComponent = Component.text(" (").color(TextColor.color(0x252525))
                .append(Component.text(version).color(TextColor.color(0xFFFFFF)).decorate(TextDecoration.BOLD))
                .append(Component.text(")").color(TextColor.color(0x252525)));

        Component combined = pluginName.append(versionComponent);
        int totalWidth = 31;
        // The name is 12 characters and 3 more cover the " (" and ")" around the version. For
        // version 1.2.0 this gives 12 + 5 + 3 = 20, so padding = (31 - 20) / 2 = 5 spaces. A
        // result of zero or less adds no padding.
        int textWidth = "PerfoBooster".length() + version.length() + 3;
        int padding = (totalWidth - textWidth) / 2;

        String paddingStr = "";
        for (int i = 0; i < padding; i++) {
            paddingStr += " ";
        }

        sender.sendMessage(Component.text("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-")
                .color(TextColor.color(0x252525)));

        sender.sendMessage(Component.text(paddingStr).append(combined));

        sender.sendMessage(Component.text("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-")
                .color(TextColor.color(0x252525)));

        // The plus signs and spaces add 6 characters. For Update Check this gives 18, so padding =
        // (31 - 18) / 2 = 6 spaces.
        String titleText = " + " + title + " + ";
        padding = (totalWidth - titleText.length()) / 2;

        paddingStr = "";
        for (int i = 0; i < padding; i++) {
            paddingStr += " ";
        }

        sender.sendMessage(Component.text(paddingStr + titleText)
                .color(TextColor.color(0xFFD700)));

        sender.sendMessage(Component.text("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-")
                .color(TextColor.color(0x252525)));

        for (Component line : lines) {
            sender.sendMessage(line);
        }

        sender.sendMessage(Component.text("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-")
                .color(TextColor.color(0x252525)));
    }

    /**
     * Reply for a forced check that found a version; the link is built from the version number,
     * and the downloadUrl parameter is not read here.
     */
    private void sendUpdateFound(CommandSender sender, String version, String downloadUrl) {
        List<Component> lines = List.of(
                Component.text("Update found! Version ").color(TextColor.color(0x00FF00))
                        .append(Component.text(version).color(TextColor.color(0xFFFFFF)))
                        .append(Component.text(" is available.").color(TextColor.color(0x00FF00))),
                Component.text("Download: ")
                        .color(TextColor.color(0xFFFF00))
                        .append(Component.text("https://modrinth.com/plugin/perfobooster/version/" + version)
                                .color(TextColor.color(0x00FFFF))
                                .decorate(TextDecoration.UNDERLINED)
                                .clickEvent(ClickEvent.openUrl("https://modrinth.com/plugin/perfobooster/version/" + version)))
        );
        sendFormattedResponse(sender, "Update Available", lines);
    }

    /**
     * Reply for a forced check that found nothing newer among the versions allowed by the filter.
     */
    private void sendNoUpdateFound(CommandSender sender) {
        List<Component> lines = List.of(
                Component.text("No updates available. You're running the latest version!")
                        .color(TextColor.color(0x00FF00))
        );
        sendFormattedResponse(sender, "Update Check", lines);
    }

    /**
     * Reply for a forced check that threw, carrying the exception's message.
     */
    private void sendUpdateCheckFailed(CommandSender sender, String errorMessage) {
        List<Component> lines = List.of(
                Component.text("Failed to check for updates: " + errorMessage)
                        .color(TextColor.color(0xFF0000))
        );
        sendFormattedResponse(sender, "Update Check Failed", lines);
    }

    /**
     * Reply used by displayUpdateInfo when the checker is turned off in the config.
     */
    private void sendUpdateCheckerDisabled(CommandSender sender) {
        List<Component> lines = List.of(
                Component.text("The update checker is currently disabled in the config.")
                        .color(TextColor.color(0xFF0000))
        );
        sendFormattedResponse(sender, "Update Information", lines);
    }

    /**
     * Defaults to enabled when the key is absent. It is read from the config on every call, so a
     * reloaded config takes effect on the next check.
     */
    public boolean isUpdateCheckerEnabled() {
        return plugin.getConfig().getBoolean("updateChecker.enabled", true);
    }

    /**
     * Defaults to ignoring alpha versions.
     */
    private boolean isIgnoreAlpha() {
        return plugin.getConfig().getBoolean("updateChecker.ignoreAlpha", true);
    }

    /**
     * Defaults to ignoring beta versions.
     */
    private boolean isIgnoreBeta() {
        return plugin.getConfig().getBoolean("updateChecker.ignoreBeta", true);
    }

    /**
     * Controls both join reminders and the admin alert sent after each successful check; defaults
     * to on.
     */
    private boolean isAlertOnAdminJoinEnabled() {
        return plugin.getConfig().getBoolean("updateChecker.alert.onAdminJoin", true);
    }

    /**
     * Defaults to off, so auto-update must be enabled explicitly.
     */
    private boolean isAutoUpdateEnabled() {
        return plugin.getConfig().getBoolean("updateChecker.autoUpdate.enabled", false);
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * True once any check has found a newer version; it stays true because latestVersion is never
     * reset to null.
     */
    public boolean isUpdateAvailable() {
        return latestVersion != null;
    }

    /**
     * Reflects an in-flight download started by either the manual or the automatic path.
     */
    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Cancels only the two repeating tasks and clears their handles, so calling it twice does
     * nothing more. One-shot tasks started with runNow or runDelayed keep no handle here and are
     * not touched.
     */
    public void shutdown() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        if (autoUpdateTask != null) {
            autoUpdateTask.cancel();
            autoUpdateTask = null;
        }
    }
}
