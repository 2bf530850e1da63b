package me.bloodred.perfobooster.util;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;

/**
 * Utility class for handling formatted messages using MiniMessage
 */
public class MessageUtil {
    
    /**
     * Shared parser for MiniMessage tags such as <red> and <newline>.
     */
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * Format a message string using MiniMessage format and replace placeholders
     *
     * @param message      Message to format with MiniMessage tags
     * @param placeholders Map of placeholder keys and values to replace
     * @return Formatted message as a Component
     */
    public static Component formatMessage(String message, Map<String, String> placeholders) {
        // Return empty Component for null, empty, or dash-only messages
        if (message == null || message.isEmpty() || message.trim().equals("-")) {
            // "-" lets a config entry switch a message off.
            return Component.empty();
        }

        String processedMessage = message;

        // Replace placeholders if provided
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                String placeholder = "{" + entry.getKey() + "}";
                String value = entry.getValue() != null ? entry.getValue() : "";
                // Plain text replacement before parsing, so a value holding MiniMessage tags is
                // parsed as tags too. A null value becomes "".
                processedMessage = processedMessage.replace(placeholder, value);
            }
        }

        // Parse with MiniMessage, fallback to plain text on error
        try {
            return miniMessage.deserialize(processedMessage);
        } catch (Exception e) {
            // On a parse failure the text is shown as it is, tags included.
            return Component.text(processedMessage);
        }
    }

    /**
     * Format a message string using MiniMessage format and no placeholders
     * 
     * @param message Message to format with MiniMessage tags
     * @return Formatted message as a Component
     */
    public static Component formatMessage(String message) {
        return formatMessage(message, null);
    }
    
    /**
     * Send a formatted message to a player
     * 
     * @param player Player to send the message to
     * @param message Message to format and send
     * @param placeholders Map of placeholder keys and values to replace
     * @param useActionBar Whether to send to action bar or chat
     */
    public static void sendMessage(Player player, String message, Map<String, String> placeholders, boolean useActionBar) {
        // Return early for null player, null, empty, or dash-only messages
        if (player == null || message == null || message.isEmpty() || message.trim().equals("-")) {
            // Skips sending altogether, rather than sending an empty component.
            return;
        }

        Component formattedMessage = formatMessage(message, placeholders);
        if (useActionBar) {
            player.sendActionBar(formattedMessage);
        } else {
            player.sendMessage(formattedMessage);
        }
    }

    /**
     * Send a formatted message to a player without placeholders
     *
     * @param player       Player to send the message to
     * @param message      Message to format and send
     * @param useActionBar Whether to send to action bar or chat
     */
    public static void sendMessage(Player player, String message, boolean useActionBar) {
        sendMessage(player, message, null, useActionBar);
    }
}
