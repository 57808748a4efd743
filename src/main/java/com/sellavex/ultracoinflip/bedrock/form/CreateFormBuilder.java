package com.sellavex.ultracoinflip.bedrock.form;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.currency.CurrencySettings;
import com.sellavex.ultracoinflip.data.CoinFlipGame;
import com.sellavex.ultracoinflip.gui.impl.CreateCoinFlipGUI;
import com.sellavex.ultracoinflip.util.AmountParser;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;

/**
 * Bedrock form counterpart of the create menu; it only fills in GUI state and hands off to
 * applyCreate.
 */
public final class CreateFormBuilder {

    private CreateFormBuilder() {} // Static-only

    /**
     * Builds the Bedrock form equivalent of CreateCoinFlipGUI's inventory.
     *
     *   - A DROPDOWN picks the currency, and a SLIDER (when the bid range is wider than
     *     one unit) or a text INPUT (accepting K/M/B/T suffixes) sets the bid amount.
     *   - The private-game toggle is only shown when invites are enabled and the
     *     create-gui private toggle is not disabled in gui.yml.
     *   - Submitting routes through {@link CreateCoinFlipGUI#applyCreate}.
     *
     * Returns null when there are no available currencies.
     */
    public static Form build(SellaVex plugin, CreateCoinFlipGUI gui, Player player) {
        if (plugin == null || gui == null || player == null) return null;

        try {
            List<CreateCoinFlipGUI.CurrencyItem> currencies = gui.getAvailableCurrencies();
            // No currencies means no dropdown can be built, so no form is returned.
            if (currencies == null || currencies.isEmpty()) return null;
            return form(plugin, gui, player, currencies);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Form form(SellaVex plugin, CreateCoinFlipGUI gui, Player player,
                             List<CreateCoinFlipGUI.CurrencyItem> currencies) {
        // Bid limits come from the currency selected at build time; switching currency in the
        // dropdown does not change the slider range.
        int selected = selectedIndex(gui, currencies);
        CreateCoinFlipGUI.CurrencyItem current = currencies.get(selected);
        CurrencySettings settings = plugin.getCurrencyManager()
                .getCurrencySettings(current.getType(), current.getCurrencyId());
        double minBid = (settings != null) ? settings.getMinBid() : 0.0;
        // Without settings, min 0 and max -1 mean no cap: clamp() and useSlider treat a max of 0
        // or less as unlimited.
        double maxBid = (settings != null) ? settings.getMaxBid() : -1.0;

        // Seed the bid field from the amount currently held by the GUI, within the bid limits.
        double amount = clamp(gui.getCurrentAmount(), minBid, maxBid);
        Map<String, String> currencyPh = BedrockText.amount(plugin, current.getType(),
                current.getCurrencyId(), amount);

        List<String> labels = new ArrayList<>();
        for (CreateCoinFlipGUI.CurrencyItem item : currencies) {
            String displayName = plugin.getCurrencyManager().getDisplayName(item.getType(), item.getCurrencyId());
            labels.add(BedrockText.render(plugin, displayName != null ? displayName : "Unknown"));
        }

        // Slider only when the range is wider than one unit; otherwise a typed input.
        boolean useSlider = maxBid > 0 && (maxBid - minBid) >= 1.0;

        // Private toggle only when invites are enabled and it is not disabled via gui.yml.
        // Without the toggle, submissions keep whatever the GUI currently holds.
        boolean askPrivate = plugin.getCoinFlipManager().isInviteEnabled()
                && plugin.getGUIConfig().getBoolean("create-gui.private-toggle.enabled", true);
        // Read once at build time and reused when no toggle is shown.
        boolean fallbackPrivate = gui.isCreatePrivate();

        CustomForm.Builder builder = CustomForm.builder()
                .title(BedrockText.gui(plugin, "create-gui.title", "&lCreate CoinFlip", currencyPh))
                .dropdown(BedrockText.message(plugin, "dialog.currency.title", "&6&lChoose Currency", currencyPh), labels, selected);

        String amountLabel = BedrockText.message(plugin, "dialog.amount.label", "&eAmount", currencyPh);
        if (useSlider) {
            builder.slider(amountLabel, (float) minBid, (float) maxBid, step(minBid, maxBid), (float) amount);
        } else {
            String placeholder = BedrockText.gui(plugin,
                    "create-gui.custom-amount.anvil.placeholder", "Enter amount (1K, 1M, 1B, 1T)");
            builder.input(amountLabel, placeholder, plain(amount));
        }

        if (askPrivate) {
            builder.toggle(BedrockText.gui(plugin, "create-gui.private-toggle.title-private", "&6Private Game"), fallbackPrivate);
        }

        return builder.validResultHandler(response -> run(plugin, player, () -> {
            // Response values are read in the order components were added (dropdown, amount,
            // toggle); reorder both together.
            int index = response.asDropdown();
            // An invalid typed amount yields null; the slider always yields a value.
            Double chosen = useSlider ? Double.valueOf(response.asSlider()) : parse(plugin, player, response.asInput());
            if (chosen == null) return; // invalid amount -- feedback already sent by parse()
            boolean isPrivate = askPrivate ? response.asToggle() : fallbackPrivate;
            submit(plugin, gui, player, currencies, index, chosen.doubleValue(), isPrivate);
        })).build();
    }

    /**
     * Feed the choices into the GUI state and continue through applyCreate; this form
     * never creates anything itself.
     */
    private static void submit(SellaVex plugin, CreateCoinFlipGUI gui, Player player,
                               List<CreateCoinFlipGUI.CurrencyItem> currencies,
                               int index, double amount, boolean isPrivate) {
        // An out-of-range dropdown index falls back to the first currency rather than throwing.
        CreateCoinFlipGUI.CurrencyItem picked = (index >= 0 && index < currencies.size())
                ? currencies.get(index) : currencies.get(0);

        CoinFlipGame.CurrencyType type = picked.getType();
        String currencyId = picked.getCurrencyId();
        // Availability is checked again at submit time, before any GUI state is changed.
        if (!plugin.getCurrencyManager().isCurrencyEnabled(type, currencyId)
                || !plugin.getCurrencyManager().canPlayerUseCurrency(player, type, currencyId)) {
            // Currency disabled or restricted for this player: tell them why and stop.
            String reason = plugin.getCurrencyManager().getRestrictionReason(player, type, currencyId);
            String msg = plugin.getPrefix() + plugin.getMessage("restriction.cannot-use-currency");
            if (reason != null && !reason.isEmpty()) msg = msg + " " + reason;
            plugin.getAdventureHelperWrapper().sendMessage(player, msg);
            return;
        }

        // Push the form's choices into the GUI state, then continue through applyCreate.
        gui.setSelectedCurrency(type, currencyId);
        gui.setCurrentAmount(amount);
        gui.setCreatePrivate(isPrivate);
        gui.applyCreate(player);
    }

    /**
     * Parse a form amount input with AmountParser. On invalid input, plays the error sound
     * and sends the invalid-format message, each gated by the player's settings.
     *
     * @return the parsed amount, or null when the input was invalid
     */
    private static Double parse(SellaVex plugin, Player player, String input) {
        try {
            // Only IllegalArgumentException is treated as bad input; any other exception
            // propagates.
            return AmountParser.parseFormattedAmount(input);
        } catch (IllegalArgumentException e) {
            // Sound gated by notification-sound, message gated by message-error.
            if (plugin.getPlayerSettingsManager().isSettingEnabled(player, "notification-sound")) {
                plugin.getSoundHelper().playSound(player, "error.invalid-amount");
            }
            if (plugin.getPlayerSettingsManager().isSettingEnabled(player, "message-error")) {
                Map<String, String> ph = new HashMap<>();
                ph.put("input", input != null ? input : "");
                String msg = plugin.getPrefix() + plugin.getMessage("command.invalid-amount-format");
                plugin.getAdventureHelperWrapper().sendMessage(player, msg, ph);
            }
            return null;
        }
    }

    /** Index of the GUI's currently selected currency (falls back to the first entry). */
    private static int selectedIndex(CreateCoinFlipGUI gui, List<CreateCoinFlipGUI.CurrencyItem> items) {
        CoinFlipGame.CurrencyType type = gui.getSelectedCurrencyType();
        String id = gui.getSelectedCurrencyId();
        for (int i = 0; i < items.size(); i++) {
            CreateCoinFlipGUI.CurrencyItem item = items.get(i);
            // Null-safe comparison: a null selected id matches only an item whose id is also null.
            boolean sameId = id == null ? item.getCurrencyId() == null : id.equals(item.getCurrencyId());
            if (item.getType() == type && sameId) return i;
        }
        // No match, e.g. the selected currency is no longer available, selects the first entry.
        return 0;
    }

    /** Min floor, max cap only when a positive max is set. */
    private static double clamp(double amount, double minBid, double maxBid) {
        double value = amount;
        if (value < minBid) value = minBid;
        // e.g. clamp(5, 10, -1) gives 10; clamp(500, 10, 100) gives 100.
        if (maxBid > 0 && value > maxBid) value = maxBid;
        return value;
    }

    /** Power-of-ten increment aiming at about 100 slider positions across the range. */
    private static float step(double min, double max) {
        // e.g. range 0 to 1,000,000: raw 10,000 gives step 10,000 (100 positions); 0 to 5,000: raw
        // 50 gives step 10 (500 positions).
        double raw = (max - min) / 100.0;
        // Ranges up to 100 units step by whole units.
        if (raw <= 1.0) return 1.0f;
        return (float) Math.pow(10, Math.floor(Math.log10(raw)));
    }

    /** Plain, parse-friendly number for the input field (no grouping separators). */
    private static String plain(double amount) {
        // Whole numbers drop the decimals, e.g. 1500.0 gives "1500"; others keep two places, e.g.
        // 12.345 gives "12.35".
        if (amount == Math.floor(amount) && !Double.isInfinite(amount)) {
            // Locale.US keeps '.' as the decimal mark whatever the server locale.
            return String.format(Locale.US, "%.0f", amount);
        }
        return String.format(Locale.US, "%.2f", amount);
    }

    private static void run(SellaVex plugin, Player player, Runnable action) {
        // The online check runs inside the task because the player can leave before the scheduled
        // task runs.
        FoliaScheduler.runTask(plugin, player, () -> { if (player == null || !player.isOnline()) return; action.run(); });
    }
}
