/*
 * Builds a Bedrock simple form that mirrors the coin-flip history GUI. It loads the viewer's logs
 * from the GUI and shows one page of them as buttons, then adds previous, next and back buttons
 * where they apply. Each time a button is added, a matching Runnable is pushed onto a list, so the
 * clicked button id selects its action. The response handler runs that action on the player's
 * scheduler, and only if the player is still online. The coin-flip manager's stats fill the form
 * body, and any failure while building yields null instead of a form.
 */
package com.sellavex.ultracoinflip.bedrock.form;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.data.CoinFlipLog;
import com.sellavex.ultracoinflip.data.PlayerStats;
import com.sellavex.ultracoinflip.gui.impl.CoinFlipHistoryGUI;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;

public final class HistoryFormBuilder {

    private HistoryFormBuilder() {}

    /**
     * Returns null when any argument is null, when the GUI returns no log list, or when building
     * throws, so callers must handle a missing form.
     */
    public static Form build(SellaVex plugin, CoinFlipHistoryGUI gui, Player player) {
        if (plugin == null || gui == null || player == null) return null;
        try {
            return form(plugin, gui, player);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Form form(SellaVex plugin, CoinFlipHistoryGUI gui, Player player) throws Exception {
        List<CoinFlipLog> logs = gui.loadLogs(player);
        if (logs == null) return null;

        FileConfiguration cfg = plugin.getGUIConfig();
        int perPage = Math.max(1, cfg.getInt("history-gui.items-per-page", 21));
        // The page count rounds up and is at least 1: 45 logs at 21 per page give ceil(2.14) = 3,
        // and an empty log list still gives 1 page.
        int maxPage = Math.max(1, (int) Math.ceil((double) logs.size() / perPage));
        // Clamps the GUI's stored page into 1..maxPage, so a stale page past the end shows the
        // last page; with 3 pages, page 5 becomes 3 and start becomes 42.
        int page = Math.min(Math.max(1, gui.getPage()), maxPage);
        int start = (page - 1) * perPage;

        // Button index -> action, in the same order the buttons are added
        List<Runnable> actions = new ArrayList<>();
        SimpleForm.Builder builder = SimpleForm.builder()
                .title(BedrockText.gui(plugin, "history-gui.title", "&lCoinFlip History &8[&7Page <page>&8]", pagePlaceholders(page, maxPage)))
                .content(stats(plugin, gui, player));

        // Stops at the list end or the page end, whichever comes first; null logs are skipped
        // without adding a button or an action, which keeps the two lists aligned.
        for (int i = start; i < logs.size() && i < start + perPage; i++) {
            CoinFlipLog log = logs.get(i);
            if (log == null) continue;
            BedrockIcons.button(builder, plugin, entry(plugin, cfg, log, player.getUniqueId()), "history-item", "history.png");
            // Entry buttons have no per-entry action; clicking one just reopens the same history
            // GUI.
            actions.add(() -> plugin.getGuiManager().openGUI(gui, player));
        }

        if (page > 1) {
            BedrockIcons.button(builder, plugin, BedrockText.gui(plugin, "history-gui.navigation.previous.text", "&cPrevious &8(&e<page>&8)", pagePlaceholders(page - 1, maxPage)),
                    "history-gui.navigation.previous", "arrow-back.png");
            actions.add(() -> turnPage(plugin, gui, player, page - 1));
        }
        // Next appears only when logs remain past this page: with 42 logs at 21 per page, page 2
        // has start 21, and 21 + 21 is not below 42, so no next button is shown.
        if (start + perPage < logs.size()) {
            BedrockIcons.button(builder, plugin, BedrockText.gui(plugin, "history-gui.navigation.next.text", "&aNext Page &8(&e<page>&8)", pagePlaceholders(page + 1, maxPage)),
                    "history-gui.navigation.next", "arrow-next.png");
            actions.add(() -> turnPage(plugin, gui, player, page + 1));
        }
        if (cfg.getBoolean("history-gui.back.enabled", true)) {
            BedrockIcons.button(builder, plugin, BedrockText.gui(plugin, "history-gui.back.title", "&c&lBack to Main Menu"),
                    "history-gui.back", "arrow-back.png");
            actions.add(() -> gui.openMainMenu(player));
        }

        return builder.validResultHandler(response -> {
            int clicked = response.clickedButtonId();
            // Ignores any id that has no matching action in the list.
            if (clicked < 0 || clicked >= actions.size()) return;
            run(plugin, player, actions.get(clicked));
        }).build();
    }

    private static void turnPage(SellaVex plugin, CoinFlipHistoryGUI gui, Player player, int target) {
        if (plugin.getSoundHelper() != null) plugin.getSoundHelper().playSound(player, "gui.page-change");
        gui.openPage(player, target);
    }

    /**
     * The body is the configured stats title followed by one rendered line per stats lore line
     * from the GUI. A missing stats record or any error yields an empty body rather than failing
     * the whole form.
     */
    private static String stats(SellaVex plugin, CoinFlipHistoryGUI gui, Player player) {
        try {
            PlayerStats stats = plugin.getCoinFlipManager().getStats(player.getUniqueId());
            if (stats == null) return "";
            Map<String, String> placeholders = gui.buildStatsPlaceholders(stats);
            StringBuilder body = new StringBuilder(BedrockText.gui(plugin, "history-gui.stats.title", "&6&lYour Statistics"));
            for (String line : gui.getStatsLoreLines()) {
                body.append('\n').append(BedrockText.render(plugin, line, placeholders));
            }
            return body.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    private static String entry(SellaVex plugin, FileConfiguration cfg, CoinFlipLog log, UUID viewer) {
        // A null winner counts as a loss for the viewer.
        boolean won = log.getWinnerUUID() != null && log.getWinnerUUID().equals(viewer);
        boolean bot = log.getGameType() == CoinFlipLog.GameType.HOUSE;
        Map<String, String> placeholders = BedrockText.amount(plugin, log.getCurrencyType(), log.getCurrencyId(), log.getAmount());
        placeholders.put("result", cfg.getString(won ? "history-item.placeholders.result.win-format" : "history-item.placeholders.result.lose-format",
                won ? "&a&lWIN" : "&c&lLOSE"));
        placeholders.put("opponent", opponent(plugin, cfg, log, won, bot));
        placeholders.put("date", date(cfg, log.getTimestamp()));

        return BedrockText.gui(plugin, "history-item.display-name", "&6<result> &f- &e<amount><symbol> &7vs &b<opponent>", placeholders)
                + "\n" + BedrockText.render(plugin, "&7<date>", placeholders);
    }

    private static String opponent(SellaVex plugin, FileConfiguration cfg, CoinFlipLog log, boolean won, boolean bot) {
        // House games use the main config's house name, falling back to the GUI config's bot name
        // and then to "Bot".
        if (bot) return plugin.getConfig().getString("house.name", cfg.getString("coinflip-gui.players.bot.name", "Bot"));
        // The opponent is whoever the viewer was not: the loser's name on a win and the winner's
        // on a loss, with a null name shown as empty.
        String name = won ? log.getLoserName() : log.getWinnerName();
        return name != null ? name : "";
    }

    private static String date(FileConfiguration cfg, long timestamp) {
        String pattern = cfg.getString("history-item.placeholders.date-format", "yyyy-MM-dd HH:mm");
        try {
            // Formats the epoch-millisecond timestamp in the server's default zone; if the
            // configured pattern is invalid, the catch retries with yyyy-MM-dd HH:mm.
            return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(timestamp));
        } catch (Throwable t) {
            return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(timestamp));
        }
    }

    private static Map<String, String> pagePlaceholders(int page, int maxPage) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("page", String.valueOf(page));
        placeholders.put("maxpage", String.valueOf(maxPage));
        return placeholders;
    }

    /**
     * Defers the action through FoliaScheduler for this player and drops it if the player has gone
     * offline by the time it runs.
     */
    private static void run(SellaVex plugin, Player player, Runnable action) {
        FoliaScheduler.runTask(plugin, player, () -> {
            if (player != null && player.isOnline()) action.run();
        });
    }
}
