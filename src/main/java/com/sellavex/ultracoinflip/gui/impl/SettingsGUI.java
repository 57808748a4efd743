/*
 * Builds a chest of per-player on/off toggles, one item for each direct child key under
 * settings-gui.settings in the GUI config, plus a back button. Each toggle item uses its
 * title-enabled or title-disabled variant, chosen from the player's stored setting for that key. A
 * click flips the stored value, plays the click sound and calls decorate again, so the chest is
 * rebuilt from the stored state. Size and title come from the same config, with 45 slots and a
 * coloured title when they are missing.
 */
package com.sellavex.ultracoinflip.gui.impl;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.gui.InventoryGUI;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * The player's notification toggles from {@code settings-gui.settings}; a click flips one.
 */
public class SettingsGUI extends InventoryGUI {

    private final SellaVex plugin;

    public SettingsGUI(SellaVex plugin, Player player) {
        this.plugin = plugin;
    }

    @Override
    protected SellaVex getPlugin() { return plugin; }

    @Override
    protected String getOpenSoundKey() { return "gui.open-settings"; }

    @Override
    protected Inventory createInventory() {
        FileConfiguration cfg = plugin.getGUIConfig();
        return plugin.getGuiHelper().createInventory(null, cfg.getInt("settings-gui.size", 45),
                cfg.getString("settings-gui.title", "&6&lCoinFlip Settings"), null);
    }

    @Override
    public void decorate(Player player) {
        // decorate is re-entered from every toggle click, so the chest is reset before any item is
        // added again.
        reset();
        ConfigurationSection section = plugin.getGUIConfig().getConfigurationSection("settings-gui.settings");
        if (section != null) {
            // getKeys(false) returns only direct children, and each child key is also the setting
            // name passed to the settings manager.
            for (String key : section.getKeys(false)) {
                boolean value = plugin.getPlayerSettingsManager().getSetting(player.getUniqueId(), key);
                // The lambda captures this loop's key, so each item toggles only its own setting.
                addItem("settings-gui.settings." + key, value ? "title-enabled" : "title-disabled", null, player, e -> {
                    plugin.getPlayerSettingsManager().toggleSetting(player.getUniqueId(), key);
                    plugin.getSoundHelper().playSound(player, "gui.click");
                    // Redrawing right after the toggle makes the clicked item switch between its
                    // enabled and disabled title.
                    decorate(player);
                });
            }
        }
        // The back button opens page 1 of the coin flip list.
        addItem("settings-gui.back", "title", null, player, e -> open(player, new CoinFlipListGUI(plugin, player, 1)));
        draw(player, "settings-gui");
    }
}
