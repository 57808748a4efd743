// Stand-in for PlaceholderAPI: resolves %player_name% and %player_uuid% and leaves other placeholders as they are.
package me.clip.placeholderapi;

import java.util.Objects;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private PlaceholderAPI() {} // static-only

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (player == null || text == null) return text;
        return text.replace("%player_name%", Objects.toString(player.getName(), ""))
                .replace("%player_uuid%", player.getUniqueId().toString());
    }
}
