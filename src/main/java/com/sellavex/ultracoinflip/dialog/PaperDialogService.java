/*
 * Shows Paper native dialogs that let a player pick heads or tails, confirm a house game, choose a
 * bet amount on a slider, confirm joining a game, or pick a currency. Each public show method
 * queues a task on the player's scheduler, builds the dialog there and shows it. If building or
 * showing throws, it logs once per tag and runs the caller's fallback instead. Buttons carry
 * one-use click callbacks that queue their result back onto the player's scheduler before acting.
 * Every label goes through render, which fills placeholders, then parses tags or legacy ampersand
 * codes.
 */
package com.sellavex.ultracoinflip.dialog;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.adventure.AdventureHelper;
import com.sellavex.ultracoinflip.currency.CurrencySettings;
import com.sellavex.ultracoinflip.data.CoinFlipGame;
import com.sellavex.ultracoinflip.gui.impl.HeadsTailsSelectionGUI;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;

/**
 * Paper native-dialog implementation of {@link DialogService}.
 *
 * <p>Every dialog payload is rendered via {@link #msg}: the translated
 * message is parsed through the {@link AdventureHelper} when it carries tags
 * and the result is non-empty; otherwise it is deserialized as legacy
 * ({@code &}) text. If building or showing a dialog fails, the caller's
 * fallback is run instead.
 */
public class PaperDialogService implements DialogService {

    /**
     * Source of config, translated messages, currency settings, amount formatting, the adventure
     * parser and the logger for every dialog.
     */
    private final SellaVex plugin;

    /** Tags whose failure has already been logged, so each is only logged once. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    public PaperDialogService(SellaVex plugin) {
        this.plugin = plugin;
    }

    /**
     * Unlike the other toggles, this one defaults to false, so dialogs stay off until
     * dialog.enabled is set. Each toggle reads the config on every call and caches nothing here.
     */
    @Override
    public boolean isActive() { return plugin.getConfig().getBoolean("dialog.enabled", false); }

    @Override
    public boolean useCreateSide() { return plugin.getConfig().getBoolean("dialog.create-side", true); }

    @Override
    public boolean useAmountInput() { return plugin.getConfig().getBoolean("dialog.amount-input", true); }

    @Override
    public boolean useJoinConfirm() { return plugin.getConfig().getBoolean("dialog.join-confirm", true); }

    @Override
    public boolean useHouseConfirm() { return plugin.getConfig().getBoolean("dialog.house-confirm", true); }

    @Override
    public boolean useCurrencySelect() { return plugin.getConfig().getBoolean("dialog.currency-select", true); }

    @Override
    public void showSideChoice(Player player, CoinFlipGame.CurrencyType type, String currencyId,
                               double amount, boolean houseMode, boolean createPrivate, Runnable fallback) {
        // The null and online checks run inside the task because the player can log off between
        // scheduling and running.
        FoliaScheduler.runTask(plugin, player, () -> {
            if (player == null || !player.isOnline()) return;
            try {
                // House mode shows a yes/no confirmation that can only pick heads; otherwise the
                // player gets separate heads and tails buttons.
                Dialog dialog = houseMode
                    ? buildHouseConfirm(player, type, currencyId, amount, createPrivate)
                    : buildHeadsTails(player, type, currencyId, amount, createPrivate);
                player.showDialog(dialog);
            } catch (Throwable t) {
                warnOnce("side", t);
                if (fallback != null) fallback.run();
            }
        });
    }

    @Override
    public void showAmountSlider(Player player, CoinFlipGame.CurrencyType type, String currencyId,
                                 double currentAmount, DoubleConsumer onAmount, Runnable fallback) {
        FoliaScheduler.runTask(plugin, player, () -> {
            if (player == null || !player.isOnline()) return;
            try {
                player.showDialog(buildAmountSlider(player, type, currencyId, currentAmount, onAmount));
            } catch (Throwable t) {
                warnOnce("amount", t);
                if (fallback != null) fallback.run();
            }
        });
    }

    @Override
    public void showJoinConfirm(Player player, CoinFlipGame game, Runnable joinAction) {
        FoliaScheduler.runTask(plugin, player, () -> {
            if (player == null || !player.isOnline()) return;
            try {
                player.showDialog(buildJoinConfirm(player, game, joinAction));
            } catch (Throwable t) {
                warnOnce("join", t);
                // The join flow has no separate fallback, so a failed dialog runs the join action
                // directly and the join goes ahead without confirmation.
                if (joinAction != null) joinAction.run();
            }
        });
    }

