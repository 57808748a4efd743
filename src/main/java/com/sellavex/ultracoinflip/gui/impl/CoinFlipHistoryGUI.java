/*
 * Shows a player's past games in a paged chest GUI. decorate clears the GUI and draws the back
 * button and fillers at once. It then loads the logs and stats on an async task and hands them
 * back to the player's thread. There, show adds one item per log on the page, plus the stats item
 * and page arrows, redraws the GUI and queues a batched inventory update. Page changes and the
 * back button open a new GUI instance through the GUI manager on a later tick.
 */
package com.sellavex.ultracoinflip.gui.impl;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.bedrock.form.BedrockText;
import com.sellavex.ultracoinflip.data.CoinFlipLog;
import com.sellavex.ultracoinflip.data.PlayerStats;
import com.sellavex.ultracoinflip.gui.InventoryButton;
import com.sellavex.ultracoinflip.gui.InventoryGUI;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The player's past games, newest first, with their stats. Logs load off the main thread.
 */
public class CoinFlipHistoryGUI extends InventoryGUI {

    private final SellaVex plugin;
    @Getter
    private final int page;

    public CoinFlipHistoryGUI(SellaVex plugin, Player player, int page) {
        this.plugin = plugin;
        // Pages start at 1; zero or a negative value becomes the first page.
        this.page = Math.max(1, page);
    }

    @Override
    protected SellaVex getPlugin() { return plugin; }

    @Override
    protected String getOpenSoundKey() { return "gui.open-history"; }

    @Override
    protected Inventory createInventory() {
        FileConfiguration cfg = plugin.getGUIConfig();
        // The title's <page> placeholder shows this page's number; the default size is 54 slots.
        return plugin.getGuiHelper().createInventory(null, cfg.getInt("history-gui.size", 54),
                cfg.getString("history-gui.title", "&lCoinFlip History &8[&7Page <page>&8]"), Map.of("page", String.valueOf(page)));
    }

    /** The player's logs, newest first, up to config {@code history.limit}. */
    public List<CoinFlipLog> loadLogs(Player player) throws Exception {
        // The query caps the rows at history.limit (default 100), so pages reach back over only
        // that many games. A database error yields an empty list rather than an exception.
        return plugin.getDatabaseManager().getLogs(player.getUniqueId(), plugin.getConfig().getInt("history.limit", 100));
    }

    public void openPage(Player player, int page) {
        plugin.getGuiManager().openGUI(new CoinFlipHistoryGUI(plugin, player, page), player);
    }

    public void openMainMenu(Player player) {
        plugin.getGuiManager().openGUI(new CoinFlipListGUI(plugin, player, 1), player);
    }

    public Map<String, String> buildStatsPlaceholders(PlayerStats stats) {
        Map<String, String> ph = new HashMap<>();
        ph.put("wins", String.valueOf(stats.getWins()));
        ph.put("losses", String.valueOf(stats.getDefeats()));
        // The win rate is formatted with the JVM default locale, so its decimal mark can differ
        // from amounts formatted by GuiHelper.
        ph.put("winrate", String.format("%.1f", stats.getWinPercentage()));
        ph.put("winstreak", String.valueOf(stats.getWinstreak()));
        ph.put("total_games", String.valueOf(stats.getTotalGames()));
        return ph;
    }

    public List<String> getStatsLoreLines() {
        return plugin.getGUIConfig().getStringList("history-gui.stats.lore");
    }

    @Override
    public void decorate(Player player) {
        reset();
        // The back button and fillers are drawn before the data arrives, so the GUI can be used
        // while the logs load.
        addItem("history-gui.back", "title", null, player, e -> later(player, () -> openMainMenu(player)));
        draw(player, "history-gui");
        // The database and stats reads run off the main thread. show runs on the player's thread,
        // and only if the player is still online. A failure is logged and leaves the first frame
        // as it is.
        FoliaScheduler.runTaskAsynchronously(plugin, () -> {
            try {
                List<CoinFlipLog> logs = loadLogs(player);
                PlayerStats stats = plugin.getCoinFlipManager().getStats(player.getUniqueId());
                FoliaScheduler.runTask(plugin, player, () -> {
                    if (player.isOnline()) show(player, logs, stats);
                });
            } catch (Exception e) {
                plugin.getLogger().warning("Could not load the coin flip history of " + player.getName() + ": " + e.getMessage());
            }
        });
    }

