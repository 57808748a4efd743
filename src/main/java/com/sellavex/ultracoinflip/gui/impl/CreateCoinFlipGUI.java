/*
 * Holds the draft of a new game (currency, amount, private flag and house mode) and redraws after
 * each change. The constructor lists the CoinsEngine currencies the player may use, selects the
 * first one and clamps the configured default amount into that currency's bid range. The amount
 * buttons and currency changes clamp the amount, while the slider dialog and setCurrentAmount
 * store it as given. Confirming runs applyCreate, which checks the range again and hands the
 * values either to a side-choice dialog or to a HeadsTailsSelectionGUI that keeps this instance to
 * return to.
 */
package com.sellavex.ultracoinflip.gui.impl;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.bedrock.form.BedrockText;
import com.sellavex.ultracoinflip.currency.CurrencySettings;
import com.sellavex.ultracoinflip.data.CoinFlipGame;
import com.sellavex.ultracoinflip.dialog.DialogService;
import com.sellavex.ultracoinflip.gui.InventoryGUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Sets up a new game: currency, amount and private flag; confirming leads to the side choice.
 * In house mode the game is played against the house instead.
 */
public class CreateCoinFlipGUI extends InventoryGUI {

    /** A currency the player may bet with. */
    @Getter
    @RequiredArgsConstructor
    public static class CurrencyItem {
        private final CoinFlipGame.CurrencyType type;
        private final String currencyId;
    }

    private final SellaVex plugin;
    /**
     * Filled once, in the constructor; its order is the cycling order of select. It may be empty,
     * which leaves selectedCurrencyType null.
     */
    @Getter
    private final List<CurrencyItem> availableCurrencies = new ArrayList<>();
    /**
     * Null when no currency is available; applyCreate then reports an error, and askAmount does
     * nothing.
     */
    @Getter
    private CoinFlipGame.CurrencyType selectedCurrencyType;
    @Getter
    private String selectedCurrencyId;
    @Getter
    @Setter
    private double currentAmount;
    @Getter
    @Setter
    private boolean createPrivate;
    /**
     * In house mode the private toggle is hidden, the confirm button uses the house title key, and
     * applyCreate checks the house-confirm dialog option instead of the create-side one.
     */
    @Setter
    private boolean houseMode;

    public CreateCoinFlipGUI(SellaVex plugin, Player player) {
        this.plugin = plugin;
        // Only CoinsEngine currencies are offered, and only those canPlayerUseCurrency allows for
        // this player.
        for (String id : plugin.getCurrencyManager().getEnabledCoinsEngineCurrencyIds()) {
            if (plugin.getCurrencyManager().canPlayerUseCurrency(player, CoinFlipGame.CurrencyType.COINSENGINE, id)) {
                availableCurrencies.add(new CurrencyItem(CoinFlipGame.CurrencyType.COINSENGINE, id));
            }
        }
        // The currency is selected before the amount is set, so that the clamp on the next line
        // uses its bid range; select's own clamp here runs on 0 and is overwritten.
        if (!availableCurrencies.isEmpty()) select(0);
        // With a default of 1000 and a minimum bid of 5000 this gives 5000; with no currency the
        // settings are null and 1000 is kept.
        currentAmount = clamp(plugin.getConfig().getDouble("game.default-amount", 1000));
    }

    @Override
    protected SellaVex getPlugin() { return plugin; }

    @Override
    protected String getOpenSoundKey() { return "gui.open-create"; }

    @Override
    protected Inventory createInventory() {
        FileConfiguration cfg = plugin.getGUIConfig();
        return plugin.getGuiHelper().createInventory(null, cfg.getInt("create-gui.size", 27),
                cfg.getString("create-gui.title", "&lCreate CoinFlip"), placeholders());
    }

    /**
     * Neither clamps the amount nor checks that the pair is in availableCurrencies; for a pair
     * outside the list, selectedIndex returns -1, and the next cycling step, select(0), goes to
     * the first currency.
     */
    public void setSelectedCurrency(CoinFlipGame.CurrencyType type, String currencyId) {
        selectedCurrencyType = type;
        selectedCurrencyId = currencyId;
    }

