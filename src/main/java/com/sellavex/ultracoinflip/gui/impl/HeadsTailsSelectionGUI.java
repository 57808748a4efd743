package com.sellavex.ultracoinflip.gui.impl;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.bedrock.form.BedrockText;
import com.sellavex.ultracoinflip.data.CoinFlipGame;
import com.sellavex.ultracoinflip.gui.InventoryGUI;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Heads or tails for a new game; in house mode, play or cancel against the house.
 */
public class HeadsTailsSelectionGUI extends InventoryGUI {

    private final SellaVex plugin;
    @Getter
    private final CoinFlipGame.CurrencyType currencyType;
    @Getter
    private final String currencyId;
    @Getter
    private final double amount;
    /** The create screen to return to; null when the choice came from a dialog. */
    private final CreateCoinFlipGUI previous;
    @Getter
    @Setter
    private boolean houseMode;
    @Setter
    private boolean createPrivate;

    public HeadsTailsSelectionGUI(SellaVex plugin, Player player, CoinFlipGame.CurrencyType currencyType,
                                  String currencyId, double amount, CreateCoinFlipGUI previous) {
        this.plugin = plugin;
        this.currencyType = currencyType;
        this.currencyId = currencyId;
        this.amount = amount;
        this.previous = previous;
    }

    @Override
    protected SellaVex getPlugin() { return plugin; }

    @Override
    protected String getOpenSoundKey() { return "gui.open-side"; }

    @Override
    protected Inventory createInventory() {
        FileConfiguration cfg = plugin.getGUIConfig();
        String title = houseMode ? cfg.getString("heads-tails-gui.house.title", "&d&lPlay vs Bot")
                : cfg.getString("heads-tails-gui.title", "&lChoose Heads or Tails");
        return plugin.getGuiHelper().createInventory(null, cfg.getInt("heads-tails-gui.size", 27), title,
                BedrockText.amount(plugin, currencyType, currencyId, amount));
    }

    @Override
    public void decorate(Player player) {
        reset();
        Map<String, String> ph = BedrockText.amount(plugin, currencyType, currencyId, amount);
        String path = houseMode ? "heads-tails-gui.house." : "heads-tails-gui.";
        addItem(path + (houseMode ? "play" : "heads"), "title", ph, player, e -> choose(player, () -> applyChoice(player, true)));
        if (!houseMode) addItem(path + "tails", "title", ph, player, e -> choose(player, () -> applyChoice(player, false)));
        addItem(path + "cancel", "title", ph, player, e -> choose(player, () -> applyCancel(player)));
        draw(player, "heads-tails-gui");
    }

    /** Drops the buttons first, so a second click before the action runs cannot place a second bet. */
    private void choose(Player player, Runnable action) {
        getButtonMap().clear();
        later(player, action);
    }

    /** Creates the game (or plays the house); closes the screen on success, else returns to the create screen. */
    public void applyChoice(Player player, boolean heads) {
        boolean done = houseMode
                ? plugin.getHouseCoinFlipManager().playGame(player, currencyType, currencyId, amount)
                : plugin.getCoinFlipManager().createGame(player, currencyType, currencyId, amount, heads, createPrivate);
        if (done) player.closeInventory();
        else plugin.getGuiManager().openGUI(createScreen(player), player);
    }

    /** Back to the create screen; nothing was taken from the balance yet. */
    public void applyCancel(Player player) {
        plugin.getGuiManager().openGUI(createScreen(player), player);
    }

    private CreateCoinFlipGUI createScreen(Player player) {
        if (previous != null) return previous;
        CreateCoinFlipGUI create = new CreateCoinFlipGUI(plugin, player);
        create.setHouseMode(houseMode);
        create.setSelectedCurrency(currencyType, currencyId);
        create.setCurrentAmount(amount);
        create.setCreatePrivate(createPrivate);
        return create;
    }
}