    private void show(Player player, List<CoinFlipLog> logs, PlayerStats stats) {
        FileConfiguration cfg = plugin.getGUIConfig();
        int perPage = Math.max(1, cfg.getInt("history-gui.items-per-page", 21));
        // Ceiling division: 45 logs at 21 per page give (45 + 20) / 21 = 3 pages. With no logs,
        // maxPage is still 1.
        int maxPage = Math.max(1, (logs.size() + perPage - 1) / perPage);
        // Page 2 starts at index 21. On a page past the last one, start lies beyond the list, so
        // no entries are drawn and only the previous arrow shows.
        int start = (page - 1) * perPage;
        List<Integer> slots = plugin.getGuiHelper().parseSlotList(cfg, "history-gui.slots");
        // Entries stop when the first of three runs out: the page size, the configured slots or
        // the logs.
        for (int i = 0; i < perPage && i < slots.size() && start + i < logs.size(); i++) {
            ItemStack item = entry(cfg, logs.get(start + i), player);
            addButton(slots.get(i), new InventoryButton().creator(p -> item));
        }
        // An empty action makes the stats item inert.
        addItem("history-gui.stats", "title", buildStatsPlaceholders(stats), player, e -> {});
        // Each arrow appears only when that neighbouring page exists.
        if (page > 1) addItem("history-gui.navigation.previous", "text", nav(page - 1, maxPage), player, e -> turn(player, page - 1));
        if (page < maxPage) addItem("history-gui.navigation.next", "text", nav(page + 1, maxPage), player, e -> turn(player, page + 1));
        // The second draw writes the new buttons over the first frame's fillers and fills the
        // remaining empty slots.
        draw(player, "history-gui");
        plugin.getInventoryUpdateBatcher().scheduleUpdate(player);
    }

    private ItemStack entry(FileConfiguration cfg, CoinFlipLog log, Player player) {
        // A game counts as a win only when the viewer is the recorded winner.
        boolean won = player.getUniqueId().equals(log.getWinnerUUID());
        Map<String, String> ph = BedrockText.amount(plugin, log.getCurrencyType(), log.getCurrencyId(), log.getAmount());
        ph.put("result", cfg.getString(won ? "history-item.placeholders.result.win-format" : "history-item.placeholders.result.lose-format",
                won ? "&a&lWIN" : "&c&lLOSE"));
        // House games show the configured house name, falling back to the GUI's bot name and then
        // "Bot". Otherwise the opponent is the other side of the log.
        String opponent = log.getGameType() == CoinFlipLog.GameType.HOUSE
                ? plugin.getConfig().getString("house.name", cfg.getString("coinflip-gui.players.bot.name", "Bot"))
                : won ? log.getLoserName() : log.getWinnerName();
        ph.put("opponent", opponent != null ? opponent : "");
        ph.put("currency", Objects.toString(plugin.getCurrencyManager().getDisplayName(log.getCurrencyType(), log.getCurrencyId()), ""));
        // The pattern comes from config, and the time is shown in the server's default time zone.
        ph.put("date", DateTimeFormatter.ofPattern(cfg.getString("history-item.placeholders.date-format", "yyyy-MM-dd HH:mm"))
                .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(log.getTimestamp())));
        return plugin.getGuiHelper().createItem("history-item", "display-name", ph, player);
    }

    private void turn(Player player, int target) {
        // The sound plays at once, while the new page opens on a later tick through later.
        plugin.getSoundHelper().playSound(player, "gui.page-change");
        later(player, () -> openPage(player, target));
    }

    private static Map<String, String> nav(int page, int maxPage) {
        Map<String, String> ph = new HashMap<>();
        ph.put("page", String.valueOf(page));
        ph.put("maxpage", String.valueOf(maxPage));
        return ph;
    }
}
