package com.sellavex.ultracoinflip.util;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Material names from the config files to materials and items. */
public final class MaterialHelper {

    private MaterialHelper() {
    }

    /** The material with this name (any case, with or without "minecraft:"), else the fallback. */
    public static Material parseMaterial(String name, Material fallback) {
        Material material = name == null ? null : Material.matchMaterial(name.trim());
        return material != null ? material : fallback;
    }

    /** Like {@link #parseMaterial} with the fallback given by name; a barrier when neither resolves. */
    public static Material parseMaterialSafe(String name, String fallbackName) {
        return parseMaterial(name, parseMaterial(fallbackName, getBarrierMaterial()));
    }

    public static Material getGlassPaneMaterial() {
        return Material.GRAY_STAINED_GLASS_PANE;
    }

    public static ItemStack getGlassPaneItem() {
        return new ItemStack(getGlassPaneMaterial());
    }

    public static Material getBarrierMaterial() {
        return Material.BARRIER;
    }

    public static Material getPlayerHeadMaterial() {
        return Material.PLAYER_HEAD;
    }

    public static Material getBookMaterial() {
        return Material.BOOK;
    }

    public static boolean isPlayerHead(Material material) {
        return material == Material.PLAYER_HEAD;
    }

    /**
     * An item for a config material name; null when it does not resolve. A {@code hdb-<id>} name
     * gives the HeadDatabase head, or a plain player head when HeadDatabase has none.
     */
    public static ItemStack createItemStack(String name) {
        if (HeadDatabaseSupport.isHeadDatabaseMaterial(name)) {
            ItemStack head = HeadDatabaseSupport.head(name);
            return head != null ? head : new ItemStack(getPlayerHeadMaterial());
        }
        Material material = parseMaterial(name, null);
        return material != null ? new ItemStack(material) : null;
    }
}
