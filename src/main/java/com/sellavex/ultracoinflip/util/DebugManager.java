/*
 * Decides per category whether a debug line is logged, reading the debug flags from the plugin
 * config on every call. A line is logged only when debug.enabled is true and that category's flag
 * is not false. Verbose lines also need debug.verbose.
 */
package com.sellavex.ultracoinflip.util;

import com.sellavex.ultracoinflip.SellaVex;

import java.util.Locale;

/** Debug logging by category, from config {@code debug.enabled|verbose|categories.<name>}. */
public class DebugManager {

    public enum Category { GAME, CURRENCY }

    private final SellaVex plugin;

    public DebugManager(SellaVex plugin) {
        this.plugin = plugin;
    }

    public boolean isCategoryEnabled(Category category) {
        // debug.enabled defaults to false and each category flag defaults to true, so turning on
        // debug.enabled alone enables every category; GAME, for example, reads
        // debug.categories.game.
        return plugin.getConfig().getBoolean("debug.enabled", false)
                && plugin.getConfig().getBoolean("debug.categories." + category.name().toLowerCase(Locale.ROOT), true);
    }

    public void info(Category category, String message) {
        if (isCategoryEnabled(category)) {
            plugin.getLogger().info("[Debug/" + category + "] " + message);
        }
    }

    /** Logged only when {@code debug.verbose} is on as well. */
    public void verbose(Category category, String message) {
        // The verbose flag is checked first, and then info applies the enabled and category
        // checks.
        if (plugin.getConfig().getBoolean("debug.verbose", false)) {
            info(category, message);
        }
    }
}
