/*
 * Builds GUI inventories and items from gui.yml sections, and formats money amounts for display.
 * All display text goes through parse, which hands the text and a placeholder map to the plugin's
 * Adventure helper wrapper and gets legacy text back. createItem and filler read material, name,
 * lore and item properties from a config path, and fall back to a default material when the
 * configured one cannot be built. fillEmpty first lays out the configured extra fillers, then puts
 * the plain filler in every slot still empty. parseSlotList turns config slot lists and ranges
 * into slot numbers for both.
 */
package com.sellavex.ultracoinflip.gui;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.util.HeadDatabaseSupport;
import com.sellavex.ultracoinflip.util.MaterialHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Amount formatting and item, lore and filler building for the GUIs.
 */
@RequiredArgsConstructor
public class GuiHelper {

    private final SellaVex plugin;

    /** Whole amounts as "1,000", others with two decimals ("1,234.50"). */
    public String formatAmount(double amount) {
        // Whole means no fraction: 1000.0 gives "1,000", 1234.5 gives "1,234.50", and 2.999 rounds
        // to "3.00". Infinity fails the check and NaN never equals itself, so both take the
        // two-decimal format. Locale.US keeps comma grouping and a dot decimal whatever the server
        // locale.
        boolean whole = amount == Math.floor(amount) && !Double.isInfinite(amount);
        return String.format(Locale.US, whole ? "%,.0f" : "%,.2f", amount);
    }

    /** Every currency is formatted the same way. */
    public String formatAmount(double amount, String currencyId) {
        return formatAmount(amount);
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title, Map<String, String> placeholders) {
        // No viewer is passed, so the title gets only the given placeholders.
        return Bukkit.createInventory(holder, size, parse(title, placeholders, null));
    }

    /** Sets the name as given: callers pass text that is already parsed. */
    public void setDisplayName(ItemMeta meta, String name) {
        meta.setDisplayName(name);
    }

    public void setLore(ItemMeta meta, List<?> lore) {
        List<String> lines = new ArrayList<>(lore.size());
        // String.valueOf accepts non-string entries and turns a null entry into the text "null".
        for (Object line : lore) lines.add(String.valueOf(line));
        meta.setLore(lines);
    }

    /** Each line parsed to legacy text with the placeholders (and PlaceholderAPI for a viewer). */
    public List<String> createLore(List<String> lines, Map<String, String> placeholders, Player viewer) {
        List<String> lore = new ArrayList<>();
        // A null list gives empty lore instead of an error.
        if (lines != null) for (String line : lines) lore.add(parse(line, placeholders, viewer));
        return lore;
    }

    public void applyItemProperties(ItemMeta meta, String path, FileConfiguration cfg) {
        if (path == null || cfg == null) return;
        // Custom model data is set only when the key exists, and glow can only switch the glint
        // on, so otherwise the item keeps its own defaults.
        if (cfg.isSet(path + ".custom-model-data")) meta.setCustomModelData(cfg.getInt(path + ".custom-model-data"));
        if (cfg.getBoolean(path + ".glow", false)) meta.setEnchantmentGlintOverride(true);
    }

    /** Puts each {@code <guiKey>.extra-fillers.<name>} item into its slots, except the excluded ones. */
    public void applyExtraFillers(Inventory inventory, FileConfiguration cfg, String guiKey, Set<Integer> excludedSlots) {
        ConfigurationSection section = cfg.getConfigurationSection(guiKey + ".extra-fillers");
        if (section == null) return;
        for (String name : section.getKeys(false)) {
            String path = guiKey + ".extra-fillers." + name;
            // One filler stack is built per name and placed in all of that name's slots. A slot
            // listed under two names ends up with the name iterated later.
            ItemStack filler = filler(cfg, path);
            for (int slot : parseSlotList(cfg, path + ".slots")) {
                // Slots outside the inventory are skipped, so a range 0-60 in a 54-slot GUI fills
                // only 0 to 53. A null excluded set excludes nothing.
                if (slot >= 0 && slot < inventory.getSize() && (excludedSlots == null || !excludedSlots.contains(slot))) {
                    inventory.setItem(slot, filler);
                }
            }
        }
    }

