// Stand-in for HeadDatabase's API: an id becomes a player head whose texture carries that id.
package me.arcaniax.hdb.api;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class HeadDatabaseAPI {
    public ItemStack getItemHead(String id) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setTexture("hdb:" + id);
        head.setItemMeta(meta);
        return head;
    }
}
