package com.sellavex.ultracoinflip.util;

import com.sellavex.ultracoinflip.SellaVex;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Plays the sounds configured under {@code sounds.<key>} ({@code sound}, {@code volume}, {@code pitch}). */
public class SoundHelper {

    private final SellaVex plugin;

    public SoundHelper(SellaVex plugin) {
        this.plugin = plugin;
    }

    /** Nothing plays when sounds are off or the key has no sound configured. */
    public void playSound(Player player, String key) {
        if (player == null || !plugin.getConfig().getBoolean("sounds.enabled", true)) return;
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("sounds." + key);
        String sound = section == null ? null : section.getString("sound");
        if (sound == null || sound.isEmpty()) return;
        plugin.getAdventureHelperWrapper().playSound(player, sound,
                (float) section.getDouble("volume", 1.0), (float) section.getDouble("pitch", 1.0));
    }
}
