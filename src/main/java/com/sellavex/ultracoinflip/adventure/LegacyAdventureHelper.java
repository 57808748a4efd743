/*
 * Fallback text renderer built on plain Bukkit strings. Every output path calls colorize, which
 * substitutes named placeholders, expands &#rrggbb hex into §x section sequences and turns & codes
 * into § codes. Its package-level static helpers for placeholders, sound keys and boss-bar overlay
 * names are also called by AdventureHelper, so both renderers read the same config values the same
 * way. Clickable lines have no click events here and show the command as text instead.
 */
package com.sellavex.ultracoinflip.adventure;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Text through plain Bukkit string calls: {@code &} colour codes (and {@code &#rrggbb}) become
 * section codes and {@code <name>} placeholders are replaced. MiniMessage tags are not supported
 * and stay as written.
 */
public class LegacyAdventureHelper implements IAdventureHelper {

    /**
     * Only the & form is matched, so a § hex sequence already in the text passes through
     * unchanged.
     */
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    /**
     * Single codes are matched in either case; a code already written with § is left alone.
     */
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private final SellaVex plugin;

    public LegacyAdventureHelper(SellaVex plugin) {
        this.plugin = plugin;
    }

    /**
     * Every occurrence of <key> is replaced literally, in map iteration order and with no
     * escaping. A null map returns the text unchanged, and a null value inserts nothing.
     */
    static String applyPlaceholders(String text, Map<String, String> placeholders) {
        if (text == null || placeholders == null) return text;
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            text = text.replace("<" + e.getKey() + ">", e.getValue() == null ? "" : e.getValue());
        }
        return text;
    }

    /**
     * A configured sound as a namespaced key: lowercased, and without a namespace the
     * enum-style name's underscores become dots ("UI_BUTTON_CLICK" -> "minecraft:ui.button.click").
     * Keys whose path itself holds underscores must be written namespaced.
     */
    static String soundKey(String configValue) {
        String key = configValue.trim().toLowerCase(Locale.ROOT);
        // A value containing a colon is only trimmed and lowercased, so Custom:Ding becomes
        // custom:ding.
        return key.indexOf(':') >= 0 ? key : "minecraft:" + key.replace('_', '.');
    }

    /** Boss bar overlay names of either API mapped onto the one that is asked for. */
    static String overlay(String value, boolean legacyNames) {
        String name = value.trim().toUpperCase(Locale.ROOT);
        // Replacement works on substrings, so suffixes survive: notched_6 with legacy names
        // becomes SEGMENTED_6, and solid without them becomes PROGRESS.
        return legacyNames
                ? name.replace("PROGRESS", "SOLID").replace("NOTCHED", "SEGMENTED")
                : name.replace("SOLID", "PROGRESS").replace("SEGMENTED", "NOTCHED");
    }

    private static String colorize(String text, Map<String, String> placeholders) {
        // Null text renders as an empty string, so the send calls never receive null.
        if (text == null) return "";
        String s = applyPlaceholders(text, placeholders);
        // Example: &#FF8800 becomes §x§f§f§8§8§0§0, the digit-by-digit form that Bukkit reads as a
        // hex colour.
        s = HEX.matcher(s).replaceAll(m -> {
            StringBuilder sb = new StringBuilder("§x");
            for (char c : m.group(1).toLowerCase(Locale.ROOT).toCharArray()) sb.append('§').append(c);
            return sb.toString();
        });
        // Codes are lowercased, so &L becomes §l.
        return CODE.matcher(s).replaceAll(m -> "§" + m.group(1).toLowerCase(Locale.ROOT));
    }

    @Override
    public void sendMessage(Player player, String message) {
        player.sendMessage(colorize(message, null));
    }

    @Override
    public void sendMessage(Player player, String message, Map<String, String> placeholders) {
        player.sendMessage(colorize(message, placeholders));
    }

    @Override
    public void broadcast(String message) {
        broadcast(message, null);
    }

    @Override
    public void broadcast(String message, Map<String, String> placeholders) {
        String text = colorize(message, placeholders);
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(text));
        // The console receives the same coloured string as the players.
        Bukkit.getConsoleSender().sendMessage(text);
    }

    @Override
    public void broadcastWithFilter(String message, Map<String, String> placeholders, Predicate<Player> predicate) {
        String text = colorize(message, placeholders);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (predicate.test(p)) p.sendMessage(text);
        }
    }

    @Override
    public String parseToLegacy(String message) {
        return colorize(message, null);
    }

    @Override
    public String parseToLegacy(String message, Map<String, String> placeholders) {
        return colorize(message, placeholders);
    }

    @Override
    public String parseToLegacy(String message, Map<String, String> placeholders, Player player) {
        // PlaceholderAPI fills its placeholders only when it is installed and a player is given;
        // the named placeholders are substituted afterwards, inside colorize.
        if (message != null && player != null && plugin.isPlaceholderAPI()) {
            message = PlaceholderAPI.setPlaceholders(player, message);
        }
        return colorize(message, placeholders);
    }

    @Override
    public void sendTitle(Player player, String title, String subtitle) {
        sendTitle(player, title, subtitle, null);
    }

    @Override
    public void sendTitle(Player player, String title, String subtitle, Map<String, String> placeholders) {
        // The fade-in lasts 10 ticks, the title stays for 70 and the fade-out lasts 20.
        player.sendTitle(colorize(title, placeholders), colorize(subtitle, placeholders), 10, 70, 20);
    }

    @Override
    public void sendActionBar(Player player, String message) {
        player.sendActionBar(colorize(message, null));
    }

    @Override
    public void sendActionBar(Player player, String message, Map<String, String> placeholders) {
        player.sendActionBar(colorize(message, placeholders));
    }

    @Override
    public void playSound(Player target, String configValue, float volume, float pitch) {
        // The sound plays at the player's position under the key string, so UI_BUTTON_CLICK is
        // sent as minecraft:ui.button.click.
        target.playSound(target, soundKey(configValue), volume, pitch);
    }

    @Override
    public Object sendBossBar(Player player, String title, float progress, String colorValue, String overlayValue,
                              int durationSec, Map<String, String> placeholders) {
        // Overlay names are mapped to BarStyle names, so progress becomes SOLID; an unknown colour
        // or style name makes valueOf throw IllegalArgumentException.
        BossBar bar = Bukkit.createBossBar(colorize(title, placeholders),
                BarColor.valueOf(colorValue.trim().toUpperCase(Locale.ROOT)), BarStyle.valueOf(overlay(overlayValue, true)));
        // Progress is clamped to the range 0 to 1, the range Bukkit boss bars accept.
        bar.setProgress(Math.max(0f, Math.min(1f, progress)));
        bar.addPlayer(player);
        if (durationSec > 0) {
            // removeAll drops every viewer after the delay, counted at 20 ticks per second, so 3
            // seconds is 60 ticks.
            FoliaScheduler.runTaskLater(plugin, bar::removeAll, durationSec * 20L);
        }
        return bar;
    }

    @Override
    public void removeBossBar(Player player, Object bossBar) {
        // Only this player is detached, and Adventure bars or null are ignored.
        if (bossBar instanceof BossBar) {
            ((BossBar) bossBar).removePlayer(player);
        }
    }

    /** No click events here: each button is shown as its label followed by the command to type. */
    @Override
    public void sendClickable(Player target, String prefixMessage, Map<String, String> placeholders,
                              List<String> buttonLabels, List<String> buttonCommands, List<String> buttonHovers) {
        StringBuilder text = new StringBuilder(colorize(prefixMessage, placeholders));
        for (int i = 0; i < buttonLabels.size(); i++) {
            // Each button appears as its label followed by the command in gray, for example
            // §7/coinflip for the player to type; hover texts are not used.
            text.append(' ').append(colorize(buttonLabels.get(i), placeholders))
                    .append(" §7").append(buttonCommands.get(i));
        }
        target.sendMessage(text.toString());
    }
}
