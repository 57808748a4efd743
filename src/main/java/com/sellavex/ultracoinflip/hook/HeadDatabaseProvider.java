package com.sellavex.ultracoinflip.hook;

import org.bukkit.inventory.ItemStack;

/** Source of HeadDatabase heads by id. */
public interface HeadDatabaseProvider {

    /** The head item for this id, or null when there is none. */
    ItemStack head(String id);

    boolean isReady();
}
