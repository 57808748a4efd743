package com.sellavex.ultracoinflip.util;

import com.sellavex.ultracoinflip.hook.HeadDatabaseFactory;
import com.sellavex.ultracoinflip.hook.HeadDatabaseProvider;
import com.sellavex.ultracoinflip.hook.NoOpHeadDatabaseProvider;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Facade for HeadDatabase integration so the rest of the codebase doesn't
 * need to reference HeadDatabase classes directly. Callers use
 * {@link #head} without compile-time coupling to any HeadDatabase types.
 *
 * <p>The actual fetch logic lives in a {@link HeadDatabaseProvider}
 * built by {@link HeadDatabaseFactory}.
 */
public final class HeadDatabaseSupport {

    /**
     * Matched case-insensitively, so "HDB-123" counts as well.
     */
    private static final String PREFIX = "hdb-";

    /**
     * Starts as the no-op provider, so head and isReady work before init and when HeadDatabase is
     * absent.
     */
    private static volatile HeadDatabaseProvider provider = new NoOpHeadDatabaseProvider();

    private HeadDatabaseSupport() {
    }

    /**
     * Build the provider. Safe to call when HeadDatabase is not installed —
     * it short-circuits without touching HeadDatabase classes.
     */
    public static void init(Plugin plugin) {
        // When HeadDatabase is absent, the current provider is left unchanged.
        if (!isPresent()) {
            return;
        }
        try {
            // Catching Throwable also covers linkage errors raised while loading HeadDatabase
            // classes.
            provider = HeadDatabaseFactory.create(plugin);
        } catch (Throwable t) {
            // Fall back to the no-op provider so the plugin still boots.
            provider = new NoOpHeadDatabaseProvider();
        }
    }

    /**
     * @return {@code true} when the HeadDatabase plugin is loaded AND
     *         its API class is reachable.
     */
    public static boolean isPresent() {
        // Not cached; every call queries the plugin manager again.
        try {
            if (Bukkit.getPluginManager().getPlugin("HeadDatabase") == null) {
                return false;
            }
            Class.forName("me.arcaniax.hdb.api.HeadDatabaseAPI");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * @return {@code true} when {@code materialName} carries the {@code hdb-}
     *         prefix (case-insensitive) followed by a non-empty id. This
     *         method does NOT validate the id format.
     */
    public static boolean isHeadDatabaseMaterial(String materialName) {
        // The length check requires at least one character after the prefix: "hdb-" alone is
        // false, "hdb-7" is true.
        return materialName != null
                && materialName.length() > PREFIX.length()
                && materialName.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /**
     * @return the id portion after the {@code hdb-} prefix, or {@code null}
     *         when {@code materialName} is not a HeadDatabase reference.
     */
    public static String idOf(String materialName) {
        return isHeadDatabaseMaterial(materialName)
                ? materialName.substring(PREFIX.length())
                : null;
    }

    /**
     * Resolve {@code hdb-&lt;id&gt;} to a head ItemStack via the current
     * provider. Returns {@code null} when the input is not a HeadDatabase
     * reference; otherwise returns whatever the provider yields.
     *
     * @param materialName the raw material value from a config file
     */
    public static ItemStack head(String materialName) {
        String id = idOf(materialName);
        return id == null ? null : provider.head(id);
    }

    /**
     * @return {@code true} when the resolved provider is fully usable.
     */
    public static boolean isReady() {
        return provider.isReady();
    }
}
