// Stand-in for the Bukkit API's Material: the item types the plugin and its yml files name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, LIME_CONCRETE, RED_CONCRETE, LIME_DYE, PLAYER_HEAD, BARRIER, BOOK, PAPER, NAME_TAG, ARROW, COMPASS,
    DIAMOND, EMERALD, GOLD_INGOT, GOLD_BLOCK, REDSTONE, NETHER_STAR, SUNFLOWER, ENDER_CHEST, CHEST, HOPPER,
    NOTE_BLOCK, TRIPWIRE_HOOK, OAK_SIGN, COMMAND_BLOCK, COMPARATOR, TOTEM_OF_UNDYING, LIME_STAINED_GLASS_PANE,
    GRAY_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE;

    /** The material for a name such as "diamond", "minecraft:diamond" or "DIAMOND"; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replaceAll("\\s+", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
