/*
 * Merges many update requests for one player into a single updateInventory on that player's next
 * scheduled tick.
 */
package com.sellavex.ultracoinflip.gui;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;

/**
 * Collects inventory updates so a player gets at most one per tick.
 */
@RequiredArgsConstructor
public class InventoryUpdateBatcher {

    private final SellaVex plugin;
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();

    public void scheduleUpdate(Player player) {
        // add returns false while an update is already pending, so repeat calls in the same tick
        // do nothing.
        if (!pending.add(player.getUniqueId())) return;
        FoliaScheduler.runTask(plugin, player, () -> {
            // The UUID is removed before the update, so a request made after this point schedules
            // a fresh update.
            pending.remove(player.getUniqueId());
            if (player.isOnline()) player.updateInventory();
        });
    }
}
