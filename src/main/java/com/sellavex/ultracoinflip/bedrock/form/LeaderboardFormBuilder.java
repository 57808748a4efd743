/*
 * Turns the leaderboard GUI's cached top entries into a Bedrock simple form and sends it through
 * the Floodgate form service. open first tries to build from the cache. When build returns null,
 * open asks the GUI to load entries, then builds and sends again inside that callback. The body
 * lists ranked rows formatted for the active filter and currency. Optional buttons change the
 * filter, change the currency or go back to the coin-flip list. Each button is paired by position
 * with a Runnable that the response handler schedules on the player.
 */
package com.sellavex.ultracoinflip.bedrock.form;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.bedrock.FloodgateFormService;
import com.sellavex.ultracoinflip.database.DatabaseManager;
import com.sellavex.ultracoinflip.gui.impl.CoinFlipListGUI;
import com.sellavex.ultracoinflip.gui.impl.LeaderboardGUI;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;

public final class LeaderboardFormBuilder {

    private LeaderboardFormBuilder() {}

    /**
     * Returns the send result when a form is ready. Otherwise it returns true as soon as loading
     * starts, even though the later send is skipped if the player leaves or the rebuild still
     * yields null.
     */
    public static boolean open(SellaVex plugin, FloodgateFormService service, LeaderboardGUI gui, Player player) {
        if (plugin == null || service == null || gui == null || player == null) return false;
        Form ready = build(plugin, gui, player);
        if (ready != null) return service.send(player, ready);

        // Entries not cached yet: load them, then send the form once available
        gui.loadEntriesForForm(() -> {
            // The callback may run after the player has quit, so it checks first; a null rebuild
            // is dropped silently.
            if (!player.isOnline()) return;
            Form loaded = build(plugin, gui, player);
            if (loaded != null) service.send(player, loaded);
        });
        return true;
    }

    public static Form build(SellaVex plugin, LeaderboardGUI gui, Player player) {
        if (plugin == null || gui == null || player == null) return null;
        try {
            List<DatabaseManager.LeaderboardEntry> entries = gui.getCachedTopEntries();
            // A null cache means the entries are not loaded yet, which is the signal open uses to
            // start loading.
            if (entries == null) return null;

            Map<String, String> ph = new HashMap<>();
            ph.put("filter", filterName(plugin, gui.getFilterType()));
            ph.put("currency", currencyName(plugin, gui));

            SimpleForm.Builder builder = SimpleForm.builder()
                    .title(BedrockText.gui(plugin, "leaderboard-gui.title", "&lUltraCoinFlip &8[Leaderboard]", ph))
                    .content(body(plugin, gui, entries, ph));

            List<Runnable> actions = new ArrayList<>();
            // The filter and currency buttons appear only when enabled in config (the default is
            // enabled) and when there is more than one option to cycle through.
            if (enabled(plugin, "leaderboard-gui.filter.enabled") && gui.getFilterOptionCount() > 1) {
                BedrockIcons.button(builder, plugin, BedrockText.gui(plugin, "leaderboard-gui.filter.title", "&6&lChange Filter", ph),
                        "leaderboard-gui.filter", "leaderboard.png");
                // Cycles the GUI's own filter state, then reopens the GUI so its view is rebuilt
                // with the new filter.
                actions.add(() -> { gui.cycleFilter(true); plugin.getGuiManager().openGUI(gui, player); });
            }
            if (enabled(plugin, "leaderboard-gui.currency.enabled") && gui.getCurrencyOptionCount() > 1) {
                BedrockIcons.button(builder, plugin, BedrockText.gui(plugin, "leaderboard-gui.currency.title", "&6&lChange Currency", ph),
                        "leaderboard-gui.currency", "coin-flip.png");
                actions.add(() -> { gui.cycleCurrency(true); plugin.getGuiManager().openGUI(gui, player); });
            }
            if (enabled(plugin, "leaderboard-gui.back.enabled")) {
                BedrockIcons.button(builder, plugin, BedrockText.gui(plugin, "leaderboard-gui.back.title", "&6&lGo Back", ph),
                        "leaderboard-gui.back", "arrow-back.png");
                // Back opens a new coin-flip list GUI at page 1.
                actions.add(() -> plugin.getGuiManager().openGUI(new CoinFlipListGUI(plugin, player, 1), player));
            }

            // Button ids index the actions list, which is filled in the same order the buttons are
            // added.
            return builder.validResultHandler(response -> {
                int clicked = response.clickedButtonId();
                if (clicked < 0 || clicked >= actions.size()) return;
                run(plugin, player, actions.get(clicked));
            }).build();
        } catch (Throwable t) {
            // Any failure returns null, which in open triggers a load and a rebuild.
            return null;
        }
    }

