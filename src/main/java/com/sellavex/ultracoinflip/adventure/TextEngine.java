package com.sellavex.ultracoinflip.adventure;

import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Abstraction over text rendering.
 */
public interface TextEngine {

    /** Sends a message to {@code player}. */
    void send(Player player, String message);

    /** Sends a message to {@code player}, substituting the given placeholders. */
    void send(Player player, String message, Map<String, String> placeholders);

    /** Converts a message into the legacy format. */
    String toLegacy(String message);

    /** Converts a message into the legacy format, substituting the given placeholders. */
    String toLegacy(String message, Map<String, String> placeholders);

    /** {@code true} when this engine supports interactive (clickable/hover) messages. */
    boolean supportsInteractive();
}
