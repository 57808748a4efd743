package com.sellavex.ultracoinflip.bedrock;

import com.sellavex.ultracoinflip.gui.InventoryGUI;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Service interface for detecting Bedrock players and showing forms to them.
 * This interface allows for different implementations (Floodgate, no-op, etc.)
 * independent of the concrete Bedrock bridge implementation.
 */
public interface BedrockFormService {

    /**
     * @return True if a Bedrock bridge (e.g., Floodgate) is active and ready to use.
     */
    boolean isActive();

    /**
     * Checks if the given UUID belongs to a Bedrock edition player.
     *
     * @param uuid The UUID to check.
     * @return True if the player is Bedrock, false otherwise.
     */
    boolean isBedrock(UUID uuid);

    /**
     * Attempts to open an equivalent Form for the given InventoryGUI to the specified player.
     * If no compatible Form implementation is available for the GUI type, it will return
     * false and the caller should fallback to a chest inventory.
     *
     * @param gui    The CHEST GUI being opened.
     * @param player The player to show the Form to.
     * @return True if a Form was successfully sent, false if fallback to chest is needed.
     */
    boolean openFor(InventoryGUI gui, Player player);
}