    @Override
    public void showCurrencyPicker(Player player, List<String> displayNames, int currentIndex,
                                   IntConsumer onSelect, Runnable fallback) {
        FoliaScheduler.runTask(plugin, player, () -> {
            if (player == null || !player.isOnline()) return;
            try {
                player.showDialog(buildCurrencyPicker(player, displayNames, currentIndex, onSelect));
            } catch (Throwable t) {
                warnOnce("currency", t);
                if (fallback != null) fallback.run();
            }
        });
    }

    // ---------------------------------------------------------------------
    // Builders
    // ---------------------------------------------------------------------

    private Dialog buildHeadsTails(Player player, CoinFlipGame.CurrencyType type, String currencyId,
                                   double amount, boolean createPrivate) {
        // One placeholder map, holding amount and symbol, feeds both buttons, the title and the
        // body.
        Map<String, String> ph = amountPlaceholders(type, currencyId, amount);
        List<ActionButton> buttons = new ArrayList<>();
        buttons.add(actionButton(
            msg("dialog.side.heads", ph, player),
            msg("dialog.side.heads-tooltip", ph, player),
            (r, a) -> routeSide(player, type, currencyId, amount, false, createPrivate, true)));
        buttons.add(actionButton(
            msg("dialog.side.tails", ph, player),
            msg("dialog.side.tails-tooltip", ph, player),
            (r, a) -> routeSide(player, type, currencyId, amount, false, createPrivate, false)));
        DialogBase base = DialogBase.builder(msg("dialog.side.title", ph, player))
            .body(Collections.singletonList(DialogBody.plainMessage(msg("dialog.side.body", ph, player))))
            .build();
        DialogType dtype = DialogType.multiAction(buttons).build();
        return Dialog.create(b -> b.empty().base(base).type(dtype));
    }

    private Dialog buildHouseConfirm(Player player, CoinFlipGame.CurrencyType type, String currencyId,
                                     double amount, boolean createPrivate) {
        Map<String, String> ph = amountPlaceholders(type, currencyId, amount);
        ActionButton yes = actionButton(msg("dialog.house.confirm", ph, player), null,
            (r, a) -> routeSide(player, type, currencyId, amount, true, createPrivate, true));
        ActionButton no = actionButton(msg("dialog.house.cancel", ph, player), null,
            (r, a) -> { /* cancelled — do nothing */ });
        DialogBase base = DialogBase.builder(msg("dialog.house.title", ph, player))
            .body(Collections.singletonList(DialogBody.plainMessage(msg("dialog.house.body", ph, player))))
            .build();
        DialogType dtype = DialogType.confirmation(yes, no);
        return Dialog.create(b -> b.empty().base(base).type(dtype));
    }

    private Dialog buildAmountSlider(Player player, CoinFlipGame.CurrencyType type, String currencyId,
                                     double currentAmount, DoubleConsumer onAmount) {
        CurrencySettings cs = plugin.getCurrencyManager().getCurrencySettings(type, currencyId);
        // The slider floor is at least 1. For example, minBid 0 gives min 1; maxBid 0 then takes
        // the config fallback of 1,000,000.
        double min = Math.max(1, cs.getMinBid());
        double maxBid = cs.getMaxBid();
        if (maxBid <= 0) maxBid = plugin.getConfig().getDouble("dialog.amount.fallback-max", 1_000_000);
        // This keeps the range non-empty. For example, min 500 with maxBid 300 gives max 500 + 500
        // = 1000.
        if (maxBid <= min) maxBid = min + Math.max(1, min);
        double max = maxBid;
        double init = Math.min(Math.max(currentAmount, min), max);
        // The step is about a thousandth of the range and at least 1. For example, 1 to 1,000,000
        // gives round(999.999) = 1000, and 500 to 1000 gives round(0.5) = 1.
        float step = (float) Math.max(1, Math.round((max - min) / 1000.0));

        // The map is empty, so this dialog's texts get no amount or symbol substitution.
        Map<String, String> ph = new HashMap<>();
        NumberRangeDialogInput input = DialogInput
            .numberRange("amount", msg("dialog.amount.label", ph, player), (float) min, (float) max)
            .step(step)
            .initial((float) init)
            .width(300)
            .build();

        ActionButton confirm = actionButton(msg("dialog.amount.confirm", ph, player), null, (r, a) -> {
            // If the response has no float for the amount key, the clamped initial value is used.
            Number raw = r.getFloat("amount");
            double chosen = raw != null ? raw.doubleValue() : init;
            // The value is clamped again and rounded to a whole number of at least 1, since the
            // slider works in floats. For example, 1234.6 becomes 1235.
            double clamped = Math.min(Math.max(chosen, min), max);
            final double result = Math.max(1, Math.round(clamped));
            // The consumer runs on the player's scheduler rather than on whatever thread delivered
            // the click.
            FoliaScheduler.runTask(plugin, player, () -> onAmount.accept(result));
        });

        DialogBase base = DialogBase.builder(msg("dialog.amount.title", ph, player))
            .body(Collections.singletonList(DialogBody.plainMessage(msg("dialog.amount.body", ph, player))))
            .inputs(Collections.singletonList(input))
            .build();
        // A notice dialog has a single button, so the only way to submit the slider is this
        // confirm button.
        DialogType dtype = DialogType.notice(confirm);
        return Dialog.create(b -> b.empty().base(base).type(dtype));
    }

