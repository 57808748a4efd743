package com.sellavex.ultracoinflip.hook;

import org.bukkit.inventory.ItemStack;

/** Used while HeadDatabase is absent: no heads. */
public class NoOpHeadDatabaseProvider implements HeadDatabaseProvider {

    @Override
    public ItemStack head(String id) {
        return null;
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