    /** Slots from a list of numbers and "a-b" ranges; entries that do not parse are skipped. */
    public List<Integer> parseSlotList(FileConfiguration cfg, String path) {
        List<Integer> slots = new ArrayList<>();
        if (!cfg.isList(path)) return slots;
        for (Object entry : cfg.getList(path)) {
            String text = String.valueOf(entry).trim();
            // The search starts at index 1 so a leading minus reads as a sign: "-3" is the single
            // slot -3 and "10-13" gives 10, 11, 12, 13. "13-10" gives nothing, and "10 - 13" works
            // because both sides are trimmed.
            int dash = text.indexOf('-', 1);
            try {
                if (dash < 0) {
                    slots.add(Integer.parseInt(text));
                } else {
                    int end = Integer.parseInt(text.substring(dash + 1).trim());
                    for (int i = Integer.parseInt(text.substring(0, dash).trim()); i <= end; i++) slots.add(i);
                }
            } catch (NumberFormatException ignored) {
                // not a slot: skipped
            }
        }
        return slots;
    }

    /**
     * A head of the material; a {@code hdb-<id>} texture takes the HeadDatabase head instead. The owner's
     * skin is applied when useOwner is set; properties come from configPath when given.
     */
    public ItemStack createPlayerHead(Material material, OfflinePlayer owner, String texture, boolean useOwner,
                                      String displayName, List<?> lore, String configPath, FileConfiguration cfg) {
        // When head returns null for the texture, the plain material is used instead.
        ItemStack item = HeadDatabaseSupport.head(texture);
        if (item == null) item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The owner's skin is applied only to skull meta, so a non-head material ignores the
            // owner.
            if (useOwner && owner != null && meta instanceof SkullMeta) ((SkullMeta) meta).setOwningPlayer(owner);
            setDisplayName(meta, displayName);
            // A null lore leaves whatever lore the head or material already has.
            if (lore != null) setLore(meta, lore);
            applyItemProperties(meta, configPath, cfg);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** The gui.yml item at path: material, the title under titleKey, lore and properties. */
    public ItemStack createItem(String path, String titleKey, Map<String, String> placeholders, Player viewer) {
        FileConfiguration cfg = plugin.getGUIConfig();
        // A missing or unresolvable material gives stone rather than null, so every path yields an
        // item; a missing title key gives an empty name.
        ItemStack item = MaterialHelper.createItemStack(cfg.getString(path + ".material", "STONE"));
        if (item == null) item = new ItemStack(Material.STONE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            setDisplayName(meta, parse(cfg.getString(path + "." + titleKey, ""), placeholders, viewer));
            setLore(meta, createLore(cfg.getStringList(path + ".lore"), placeholders, viewer));
            applyItemProperties(meta, path, cfg);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Extra fillers of guiKey, then its filler in every slot still empty. */
    public void fillEmpty(Inventory inventory, String guiKey, Set<Integer> excludedSlots) {
        FileConfiguration cfg = plugin.getGUIConfig();
        applyExtraFillers(inventory, cfg, guiKey, excludedSlots);
        // Extra fillers go first and keep their slots. The plain filler then touches only slots
        // still null and ignores excludedSlots, relying on button slots already holding an item.
        if (!cfg.getBoolean(guiKey + ".filler.enabled", true)) return;
        ItemStack filler = filler(cfg, guiKey + ".filler");
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) inventory.setItem(i, filler);
        }
    }

    private ItemStack filler(FileConfiguration cfg, String path) {
        ItemStack item = MaterialHelper.createItemStack(cfg.getString(path + ".material", "GRAY_STAINED_GLASS_PANE"));
        // When the configured material cannot be built, the helper's glass pane is used.
        if (item == null) item = MaterialHelper.getGlassPaneItem();
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The default name is a single space, parsed with no placeholders or viewer, so
            // fillers show a blank-looking name.
            setDisplayName(meta, parse(cfg.getString(path + ".display-name", " "), null, null));
            applyItemProperties(meta, path, cfg);
            item.setItemMeta(meta);
        }
        return item;
    }

    private String parse(String text, Map<String, String> placeholders, Player viewer) {
        // A null placeholder map becomes an empty one, and the viewer overload is used only when
        // there is a player.
        Map<String, String> map = placeholders != null ? placeholders : Collections.emptyMap();
        return viewer == null
                ? plugin.getAdventureHelperWrapper().parseToLegacy(text, map)
                : plugin.getAdventureHelperWrapper().parseToLegacy(text, map, viewer);
    }
}