    @Override
    public void decorate(Player player) {
        reset();
        FileConfiguration cfg = plugin.getGUIConfig();
        // Computed once per decorate, so every item shows the state at draw time; the buttons that
        // change state therefore call redraw.
        Map<String, String> ph = placeholders();
        addItem("create-gui.currency", "title", ph, player, e -> pickCurrency(player));
        addItem("create-gui.amount", "title", ph, player, e -> askAmount(player));
        ConfigurationSection buttons = cfg.getConfigurationSection("create-gui.amount-buttons");
        if (buttons != null) {
            // The step size comes from the main config, while the button list and each button's
            // multiplier come from the GUI config.
            double step = plugin.getConfig().getDouble("game.amount-step", 1000);
            for (String key : buttons.getKeys(false)) {
                String path = "create-gui.amount-buttons." + key;
                // For steps -5 and a step of 1000, change is -5000, and the <step> placeholder
                // shows the absolute value, 5000. A click from 3000 with a minimum of 1000 clamps
                // max(-2000, 1000) to 1000.
                double change = cfg.getDouble(path + ".steps", 1) * step;
                Map<String, String> stepPh = new HashMap<>(ph);
                stepPh.put("step", plugin.getGuiHelper().formatAmount(Math.abs(change)));
                addItem(path, "title", stepPh, player, e -> {
                    currentAmount = clamp(currentAmount + change);
                    redraw(player);
                });
            }
        }
        // The private toggle is shown only outside house mode and only while invites are enabled.
        if (!houseMode && plugin.getCoinFlipManager().isInviteEnabled()) {
            addItem("create-gui.private-toggle", createPrivate ? "title-private" : "title-public", ph, player, e -> {
                createPrivate = !createPrivate;
                redraw(player);
            });
        }
        // applyCreate is handed to later rather than run straight from the click handler.
        addItem("create-gui.confirm", houseMode ? "title-house" : "title", ph, player, e -> later(player, () -> applyCreate(player)));
        // Back always opens page 1 of a new list, and this draft is dropped.
        addItem("create-gui.back", "title", ph, player, e -> open(player, new CoinFlipListGUI(plugin, player, 1)));
        draw(player, "create-gui");
    }

    /**
     * Checks the amount against the bid range, then asks for the side (or the house confirmation)
     * through a dialog when dialogs are on, else through the side chest.
     */
    public void applyCreate(Player player) {
        // With no currency selected there is no range to check, so this stops with an error.
        if (selectedCurrencyType == null) {
            error(player, "restriction.cannot-use-currency", "error.general");
            return;
        }
        CurrencySettings settings = settings();
        // With no settings the range is min 0 and max 0, and a max of 0 or less means there is no
        // upper limit.
        double min = settings != null ? settings.getMinBid() : 0;
        double max = settings != null ? settings.getMaxBid() : 0;
        // For min 100, max 0 and amount 50 this picks the too-low key; for an amount above a
        // positive max it picks too-high. In both cases this screen is reopened.
        if (currentAmount < min || (max > 0 && currentAmount > max)) {
            error(player, currentAmount < min ? "game.amount-too-low" : "game.amount-too-high", "error.invalid-amount");
            plugin.getGuiManager().openGUI(this, player);
            return;
        }
        Runnable chest = () -> {
            // Passes this as previous, so cancelling or failing in the side screen returns to this
            // same draft.
            HeadsTailsSelectionGUI side = new HeadsTailsSelectionGUI(plugin, player, selectedCurrencyType, selectedCurrencyId, currentAmount, this);
            side.setHouseMode(houseMode);
            side.setCreatePrivate(createPrivate);
            plugin.getGuiManager().openGUI(side, player);
        };
        DialogService ds = plugin.getDialogService();
        // Paper dialogs are for Java players; a Bedrock player gets the side form.
        if (ds.isActive() && (houseMode ? ds.useHouseConfirm() : ds.useCreateSide())
                && !plugin.getBedrockFormService().isBedrock(player.getUniqueId())) {
            // The chest runnable goes to the dialog along with the draft's values.
            ds.showSideChoice(player, selectedCurrencyType, selectedCurrencyId, currentAmount, houseMode, createPrivate, chest);
        } else {
            chest.run();
        }
    }

