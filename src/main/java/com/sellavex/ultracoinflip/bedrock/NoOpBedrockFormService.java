/*
 * Always reports Bedrock support as inactive, treats every UUID as a Java player, and never sends
 * a form, so callers use chest inventories.
 */
package com.sellavex.ultracoinflip.bedrock;

import com.sellavex.ultracoinflip.gui.InventoryGUI;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * No-op implementation of BedrockFormService.
 */
public class NoOpBedrockFormService implements BedrockFormService {

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isBedrock(UUID uuid) {
        return false;
    }

    @Override
    public boolean openFor(InventoryGUI gui, Player player) {
        return false;
    }
}
