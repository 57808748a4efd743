package com.sellavex.ultracoinflip.gui;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.bedrock.BedrockFormService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Opens GUIs (a form for Bedrock players when one fits) and routes the events of their inventories.
 */
@RequiredArgsConstructor
public class GuiManager implements Listener {

    private final SellaVex plugin;
    private final Map<Inventory, InventoryGUI> guis = new ConcurrentHashMap<>();

    public void openGUI(InventoryGUI gui, Player player) {
        BedrockFormService bedrock = plugin.getBedrockFormService();
        if (bedrock.isBedrock(player.getUniqueId()) && bedrock.openFor(gui, player)) return;
        Inventory inventory = gui.getInventory();
        InventoryView view = player.getOpenInventory();
        // Already on screen: redraw in place, as reopening would first close it and drop its routing.
        if (view != null && inventory.equals(view.getTopInventory())) {
            gui.decorate(player);
            return;
        }
        guis.put(inventory, gui);
        player.openInventory(inventory);
        plugin.getSoundHelper().playSound(player, gui.getOpenSoundKey());
    }

    /** Every click while a GUI is open is cancelled, so no item moves in or out of it. */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        InventoryGUI gui = guis.get(event.getInventory());
        if (gui != null) gui.onClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (guis.containsKey(event.getInventory())) event.setCancelled(true);
    }

    @EventHandler
    public void onOpen(InventoryOpenEvent event) {
        InventoryGUI gui = guis.get(event.getInventory());
        if (gui != null) gui.onOpen(event);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        InventoryGUI gui = guis.remove(event.getInventory());
        if (gui != null) gui.onClose(event);
    }
}
