// Stand-in for the Bukkit API's SkullMeta; the texture pair carries a head's texture or HeadDatabase id.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
    void setTexture(String texture);
    String getTexture();
}
