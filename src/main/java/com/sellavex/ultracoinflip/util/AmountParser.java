package com.sellavex.ultracoinflip.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses typed amounts such as "1500", "2.5k", "3M", "1b", "1T". */
public final class AmountParser {

    private static final Pattern AMOUNT = Pattern.compile("(\\d+(?:\\.\\d*)?|\\.\\d+)\\s*([kmbt]?)", Pattern.CASE_INSENSITIVE);
    private static final String SUFFIXES = "kmbt";

    private AmountParser() {
    }

    /**
     * @return the amount, each suffix multiplying by a further 1000
     * @throws IllegalArgumentException when the input is missing, not a number, or not a positive
     *         finite amount
     */
    public static double parseFormattedAmount(String input) {
        Matcher m = input == null ? null : AMOUNT.matcher(input.trim());
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("Invalid amount: " + input);
        }
        String suffix = m.group(2).toLowerCase(Locale.ROOT);
        int power = suffix.isEmpty() ? 0 : SUFFIXES.indexOf(suffix) + 1;
        double amount = Double.parseDouble(m.group(1)) * Math.pow(1000, power);
        if (amount <= 0 || Double.isInfinite(amount)) {
            throw new IllegalArgumentException("Amount must be positive: " + input);
        }
        return amount;
    }
}
