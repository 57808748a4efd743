// Stand-in for CraftBukkit's item meta: display name, lore, model data, glint; Skull adds owner and texture.
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Boolean glint;

    public static ItemMeta forType(Material type) {
        // Only PLAYER_HEAD gets the skull meta here; in CraftBukkit the other head and skull
        // materials get a SkullMeta too.
        return type == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    @Override public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = getLore();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The extras `show` prints after the name and lore. */
    public String describe() {
        return (customModelData != null ? " model=" + customModelData : "") + (Boolean.TRUE.equals(glint) ? " glint" : "");
    }

    public static class Skull extends StandInItemMeta implements SkullMeta {
        private OfflinePlayer owner;
        private String texture;

        @Override public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }
        @Override public void setTexture(String texture) { this.texture = texture; }
        @Override public String getTexture() { return texture; }

        @Override
        public String describe() {
            return super.describe() + (owner != null ? " owner=" + owner.getName() : "") + (getTexture() != null ? " texture=" + getTexture() : "");
        }
    }
}
