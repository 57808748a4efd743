/*
 * Caches each player's toggles, reading them from the database the first time that player is
 * looked up. Each change is written straight to the database, and the row is deleted once every
 * toggle is back on.
 */
package com.sellavex.ultracoinflip.data;

import com.sellavex.ultracoinflip.SellaVex;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Per-player toggles, loaded from the database on first use. Only {@code false} values are
 * stored; a player whose toggles are all on has no row.
 */
public class PlayerSettingsManager {

    private final SellaVex plugin;
    private final Map<UUID, PlayerSettings> cache = new ConcurrentHashMap<>();

    public PlayerSettingsManager(SellaVex plugin) {
        this.plugin = plugin;
    }

    private PlayerSettings settings(UUID uuid) {
        // The database load runs once for each uuid; this class never evicts entries.
        return cache.computeIfAbsent(uuid, id -> {
            PlayerSettings settings = new PlayerSettings();
            settings.setSettings(plugin.getDatabaseManager().loadSettings(id));
            return settings;
        });
    }

    public boolean getSetting(UUID uuid, String key) {
        return settings(uuid).getSetting(key);
    }

    public void setSetting(UUID uuid, String key, boolean value) {
        PlayerSettings settings = settings(uuid);
        // Only false values are kept, so turning a toggle on removes its key.
        if (value) {
            settings.getSettings().remove(key);
        } else {
            settings.setSetting(key, false);
        }
        // isDefault decides between deleting the row and saving the remaining false values.
        if (settings.isDefault()) {
            plugin.getDatabaseManager().deleteSettings(uuid);
        } else {
            plugin.getDatabaseManager().saveSettings(uuid, settings.getSettings());
        }
    }

    /** @return the new value */
    public boolean toggleSetting(UUID uuid, String key) {
        // The new value is the inverse of the current one: a toggle that reads true is stored as
        // false and false is returned.
        boolean value = !getSetting(uuid, key);
        setSetting(uuid, key, value);
        return value;
    }

    public boolean isSettingEnabled(Player player, String key) {
        return getSetting(player.getUniqueId(), key);
    }
}
