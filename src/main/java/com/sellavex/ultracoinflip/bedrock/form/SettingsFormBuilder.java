/*
 * Builds a Bedrock CustomForm with one toggle per enabled key under settings-gui.settings, ordered
 * by configured slot. Each toggle starts at the player's stored value, and those start values are
 * kept in a list index-aligned with the keys. On submit the toggles are read back in key order and
 * compared against the start values. A click sound plays if any value was written.
 */
package com.sellavex.ultracoinflip.bedrock.form;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.gui.impl.SettingsGUI;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.response.CustomFormResponse;

/**
 * Per-player preferences as one toggle form. Values are read from the settings manager and only
 * toggles that changed are written back to it.
 */
public final class SettingsFormBuilder {
    private SettingsFormBuilder() {}

    public static Form build(SellaVex plugin, SettingsGUI gui, Player player) {
        // Returns null, meaning no form, when there is no player, no settings section, no enabled
        // keys, or any exception.
        if (player == null) return null;
        try {
            FileConfiguration cfg = plugin.getGUIConfig();
            ConfigurationSection section = cfg.getConfigurationSection("settings-gui.settings");
            if (section == null) return null;
            List<String> keys = enabledKeysBySlot(cfg, section);
            if (keys.isEmpty()) return null;

            UUID uuid = player.getUniqueId();
            // Snapshot of the values shown, aligned by index with keys. Submit compares against
            // these values, not against what is stored at submit time.
            List<Boolean> before = new ArrayList<>(keys.size());
            CustomForm.Builder builder = CustomForm.builder()
                    .title(BedrockText.gui(plugin, "settings-gui.title", "&6&lCoinFlip Settings"));
            for (String key : keys) {
                boolean value = plugin.getPlayerSettingsManager().getSetting(uuid, key);
                before.add(value);
                // The label is chosen once from the starting value and does not change as the
                // toggle is flipped in the open form.
                builder.toggle(label(plugin, key, value), value);
            }

            return builder.validResultHandler(response -> run(plugin, player, () ->
                    submit(plugin, player, keys, before, response))).build();
        } catch (Throwable t) {
            return null;
        }
    }

    private static void submit(SellaVex plugin, Player player, List<String> keys,
                               List<Boolean> before, CustomFormResponse response) {
        List<Boolean> after = new ArrayList<>(keys.size());
        try {
            // The form holds only toggles, so reading asToggle once per key returns them in key
            // order. If any read fails, nothing is written.
            for (int i = 0; i < keys.size(); i++) after.add(response.asToggle());
        } catch (Throwable t) {
            return;
        }
        UUID uuid = player.getUniqueId();
        boolean changed = false;
        for (int i = 0; i < keys.size(); i++) {
            boolean value = after.get(i);
            if (value != before.get(i)) {
                plugin.getPlayerSettingsManager().setSetting(uuid, keys.get(i), value);
                changed = true;
            }
        }
        if (changed) {
            plugin.getSoundHelper().playSound(player, "gui.click");
        }
    }

    /** Enabled setting keys ordered by their config slot, skipping disabled entries and any on the back button's slot. */
    private static List<String> enabledKeysBySlot(FileConfiguration cfg, ConfigurationSection section) {
        // When the back button is disabled, backSlot is Integer.MIN_VALUE, which no non-negative
        // slot can equal, so nothing is skipped for it.
        int backSlot = cfg.getBoolean("settings-gui.back.enabled", true)
                ? cfg.getInt("settings-gui.back.slot", 40) : Integer.MIN_VALUE;
        List<String> keys = new ArrayList<>();
        Map<String, Integer> slots = new HashMap<>();
        for (String key : section.getKeys(false)) {
            String path = "settings-gui.settings." + key;
            if (!cfg.getBoolean(path + ".enabled", true)) continue;
            int slot = cfg.getInt(path + ".slot", -1);
            if (slot >= 0 && slot == backSlot) continue;
            keys.add(key);
            // Keys with no slot sort after slotted ones, as 999. Example: a=10, b with no slot,
            // c=5 gives c, a, b. The sort is stable, so equal slots keep config order.
            slots.put(key, slot < 0 ? 999 : slot);
        }
        keys.sort((k1, k2) -> Integer.compare(slots.get(k1), slots.get(k2)));
        return keys;
    }

    private static String label(SellaVex plugin, String key, boolean value) {
        String path = "settings-gui.settings." + key + (value ? ".title-enabled" : ".title-disabled");
        // Without a configured title, the raw key is used as the label.
        return BedrockText.gui(plugin, path, key);
    }

    private static void run(SellaVex plugin, Player player, Runnable action) {
        FoliaScheduler.runTask(plugin, player, () -> {
            if (player != null && player.isOnline()) action.run();
        });
    }
}
