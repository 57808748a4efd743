package com.sellavex.ultracoinflip.gui;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Getter;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A chest GUI: its inventory (created on first use) and the buttons drawn into it.
 */
public abstract class InventoryGUI implements InventoryHandler {

    private Inventory inventory;
    @Getter
    private final Map<Integer, InventoryButton> buttonMap = new HashMap<>();

    protected abstract SellaVex getPlugin();

    protected abstract String getOpenSoundKey();

    protected abstract Inventory createInventory();

    public Inventory getInventory() {
        if (inventory == null) inventory = createInventory();
        return inventory;
    }

    public void addButton(int slot, InventoryButton button) {
        buttonMap.put(slot, button);
    }

    public void decorate(Player player) {
        drawButtons(player);
    }

    private void drawButtons(Player player) {
        Inventory inv = getInventory();
        buttonMap.forEach((slot, button) -> {
            if (button.getIconCreator() != null) inv.setItem(slot, button.getIconCreator().apply(player));
        });
    }

    /** Leaving the GUI drops its click actions; the next decorate adds them again. */
    protected void onTransitionOut() {
        buttonMap.clear();
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        event.setCancelled(true);
        InventoryButton button = buttonMap.get(event.getRawSlot());
        if (button != null && button.getEventConsumer() != null) button.getEventConsumer().accept(event);
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        decorate((Player) event.getPlayer());
    }

    @Override
    public void onClose(InventoryCloseEvent event) {
        onTransitionOut();
    }

    /** Empties the inventory and the buttons before a full redraw. */
    protected void reset() {
        getInventory().clear();
        buttonMap.clear();
    }

    /** Draws the buttons, then the gui.yml fillers of guiKey into the slots left empty. */
    protected void draw(Player player, String guiKey) {
        drawButtons(player);
        getPlugin().getGuiHelper().fillEmpty(getInventory(), guiKey, buttonMap.keySet());
    }

    /** Adds the gui.yml item at path (slot, material, titleKey, lore) unless its enabled flag is false. */
    protected void addItem(String path, String titleKey, Map<String, String> placeholders, Player viewer,
                           Consumer<InventoryClickEvent> action) {
        FileConfiguration cfg = getPlugin().getGUIConfig();
        if (!cfg.getBoolean(path + ".enabled", true)) return;
        ItemStack item = getPlugin().getGuiHelper().createItem(path, titleKey, placeholders, viewer);
        addButton(cfg.getInt(path + ".slot"), new InventoryButton().creator(p -> item).consumer(action));
    }

    /** Runs the task on the player's thread on the next tick: a click handler must not open or close inventories. */
    protected void later(Player player, Runnable task) {
        FoliaScheduler.runTask(getPlugin(), player, () -> {
            if (player.isOnline()) task.run();
        });
    }

    /** Opens another GUI from a click. */
    protected void open(Player player, InventoryGUI gui) {
        later(player, () -> getPlugin().getGuiManager().openGUI(gui, player));
    }
}
