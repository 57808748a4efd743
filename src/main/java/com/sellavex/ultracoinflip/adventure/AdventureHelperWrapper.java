/*
 * Routes the plugin's chat, broadcast, title, action bar, sound, boss bar and clickable messages
 * to a single IAdventureHelper chosen once at construction. If the Adventure Component class
 * loads, AdventureHelper is built by reflection; if that is absent or its construction fails,
 * LegacyAdventureHelper is used instead. Before delegating, both sendMessage overloads and the
 * prefix of sendClickable run through PlaceholderAPI via reflection. Broadcasts, titles and action
 * bars are passed on as given. Static helpers build placeholder maps and add LuckPerms prefix and
 * suffix entries.
 */
package com.sellavex.ultracoinflip.adventure;

import com.sellavex.ultracoinflip.SellaVex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Wrapper that delegates to AdventureHelper if Adventure API is available,
 * otherwise to LegacyAdventureHelper.
 */
public class AdventureHelperWrapper {

    private final SellaVex plugin;
    private final IAdventureHelper delegate;
    private final boolean hasAdventureSupport;

    public AdventureHelperWrapper(SellaVex plugin) {
        this.plugin = plugin;
        // Must be set before createDelegate runs, because createDelegate reads this flag to decide
        // whether to try the reflective load.
        this.hasAdventureSupport = checkAdventureSupport();
        this.delegate = createDelegate();
    }

    private boolean checkAdventureSupport() {
        try {
            Class.forName("net.kyori.adventure.text.Component");
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return false;
        }
    }

    private IAdventureHelper createDelegate() {
        if (hasAdventureSupport) {
            try {
                // Load AdventureHelper via reflection
                Class<?> adventureHelperClass = Class.forName("com.sellavex.ultracoinflip.adventure.AdventureHelper");
                // Requires a public constructor that takes SellaVex. The class is named only by
                // string, so this file still loads when Adventure classes are missing.
                Constructor<?> constructor = adventureHelperClass.getConstructor(SellaVex.class);
                Object helper = constructor.newInstance(plugin);
                if (helper instanceof IAdventureHelper) {
                    plugin.getLogger().info("[UltraCoinFlip] Using Adventure API for text handling");
                    return (IAdventureHelper) helper;
                }
            } catch (Exception | NoClassDefFoundError e) {
                // NoClassDefFoundError is caught along with Exception because AdventureHelper can
                // fail to link even when Component itself loads; control then falls through to the
                // legacy helper.
                plugin.getLogger().info("[UltraCoinFlip] Adventure API available but AdventureHelper failed to load: " + e.getMessage());
            }
        }
        plugin.getLogger().info("[UltraCoinFlip] Using legacy text handling (no Adventure API)");
        return new LegacyAdventureHelper(plugin);
    }

    public boolean hasAdventureSupport() {
        // Returns false when Adventure classes exist but the reflective load fell back to
        // LegacyAdventureHelper, so callers see what is actually in use.
        return hasAdventureSupport && !(delegate instanceof LegacyAdventureHelper);
    }

    /**
     * Parse PlaceholderAPI placeholders in text.
     *
     * @param player The player for placeholder context
     * @param text The text to parse
     * @return The text with PAPI placeholders resolved
     */
    private String parsePAPI(Player player, String text) {
        if (text == null || player == null || !plugin.isPlaceholderAPI()) {
            return text;
        }
        // Text with no percent sign cannot hold a PlaceholderAPI token, so the reflective call is
        // skipped.
        if (!text.contains("%")) {
            return text; // Fast path - no placeholders
        }
        try {
            // The class and method are looked up again on every call. Invoking with a null
            // receiver works because setPlaceholders is static; the Player is passed as its
            // OfflinePlayer parameter.
            Class<?> papiClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            Method method = papiClass.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            return (String) method.invoke(null, player, text);
        } catch (Exception e) {
            // Any lookup or invocation failure leaves the message unchanged rather than dropping
            // it.
            return text;
        }
    }

