package com.sellavex.ultracoinflip.hook;

import me.arcaniax.hdb.api.HeadDatabaseAPI;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Builds the provider over the HeadDatabase API. Only called when HeadDatabase is installed. */
public final class HeadDatabaseFactory {

    private HeadDatabaseFactory() {
    }

    public static HeadDatabaseProvider create(Plugin plugin) {
        HeadDatabaseAPI api = new HeadDatabaseAPI();
        plugin.getLogger().info("Hooked into HeadDatabase");
        return new HeadDatabaseProvider() {
            @Override
            public ItemStack head(String id) {
                try {
                    return api.getItemHead(id);
                } catch (RuntimeException e) {
                    // The API throws for ids it does not know; callers treat null as "no head".
                    return null;
                }
            }

            @Override
            public boolean isReady() {
                return Bukkit.getPluginManager().isPluginEnabled("HeadDatabase");
            }
        };
    }
}
