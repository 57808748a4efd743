package com.sellavex.ultracoinflip.commands;

import com.sellavex.ultracoinflip.SellaVex;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Post-processor for command syntax strings that swaps the English
 * placeholders / usage prefix for translated counterparts pulled from the
 * active locale via {@code syntax.placeholder.<key>} and
 * {@code syntax.usage-prefix} entries. Missing keys fall through to the
 * English source.
 */
public final class SyntaxLocalizer {

    /**
     * Matches one bracketed token with no brackets inside, so "<amount> [player]" gives two
     * matches; mismatched pairs like "<x]" also match, and parentheses never do.
     */
    private static final Pattern TOKEN_PATTERN =
            Pattern.compile("([<\\[])([^<>\\[\\]]+)([>\\]])");

    private final SellaVex plugin;

    public SyntaxLocalizer(SellaVex plugin) {
        this.plugin = plugin;
    }

    /** Translated "Usage:" equivalent. */
    public String usagePrefix() {
        String msg = plugin.getMessage("syntax.usage-prefix");
        // getMessage may echo the key back when it is absent, so an echoed key, null or empty all
        // mean untranslated.
        if (msg == null || msg.equals("syntax.usage-prefix") || msg.isEmpty()) return "Usage:";
        return msg;
    }

    /**
     * Walk the syntax string and replace each placeholder's name portion
     * (the text between angle/square brackets) with a translation pulled
     * from the locale. Brackets themselves stay.
     *
     * <p>Parenthesised {@code (a|b)} groups pass through untouched; their
     * inner option literals aren't translated.
     */
    public String localize(String syntax) {
        if (syntax == null || syntax.isEmpty()) return syntax;
        Matcher m = TOKEN_PATTERN.matcher(syntax);
        StringBuffer out = new StringBuffer(syntax.length());
        while (m.find()) {
            String opening = m.group(1);
            String name = m.group(2);
            String closing = m.group(3);
            String translated = lookup(name);
            // quoteReplacement keeps any "$" or "\" in a translation literal instead of reading it
            // as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(opening + translated + closing));
        }
        m.appendTail(out);
        return out.toString();
    }

    private String lookup(String rawName) {
        String canonical = canonicalKey(rawName);
        String key = "syntax.placeholder." + canonical;
        String msg = plugin.getMessage(key);
        if (msg == null || msg.equals(key) || msg.isEmpty()) return rawName;
        return msg;
    }

    /**
     * Normalise a placeholder token to its lookup key. Most tokens are
     * identity-mapped ({@code message} → {@code message}); the one
     * exception is {@code on|off}, which uses a single {@code mode} key
     * in the locale file.
     */
    private static String canonicalKey(String token) {
        // Locale.ROOT keeps lowercasing stable on servers whose default locale maps letters such
        // as "I" differently.
        String lower = token.trim().toLowerCase(Locale.ROOT);
        return switch (lower) {
            case "on|off" -> "mode";
            default -> lower;
        };
    }
}