    private Dialog buildJoinConfirm(Player player, CoinFlipGame game, Runnable joinAction) {
        CoinFlipGame.CurrencyType type = game.getCurrencyType();
        String currencyId = game.getCurrencyId();
        Map<String, String> ph = amountPlaceholders(type, currencyId, game.getAmount());
        Player host = game.getHost();
        // If the game has no host, the player placeholder reads "?".
        ph.put("player", host != null ? host.getName() : "?");
        ActionButton yes = actionButton(msg("dialog.join.confirm", ph, player), null,
            (r, a) -> FoliaScheduler.runTask(plugin, player, joinAction));
        ActionButton no = actionButton(msg("dialog.join.cancel", ph, player), null,
            (r, a) -> { /* cancelled — do nothing */ });
        DialogBase base = DialogBase.builder(msg("dialog.join.title", ph, player))
            .body(Collections.singletonList(DialogBody.plainMessage(msg("dialog.join.body", ph, player))))
            .build();
        DialogType dtype = DialogType.confirmation(yes, no);
        return Dialog.create(b -> b.empty().base(base).type(dtype));
    }

    private Dialog buildCurrencyPicker(Player player, List<String> displayNames, int currentIndex,
                                       IntConsumer onSelect) {
        List<ActionButton> buttons = new ArrayList<>();
        // There is one button per display name, in list order. The index handed to onSelect is the
        // button's position in displayNames.
        for (int i = 0; i < displayNames.size(); i++) {
            final int index = i;
            // The entry at currentIndex gets a green arrow prefix. If currentIndex is out of
            // range, no entry is marked.
            String prefix = i == currentIndex ? "&a► " : "&f";
            // Passing null placeholders skips substitution, but PlaceholderAPI and tag or legacy
            // parsing still apply to the name.
            Component label = render(prefix + displayNames.get(i), null, player);
            buttons.add(actionButton(label, null,
                (r, a) -> FoliaScheduler.runTask(plugin, player, () -> onSelect.accept(index))));
        }
        Map<String, String> ph = new HashMap<>();
        DialogBase base = DialogBase.builder(msg("dialog.currency.title", ph, player))
            .body(Collections.singletonList(DialogBody.plainMessage(msg("dialog.currency.body", ph, player))))
            .build();
        DialogType dtype = DialogType.multiAction(buttons).build();
        return Dialog.create(b -> b.empty().base(base).type(dtype));
    }