    private static String body(SellaVex plugin, LeaderboardGUI gui, List<DatabaseManager.LeaderboardEntry> entries, Map<String, String> ph) {
        StringBuilder text = new StringBuilder(BedrockText.message(plugin, "dialog.leaderboard.header", "&7<filter> &8| &7<currency>", ph));
        // With no entries, the body is the header, a blank line and the empty-list text.
        if (entries.isEmpty()) return text.append("\n\n").append(emptyText(plugin, ph)).toString();

        String unit = unit(plugin, gui);
        text.append('\n');
        for (int i = 0; i < entries.size(); i++) {
            DatabaseManager.LeaderboardEntry entry = entries.get(i);
            if (entry == null) continue;
            Map<String, String> row = new HashMap<>();
            // Rank is the list position plus one, counted before null entries are skipped, so a
            // null entry leaves a gap in the numbering.
            row.put("rank", String.valueOf(i + 1));
            row.put("player", entry.getPlayerName() != null ? entry.getPlayerName() : "?");
            row.put("value", value(plugin, gui, entry.getValue()));
            row.put("unit", unit);
            text.append('\n').append(BedrockText.message(plugin, "dialog.leaderboard.entry", "&6#<rank> &f<player> &8- &a<value><unit>", row));
        }
        return text.toString();
    }

    private static String emptyText(SellaVex plugin, Map<String, String> ph) {
        String raw = "&7No player data available";
        try {
            List<String> lore = plugin.getGUIConfig().getStringList("leaderboard-gui.unknown.lore");
            // Uses the first configured unknown-entry lore line when it exists and is not blank;
            // otherwise it keeps the built-in text.
            if (!lore.isEmpty() && lore.get(0) != null && !lore.get(0).trim().isEmpty()) raw = lore.get(0);
        } catch (Throwable ignored) {}
        return BedrockText.render(plugin, raw, ph);
    }

    private static String value(SellaVex plugin, LeaderboardGUI gui, double value) {
        // Count filters truncate the value to an int, so 12.0 wins shows as 12; other filters
        // format the value as a currency amount.
        return isCount(gui.getFilterType())
                ? String.valueOf((int) value)
                : plugin.getGuiHelper().formatAmount(value, gui.getCurrencyId());
    }

    private static String unit(SellaVex plugin, LeaderboardGUI gui) {
        // Count filters show no currency symbol.
        return isCount(gui.getFilterType()) ? "" : BedrockText.symbol(plugin, gui.getCurrencyType(), gui.getCurrencyId());
    }

    private static boolean isCount(String filter) {
        return "WINS".equals(filter) || "WINSTREAK".equals(filter);
    }

    private static String filterName(SellaVex plugin, String filter) {
        if (filter == null) return "";
        String fallback = defaultFilterName(filter);
        try {
            // The config key is the filter lowercased with underscores turned into hyphens, so
            // LARGEST_WIN reads leaderboard-gui.filter.names.largest-win and defaults to "Largest
            // Win".
            return plugin.getGUIConfig().getString("leaderboard-gui.filter.names." + filter.toLowerCase(Locale.ROOT).replace('_', '-'), fallback);
        } catch (Throwable t) {
            return fallback;
        }
    }

    private static String defaultFilterName(String filter) {
        switch (filter) {
            case "WINS": return "Number of Wins";
            case "PROFIT": return "Most Profit";
            case "LARGEST_WIN": return "Largest Win";
            case "WORST_PROFIT": return "Worst Profit";
            case "WINSTREAK": return "Winstreak";
            // Unknown filters show their raw value.
            default: return filter;
        }
    }

    private static String currencyName(SellaVex plugin, LeaderboardGUI gui) {
        try {
            String name = plugin.getCurrencyManager().getDisplayName(gui.getCurrencyType(), gui.getCurrencyId());
            if (name != null && !name.isEmpty()) return name;
        } catch (Throwable ignored) {}
        // Falls back to the currency type's enum name when the manager gives no name or throws,
        // and to an empty string when there is no type.
        return gui.getCurrencyType() != null ? gui.getCurrencyType().name() : "";
    }

    private static boolean enabled(SellaVex plugin, String path) {
        // Missing keys and config errors both count as enabled.
        try { return plugin.getGUIConfig().getBoolean(path, true); } catch (Throwable t) { return true; }
    }

    private static void run(SellaVex plugin, Player player, Runnable action) {
        FoliaScheduler.runTask(plugin, player, () -> {
            if (player != null && player.isOnline()) action.run();
        });
    }
}
