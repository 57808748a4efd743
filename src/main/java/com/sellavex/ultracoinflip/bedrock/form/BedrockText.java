package com.sellavex.ultracoinflip.bedrock.form;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.data.CoinFlipGame;

import java.util.HashMap;
import java.util.Map;

/**
 * Text helpers for Bedrock forms. Every configured string goes through the plugin's
 * AdventureHelperWrapper#parseToLegacy before it reaches a form builder, so item
 * names/lore/buttons/messages arrive as legacy-formatted text.
 */
public final class BedrockText {

    /**
     * Static helpers only, never instantiated.
     */
    private BedrockText() {} // static-only

    /** Convert any configured string to legacy form-safe text. */
    public static String render(SellaVex plugin, String raw) {
        return render(plugin, raw, null);
    }

    /**
     * Convert a configured string to legacy form-safe text and substitute {@code {key}}
     * placeholders. Null or empty input yields an empty string.
     */
    public static String render(SellaVex plugin, String raw, Map<String, String> placeholders) {
        // Null and "" return before the wrapper is touched, so the parser never sees empty text.
        if (raw == null || raw.isEmpty()) return "";
        try {
            return (placeholders == null)
                    ? plugin.getAdventureHelperWrapper().parseToLegacy(raw)
                    : plugin.getAdventureHelperWrapper().parseToLegacy(raw, placeholders);
        } catch (Throwable ignored) {
            // On failure the raw string is returned unconverted, so colour codes and {key}
            // placeholders appear as typed.
            return raw; // never break a form over a text conversion
        }
    }

    /** Read a string from gui.yml and render it. */
    public static String gui(SellaVex plugin, String path, String fallback) {
        return gui(plugin, path, fallback, null);
    }

    /** gui.yml string + {@code {placeholder}} substitution, rendered to legacy text. */
    public static String gui(SellaVex plugin, String path, String fallback, Map<String, String> placeholders) {
        String raw = fallback;
        // If the config read throws, the fallback is kept and still rendered.
        try { raw = plugin.getGUIConfig().getString(path, fallback); } catch (Throwable ignored) {}
        return render(plugin, raw, placeholders);
    }

    /**
     * Read a message by key, substitute {@code {placeholder}} values, and render it.
     * A missing, empty or unresolved key falls back to the supplied default.
     */
    public static String message(SellaVex plugin, String key, String fallback, Map<String, String> placeholders) {
        String raw;
        try {
            raw = plugin.getMessage(key); // an unresolved key may come back as the key itself
        } catch (Throwable ignored) {
            raw = null;
        }
        // A key echoed back unchanged counts as missing, so the fallback is shown instead of the
        // bare key.
        if (raw == null || raw.isEmpty() || raw.equals(key)) raw = fallback;
        return render(plugin, raw, placeholders);
    }

    /**
     * {@code {amount}}/{@code {symbol}} placeholder values for one currency: the formatted
     * amount and the currency symbol.
     */
    public static Map<String, String> amount(SellaVex plugin, CoinFlipGame.CurrencyType type,
                                             String currencyId, double amount) {
        Map<String, String> ph = new HashMap<>();
        // Amount and symbol are resolved separately; a failing symbol lookup still leaves the
        // amount.
        ph.put("amount", plugin.getGuiHelper().formatAmount(amount, currencyId));
        ph.put("symbol", symbol(plugin, type, currencyId));
        return ph;
    }

    /** Currency unit: prefixed " " for the others, bare for MONEY; empty when unknown. */
    public static String symbol(SellaVex plugin, CoinFlipGame.CurrencyType type, String currencyId) {
        try {
            String unit = plugin.getCurrencyManager().getUnit(type, currencyId);
            if (unit == null || unit.isEmpty()) return "";
            // MONEY units are returned as is; other units get a leading space, e.g. "Tokens"
            // becomes " Tokens".
            return (type == CoinFlipGame.CurrencyType.MONEY) ? unit : " " + unit;
        } catch (Throwable ignored) {
            // Any failure yields "", so {symbol} renders empty rather than breaking the form.
            return "";
        }
    }
}