    /**
     * Add LuckPerms prefix/suffix placeholders for a player with a given key prefix.
     *
     * @param placeholders The placeholders map to add to
     * @param key The key prefix
     * @param player The player to get placeholders from
     */
    public void addActorPlaceholders(Map<String, String> placeholders, String key, OfflinePlayer player) {
        if (placeholders == null || key == null || player == null) return;

        // For key "winner" this produces "winner_prefix" and "winner_suffix". An unresolved
        // placeholder comes back as an empty string, so the map never holds raw %luckperms_...%
        // text.
        String prefix = resolvePapi(player, "%luckperms_prefix%");
        String suffix = resolvePapi(player, "%luckperms_suffix%");

        placeholders.put(key + "_prefix", prefix != null ? prefix : "");
        placeholders.put(key + "_suffix", suffix != null ? suffix : "");
    }

    /**
     * Resolve a single PAPI placeholder safely.
     */
    private String resolvePapi(OfflinePlayer player, String placeholder) {
        if (player == null || placeholder == null || !plugin.isPlaceholderAPI()) return "";
        try {
            Class<?> papiClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            Method method = papiClass.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            Object result = method.invoke(null, player, placeholder);
            String resolved = result != null ? result.toString() : "";
            // If PlaceholderAPI returns "%luckperms_prefix%" unchanged, nothing expanded it, and
            // an empty string is returned instead.
            return placeholder.equals(resolved) ? "" : resolved; // Empty if unchanged
        } catch (Exception e) {
            return "";
        }
    }

    // ==================== Delegated methods with PAPI support ====================

    public void sendMessage(Player player, String message) {
        // Placeholders are resolved for the receiving player before the delegate applies its own
        // formatting.
        delegate.sendMessage(player, parsePAPI(player, message));
    }

    public void sendMessage(Player player, String message, Map<String, String> placeholders) {
        // parsePAPI only handles % PAPI placeholders
        delegate.sendMessage(player, parsePAPI(player, message), placeholders);
    }

    /**
     * No PlaceholderAPI pass here, since a broadcast has no single player to resolve placeholders
     * against.
     */
    public void broadcast(String message) {
        delegate.broadcast(message);
    }

    public void broadcast(String message, Map<String, String> placeholders) {
        delegate.broadcast(message, placeholders);
    }

    public void broadcastWithFilter(String message, Map<String, String> placeholders, Predicate<Player> predicate) {
        delegate.broadcastWithFilter(message, placeholders, predicate);
    }

    public String parseToLegacy(String text) {
        return delegate.parseToLegacy(text);
    }

    public String parseToLegacy(String text, Map<String, String> placeholders) {
        return delegate.parseToLegacy(text, placeholders);
    }

    public String parseToLegacy(String text, Map<String, String> placeholders, Player player) {
        return delegate.parseToLegacy(text, placeholders, player);
    }

    public void sendTitle(Player player, String title, String subtitle) {
        delegate.sendTitle(player, title, subtitle);
    }

    public void sendTitle(Player player, String title, String subtitle, Map<String, String> placeholders) {
        delegate.sendTitle(player, title, subtitle, placeholders);
    }

    public void sendActionBar(Player player, String message) {
        delegate.sendActionBar(player, message);
    }

    public void sendActionBar(Player player, String message, Map<String, String> placeholders) {
        delegate.sendActionBar(player, message, placeholders);
    }

    public void playSound(Player player, String soundName, float volume, float pitch) {
        delegate.playSound(player, soundName, volume, pitch);
    }

    public Object sendBossBar(Player player, String title, float progress, String color, String overlay, int duration, Map<String, String> placeholders) {
        return delegate.sendBossBar(player, title, progress, color, overlay, duration, placeholders);
    }

    public void removeBossBar(Player player, Object bossBar) {
        delegate.removeBossBar(player, bossBar);
    }

    public void sendClickable(Player target, String prefixMessage, Map<String, String> placeholders, List<String> buttonLabels, List<String> buttonCommands, List<String> buttonHovers) {
        // Parse PAPI placeholders in the prefix message only
        delegate.sendClickable(target, parsePAPI(target, prefixMessage), placeholders, buttonLabels, buttonCommands, buttonHovers);
    }

    // ==================== Utility methods ====================

    public static Map<String, String> placeholders(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        // Reads arguments as key/value pairs. A trailing unpaired key is skipped: ("a","1","b")
        // gives {a=1}. A repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            if (i + 1 < keyValues.length) {
                map.put(keyValues[i], keyValues[i + 1]);
            }
        }
        return map;
    }
}
