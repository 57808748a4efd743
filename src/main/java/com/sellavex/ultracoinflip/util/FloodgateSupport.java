package com.sellavex.ultracoinflip.util;

import org.bukkit.Bukkit;

/**
 * Detects whether Floodgate (Geyser cross-play) is present at runtime.
 * Caches the result for the lifetime of the JVM.
 */
public final class FloodgateSupport {

    /**
     * Computed at class initialization, so if first touched before Floodgate has loaded, false is
     * cached for the rest of the JVM's life.
     */
    private static final boolean PRESENT = compute();

    private FloodgateSupport() {
    }

    private static boolean compute() {
        // Either plugin name counts; the API class check below only runs when one of them is
        // registered.
        if (Bukkit.getPluginManager().getPlugin("floodgate") == null
                && Bukkit.getPluginManager().getPlugin("floodgate-bukkit") == null) {
            return false;
        }
        // Plugin found — also verify the API class is on the classpath so
        // we don't claim presence on partial installs.
        try {
            Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isPresent() {
        return PRESENT;
    }
}