    /**
     * The picker dialog is used only when dialogs are on and more than one currency exists.
     * Without it, each click advances one currency: with 3 currencies and index 2 selected,
     * select(3) wraps to 3 % 3 = 0. With no currencies, nothing happens.
     */
    private void pickCurrency(Player player) {
        DialogService ds = plugin.getDialogService();
        if (ds.isActive() && ds.useCurrencySelect() && availableCurrencies.size() > 1) {
            List<String> names = new ArrayList<>();
            for (CurrencyItem item : availableCurrencies) {
                names.add(plugin.getCurrencyManager().getDisplayName(item.getType(), item.getCurrencyId()));
            }
            ds.showCurrencyPicker(player, names, selectedIndex(), index -> {
                select(index);
                // Reopens the GUI instead of calling redraw, since the player returns from a
                // dialog.
                plugin.getGuiManager().openGUI(this, player);
            }, () -> {
                // The dialog's second callback also steps to the next currency, the same way the
                // plain click does.
                select(selectedIndex() + 1);
                plugin.getGuiManager().openGUI(this, player);
            });
        } else if (!availableCurrencies.isEmpty()) {
            select(selectedIndex() + 1);
            redraw(player);
        }
    }

    private void askAmount(Player player) {
        DialogService ds = plugin.getDialogService();
        // Does nothing without a selected currency or without the dialog amount input; there is no
        // chest fallback for typing an amount.
        if (selectedCurrencyType == null || !ds.isActive() || !ds.useAmountInput()) return;
        ds.showAmountSlider(player, selectedCurrencyType, selectedCurrencyId, currentAmount, amount -> {
            // The slider's value is stored without clamp, and applyCreate still checks it against
            // the range when confirming.
            currentAmount = amount;
            plugin.getGuiManager().openGUI(this, player);
        }, () -> plugin.getGuiManager().openGUI(this, player));
    }

    private void redraw(Player player) {
        plugin.getSoundHelper().playSound(player, "gui.click");
        decorate(player);
    }

    /** Selects the currency at index (wrapping around) and brings the amount into its range. */
    private void select(int index) {
        // The modulo wraps the index; the callers here pass 0, the dialog's index or
        // selectedIndex() + 1.
        CurrencyItem item = availableCurrencies.get(index % availableCurrencies.size());
        setSelectedCurrency(item.getType(), item.getCurrencyId());
        // Brings the current amount into the new currency's range: 500 becomes 1000 when switching
        // to a currency whose minimum bid is 1000.
        currentAmount = clamp(currentAmount);
    }

    private int selectedIndex() {
        for (int i = 0; i < availableCurrencies.size(); i++) {
            CurrencyItem item = availableCurrencies.get(i);
            // Matches on both type and id; returns -1 when the selection is not in the list.
            if (item.getType() == selectedCurrencyType && item.getCurrencyId().equals(selectedCurrencyId)) return i;
        }
        return -1;
    }

    private CurrencySettings settings() {
        return selectedCurrencyType == null ? null
                : plugin.getCurrencyManager().getCurrencySettings(selectedCurrencyType, selectedCurrencyId);
    }

    private double clamp(double amount) {
        CurrencySettings settings = settings();
        // With no settings the amount passes through unchanged.
        if (settings == null) return amount;
        double value = Math.max(amount, settings.getMinBid());
        // For a min of 100 and a max of 10000, 50 becomes 100 and 20000 becomes 10000; with a max
        // of 0, 20000 stays 20000.
        return settings.getMaxBid() > 0 ? Math.min(value, settings.getMaxBid()) : value;
    }

    /** amount, symbol, currency, min and max of the current choice. */
    private Map<String, String> placeholders() {
        Map<String, String> ph = BedrockText.amount(plugin, selectedCurrencyType, selectedCurrencyId, currentAmount);
        CurrencySettings settings = settings();
        ph.put("currency", Objects.toString(plugin.getCurrencyManager().getDisplayName(selectedCurrencyType, selectedCurrencyId), ""));
        ph.put("min", plugin.getGuiHelper().formatAmount(settings != null ? settings.getMinBid() : 0));
        // A max of 0 or less, or no settings, shows the configured no-limit text instead of a
        // number.
        ph.put("max", settings != null && settings.getMaxBid() > 0 ? plugin.getGuiHelper().formatAmount(settings.getMaxBid())
                : plugin.getGUIConfig().getString("create-gui.no-limit", "No limit"));
        return ph;
    }

    private void error(Player player, String key, String sound) {
        // The sound and the message are each gated by the player's own setting; the message gets
        // placeholders() so it can show the min and max.
        if (plugin.getPlayerSettingsManager().isSettingEnabled(player, "notification-sound")) {
            plugin.getSoundHelper().playSound(player, sound);
        }
        if (plugin.getPlayerSettingsManager().isSettingEnabled(player, "message-error")) {
            plugin.getAdventureHelperWrapper().sendMessage(player, plugin.getPrefix() + plugin.getMessage(key), placeholders());
        }
    }
}
