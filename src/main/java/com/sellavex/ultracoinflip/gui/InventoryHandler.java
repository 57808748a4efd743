/*
 * Defines the contract for a GUI screen that is handed Bukkit inventory click, open and close
 * events, and leaves it to implementers to decide how each event is handled.
 */
package com.sellavex.ultracoinflip.gui;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;

public interface InventoryHandler {
    public void onClick(InventoryClickEvent event);
    public void onOpen(InventoryOpenEvent event);
    public void onClose(InventoryCloseEvent event);
}
