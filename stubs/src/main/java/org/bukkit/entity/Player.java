// Stand-in for the Bukkit/Paper API's Player (an Adventure Audience through CommandSender).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void sendActionBar(String message);
    void playSound(Entity entity, String sound, float volume, float pitch);
    void updateInventory();
}
