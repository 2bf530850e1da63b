package me.bloodred.perfobooster.util;

import java.util.Map;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.entity.Player;

/**
 * Utility class to handle message configuration and formatting
 */
public class MessageManager {

    private final PerfoBooster plugin;

    /**
     * Creates a new message manager
     *
     * @param plugin The plugin instance
     */
    public MessageManager(PerfoBooster plugin) {
        this.plugin = plugin;
    }

    /**
     * Loads or reloads message configurations
     */
    public void reloadMessages() {
        // Nothing is cached here; each call reads the live plugin config, so this only logs when
        // debug is on.
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("MessageManager: Messages reloaded").color(TextColor.color(0x00FFFF)))
            );
        }
    }

    /**
     * Gets a message from the configuration and applies placeholders
     *
     * @param path Path to the message in config.yml
     * @param defaultMessage Default message if none is configured
     * @param placeholders Map of placeholders to replace
     * @return Formatted component
     */
    public Component getMessage(String path, String defaultMessage, Map<String, String> placeholders) {
        // The configured string is returned whenever the path is set, and defaultMessage is used
        // only when it is absent.
        String message = plugin.getConfig().getString(path, defaultMessage);
        // Placeholders may be null; the shorter overloads pass null to mean no replacements.
        return MessageUtil.formatMessage(message, placeholders);
    }

    /**
     * Gets a message from the configuration
     *
     * @param path Path to the message in config.yml
     * @param defaultMessage Default message if none is configured
     * @return Formatted component
     */
    public Component getMessage(String path, String defaultMessage) {
        return getMessage(path, defaultMessage, null);
    }

    /**
     * Sends a configurable message to a player
     *
     * @param player The player to send to
     * @param path Path to the message in config.yml
     * @param defaultMessage Default message if none is configured
     * @param placeholders Placeholders to replace
     * @param useActionBar Whether to send as action bar
     */
    public void sendMessage(Player player, String path, String defaultMessage, Map<String, String> placeholders, boolean useActionBar) {
        // The lookup runs on every send, so edits to the config after a reload show up at once
        // without any refresh here.
        String message = plugin.getConfig().getString(path, defaultMessage);
        MessageUtil.sendMessage(player, message, placeholders, useActionBar);
    }

    /**
     * Sends a configurable message to a player
     *
     * @param player The player to send to
     * @param path Path to the message in config.yml
     * @param defaultMessage Default message if none is configured
     * @param useActionBar Whether to send as action bar
     */
    public void sendMessage(Player player, String path, String defaultMessage, boolean useActionBar) {
        sendMessage(player, path, defaultMessage, null, useActionBar);
    }

    /**
     * Gets the no permission message for commands
     *
     * @return The formatted no permission message
     */
    public Component getNoPermissionMessage() {
        return getMessage("messages.commands.no_permission", "<red>You don't have permission to use this command!");
    }

    /**
     * Gets the no permission message for reload command
     *
     * @return The formatted no permission message
     */
    public Component getReloadNoPermissionMessage() {
        return getMessage("messages.commands.reload_no_permission", "<red>You don't have permission to reload the configuration!");
    }

    /**
     * Gets the no permission message for status command
     *
     * @return The formatted no permission message
     */
    public Component getStatusNoPermissionMessage() {
        return getMessage("messages.commands.status_no_permission", "<red>You don't have permission to view the plugin status!");
    }

    /**
     * Gets the no permission message for garbage collection command
     *
     * @return The formatted no permission message
     */
    public Component getGcNoPermissionMessage() {
        return getMessage("messages.commands.gc_no_permission", "<red>You don't have permission to run garbage collection!");
    }

    /**
     * Gets the no permission message for load command
     *
     * @return The formatted no permission message
     */
    public Component getLoadNoPermissionMessage() {
        return getMessage("messages.commands.load_no_permission", "<red>You don't have permission to view server load information!");
    }

    /**
     * Gets the no permission message for system info command
     *
     * @return The formatted no permission message
     */
    public Component getSysinfoNoPermissionMessage() {
        return getMessage("messages.commands.sysinfo_no_permission", "<red>You don't have permission to view system information!");
    }

    /**
     * Gets the no permission message for update command
     *
     * @return The formatted no permission message
     */
    public Component getUpdateNoPermissionMessage() {
        return getMessage("messages.commands.update_no_permission", "<red>You don't have permission to check for updates!");
    }

    /**
     * Gets the no permission message for admin commands
     *
     * @return The formatted no permission message
     */
    public Component getAdminNoPermissionMessage() {
        return getMessage("messages.commands.admin_no_permission", "<red>You don't have permission to perform admin actions!");
    }

    /**
     * Gets the message for non-op players who use the help command
     *
     * @return The formatted help message for non-ops
     */
    public Component getHelpNonOpMessage() {
        // The default uses MiniMessage-style tags, including <newline> for a line break.
        return getMessage("messages.commands.help_non_op", "<yellow>PerfoBooster is running and optimizing your server experience!<newline><gray>Contact an administrator if you need assistance.");
    }

    /**
     * Sends a redstone anti-spam message to a player
     *
     * @param player The player to notify
     * @param messageType The type of message ("blocked", "blacklisted", "unblocked")
     * @param placeholders Placeholders to replace in the message
     * @param useActionBar Whether to send as action bar
     */
    public void sendRedstoneAntiSpamMessage(Player player, String messageType, Map<String, String> placeholders, boolean useActionBar) {
        // messageType is appended to the path as it stands, so its value must match a child key
        // under messages.redstone.anti_spam in the config.
        String path = "messages.redstone.anti_spam." + messageType;
        // An unknown type still yields a generic fallback, so a caller never gets an empty
        // message.
        String defaultMessage = getDefaultRedstoneAntiSpamMessage(messageType);
        sendMessage(player, path, defaultMessage, placeholders, useActionBar);
    }

    /**
     * Sends a redstone limiter message to a player
     *
     * @param player The player to notify
     * @param messageType The type of message ("cannot_place", "cannot_interact")
     * @param placeholders Placeholders to replace in the message
     * @param useActionBar Whether to send as action bar
     */
    public void sendRedstoneLimiterMessage(Player player, String messageType, Map<String, String> placeholders, boolean useActionBar) {
        String path = "messages.redstone.limiter." + messageType;
        String defaultMessage = getDefaultRedstoneLimiterMessage(messageType);
        sendMessage(player, path, defaultMessage, placeholders, useActionBar);
    }

    /**
     * Gets default message for redstone anti-spam
     *
     * @param messageType The type of message
     * @return The default message
     */
    private String getDefaultRedstoneAntiSpamMessage(String messageType) {
        // Placeholder names in these defaults, such as {remaining_seconds} and {seconds}, must
        // match the keys callers put in the placeholders map.
        switch (messageType) {
            case "blocked":
                return "<red>You are temporarily blocked from using redstone! <yellow>{remaining_seconds}</yellow> seconds remaining.";
            case "blacklisted":
                return "<red>You have been temporarily blocked from using redstone for <yellow>{seconds}</yellow> seconds due to spam!";
            case "unblocked":
                return "<green>You can now use redstone again!";
            default:
                return "<red>Redstone action blocked.";
        }
    }

    /**
     * Gets default message for redstone limiter
     *
     * @param messageType The type of message
     * @return The default message
     */
    private String getDefaultRedstoneLimiterMessage(String messageType) {
        switch (messageType) {
            case "cannot_place":
                // Both limiter defaults expect {current_count} and {max_components} in the
                // placeholders map.
                return "<red>Cannot place redstone component: area limit exceeded! <yellow>({current_count}/{max_components})</yellow>";
            case "cannot_interact":
                return "<red>Cannot interact with redstone: area limit exceeded! <yellow>({current_count}/{max_components})</yellow>";
            default:
                return "<red>Redstone action blocked.";
        }
    }
}
