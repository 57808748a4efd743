/*
 * Defines the text operations that AdventureHelperWrapper delegates to, implemented with either
 * MiniMessage or legacy text. Overloads that take a placeholder map substitute those entries.
 * sendBossBar returns an opaque Object that callers later pass back to removeBossBar.
 */
package com.sellavex.ultracoinflip.adventure;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

/**
 * Interface for adventure text handling (MiniMessage or Legacy).
 */
public interface IAdventureHelper {

    void sendMessage(Player player, String message);

    void sendMessage(Player player, String message, Map<String, String> placeholders);

    void broadcast(String message);

    void broadcast(String message, Map<String, String> placeholders);

    void broadcastWithFilter(String message, Map<String, String> placeholders, Predicate<Player> predicate);

    String parseToLegacy(String message);

    String parseToLegacy(String message, Map<String, String> placeholders);

    /**
     * The player argument gives the implementation a per-player context while converting to legacy
     * text.
     */
    String parseToLegacy(String message, Map<String, String> placeholders, Player player);

    void sendTitle(Player player, String title, String subtitle);

    void sendTitle(Player player, String title, String subtitle, Map<String, String> placeholders);

    void sendActionBar(Player player, String message);

    void sendActionBar(Player player, String message, Map<String, String> placeholders);

    void playSound(Player target, String configValue, float volume, float pitch);

    /**
     * The returned Object is an implementation-specific bar handle, typed as Object so the
     * interface does not depend on Adventure classes.
     */
    Object sendBossBar(Player player, String title, float progress, String colorValue, String overlayValue, int durationSec, Map<String, String> placeholders);

    void removeBossBar(Player player, Object bossBar);

    void sendClickable(Player target, String prefixMessage, Map<String, String> placeholders, List<String> buttonLabels, List<String> buttonCommands, List<String> buttonHovers);
}
