package com.sellavex.ultracoinflip.util;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Facts about the running server and JVM. */
public final class VersionDetector {

    private VersionDetector() {
    }

    /** The Minecraft version, e.g. "1.21.8". */
    public static String getServerVersion() {
        return Bukkit.getMinecraftVersion();
    }

    public static String getServerSoftware() {
        return Bukkit.getName();
    }

    public static int getJavaVersion() {
        return Runtime.version().feature();
    }

    /** True when players are Adventure audiences (Paper), so components can be sent directly. */
    public static boolean isAdventureNative() {
        try {
            return Class.forName("net.kyori.adventure.audience.Audience").isAssignableFrom(Player.class);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Compares the server version part by part; missing or non-numeric parts count as 0. */
    public static boolean isVersionAtLeast(int major, int minor, int patch) {
        String[] parts = getServerVersion().split("\\.");
        int[] wanted = {major, minor, patch};
        for (int i = 0; i < wanted.length; i++) {
            int have = i < parts.length ? leadingInt(parts[i]) : 0;
            if (have != wanted[i]) return have > wanted[i];
        }
        return true;
    }

    /** The leading digits of a version part ("8-pre1" -> 8). */
    private static int leadingInt(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