    /** Apply the selection through the heads/tails selection GUI. */
    private void routeSide(Player player, CoinFlipGame.CurrencyType type, String currencyId,
                           double amount, boolean houseMode, boolean createPrivate, boolean heads) {
        // A new selection GUI is made for each click and given the flags, then applyChoice runs
        // right away with the chosen side.
        FoliaScheduler.runTask(plugin, player, () -> {
            if (player == null || !player.isOnline()) return;
            HeadsTailsSelectionGUI gui = new HeadsTailsSelectionGUI(
                plugin, player, type, currencyId, amount, null);
            gui.setHouseMode(houseMode);
            gui.setCreatePrivate(createPrivate);
            gui.applyChoice(player, heads);
        });
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private ActionButton actionButton(Component label, Component tooltip,
                                      DialogActionCallback callback) {
        ActionButton.Builder b = ActionButton.builder(label);
        if (tooltip != null) b = b.tooltip(tooltip);
        // Every button built here carries a one-use custom-click callback.
        return b.action(DialogAction.customClick(callback, oneUse())).build();
    }

    private ClickCallback.Options oneUse() {
        // With one use, the callback runs at most once, and a repeated click on the same button
        // does nothing. Its lifetime is Adventure's default.
        return ClickCallback.Options.builder()
            .uses(1)
            .lifetime(ClickCallback.DEFAULT_LIFETIME)
            .build();
    }

    private Map<String, String> amountPlaceholders(CoinFlipGame.CurrencyType type,
                                                   String currencyId, double amount) {
        Map<String, String> ph = new HashMap<>();
        // The amount is formatted by the GUI helper for this currency id; the symbol comes from
        // the currency unit.
        ph.put("amount", plugin.getGuiHelper().formatAmount(amount, currencyId));
        ph.put("symbol", symbol(type, currencyId));
        return ph;
    }

    private String symbol(CoinFlipGame.CurrencyType type, String currencyId) {
        String raw = plugin.getCurrencyManager().getUnit(type, currencyId);
        // A missing or empty unit yields no symbol. Otherwise the money unit is used as is, and
        // any other unit gets a leading space.
        if (raw == null || raw.isEmpty()) return "";
        // prepend a space for non-money currencies.
        return type == CoinFlipGame.CurrencyType.MONEY ? raw : " " + raw;
    }

    /**
     * Resolve a message key to a rendered Component.
     *
     * <pre>
     *   raw = getMessage(key)
     *   -&gt; replace {@code <name>} placeholders
     *   -&gt; PlaceholderAPI.setPlaceholders (if a player + soft-dep)
     *   -&gt; if raw contains {@code <} AND AdventureHelper.parse(raw) is non-empty
     *      -&gt; return the parsed Component
     *   -&gt; else: legacyAmpersand.deserialize(raw)
     * </pre>
     */
    private Component msg(String key, Map<String, String> placeholders, Player player) {
        // A null message becomes an empty string in render, so a missing key still yields a blank
        // component.
        String raw = plugin.getMessage(key);
        return render(raw, placeholders, player);
    }

    /** Direct render of a raw translation string. Same strategy as {@link #msg}. */
    private Component render(String raw, Map<String, String> placeholders, Player player) {
        if (raw == null) raw = "";
        String text = raw;
        if (placeholders != null) {
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                // Each key is replaced as a literal <key> before any tag parsing, so its value
                // stays out of the tag parser's way. For example, <amount> with 1,000 becomes
                // 1,000. A value that itself contains '<' is parsed as tags afterwards.
                text = text.replace("<" + e.getKey() + ">", e.getValue() == null ? "" : e.getValue());
            }
        }
        // PlaceholderAPI runs only when there is a player and the plugin reports it as available.
        // Any failure leaves the text as it was.
        if (player != null && plugin.isPlaceholderAPI()) {
            try { text = PlaceholderAPI.setPlaceholders(player, text); }
            catch (Throwable ignored) { /* placeholder lookup is best-effort */ }
        }
        // Only text containing '<' is tried as tags. A null or blank parse result, or a parse
        // failure, falls through to legacy. For example, "&aHello" skips parsing and becomes green
        // legacy text.
        if (text.indexOf('<') >= 0) {
            AdventureHelper ah = plugin.getAdventureHelper();
            if (ah != null) {
                try {
                    Component c = ah.parse(text);
                    if (c != null &&
                        !PlainTextComponentSerializer.plainText().serialize(c).trim().isEmpty()) {
                        return c;
                    }
                } catch (Throwable ignored) { /* parse failure -> fallback below */ }
            }
        }
        // Ampersand colour codes are read here. Tags still left in the text are not parsed and
        // stay as literal text.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    private void warnOnce(String tag, Throwable t) {
        // add returns true only for the first failure of each tag (side, amount, join, currency),
        // so each is logged once. The concurrent set tolerates tasks running on different threads.
        if (warned.add(tag)) {
            plugin.getLogger().warning("[Dialog] " + tag + " dialog failed, falling back to chest UI: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }
}
