// Stand-in for the Bukkit/Paper API's ItemMeta.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta extends Cloneable {
    void setDisplayName(String name);
    String getDisplayName();
    void setLore(List<String> lore);
    List<String> getLore();
    boolean hasLore();
    void setCustomModelData(Integer data);
    void setEnchantmentGlintOverride(Boolean glint);
    ItemMeta clone();
}
