package com.sellavex.ultracoinflip.util;

/**
 * Detects whether Paper Dialogs are available at runtime. Dialogs are
 * introduced by Paper 1.21.7. On any older server the {@code Dialog} class
 * is absent and {@link #isSupported()} returns {@code false}.
 *
 * <p>Cached for the lifetime of the JVM — Paper cannot be hot-swapped, so
 * the answer is stable.
 */
public final class DialogSupport {

    /**
     * Evaluated once when the class initializes, so later calls never repeat the class lookup.
     */
    private static final boolean SUPPORTED = compute();

    private DialogSupport() {
    }

    private static boolean compute() {
        try {
            // Catching Throwable rather than just ClassNotFoundException also treats linkage
            // errors during loading as unsupported.
            Class.forName("io.papermc.paper.dialog.Dialog");
        } catch (Throwable t) {
            return false;
        }
        // Defensive double-check: ensure the running server is at least 1.21.7
        // even with Dialog present.
        return VersionDetector.isVersionAtLeast(1, 21, 7);
    }

    public static boolean isSupported() {
        return SUPPORTED;
    }
}
