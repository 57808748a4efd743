/*
 * Shows the top entries for one of four ranking filters and one enabled CoinsEngine currency.
 * decorate draws its buttons at once. When no entries are cached, it draws without them and starts
 * loadEntriesForForm, and once the result lands on the player's thread it decorates again and
 * schedules an inventory update. Changing the filter or the currency clears the cache, and a load
 * that finishes after such a change is dropped without being cached or calling its callback.
 * loadEntriesForForm takes any completion callback; decorate uses it to redraw.
 */
package com.sellavex.ultracoinflip.gui.impl;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.bedrock.form.BedrockText;
import com.sellavex.ultracoinflip.data.CoinFlipGame;
import com.sellavex.ultracoinflip.database.DatabaseManager;
import com.sellavex.ultracoinflip.gui.GuiHelper;
import com.sellavex.ultracoinflip.gui.InventoryButton;
import com.sellavex.ultracoinflip.gui.InventoryGUI;
import com.sellavex.ultracoinflip.util.FoliaScheduler;
import com.sellavex.ultracoinflip.util.MaterialHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Top players by filter and currency; the entries load off the main thread and stay cached
 * until the filter or currency changes.
 */
public class LeaderboardGUI extends InventoryGUI {

    /**
     * The filter field indexes this array; each name is sent to the database as the filter type
     * and, in lower case with dashes, forms a GUI config key.
     */
    private static final String[] FILTERS = {"WINS", "PROFIT", "LARGEST_WIN", "WORST_PROFIT"};

    private final SellaVex plugin;
    private final Player player;
    /**
     * Fixed at construction and possibly empty, in which case getCurrencyId returns null.
     */
    private final List<String> currencyIds;
    /**
     * filter and currency are indexes into FILTERS and currencyIds, both starting at 0.
     */
    private int filter;
    private int currency;
    /** Null until the entries of the current filter and currency are loaded. */
    @Getter
    private List<DatabaseManager.LeaderboardEntry> cachedTopEntries;

    public LeaderboardGUI(SellaVex plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.currencyIds = plugin.getCurrencyManager().getEnabledCoinsEngineCurrencyIds();
    }

    @Override
    protected SellaVex getPlugin() { return plugin; }

    @Override
    protected String getOpenSoundKey() { return "gui.open-leaderboard"; }

    @Override
    protected Inventory createInventory() {
        FileConfiguration cfg = plugin.getGUIConfig();
        return plugin.getGuiHelper().createInventory(null, cfg.getInt("leaderboard-gui.size", 54),
                cfg.getString("leaderboard-gui.title", "&lUltraCoinFlip &8[Leaderboard]"), placeholders());
    }

    public String getFilterType() { return FILTERS[filter]; }

    public CoinFlipGame.CurrencyType getCurrencyType() { return CoinFlipGame.CurrencyType.COINSENGINE; }

    public String getCurrencyId() { return currencyIds.isEmpty() ? null : currencyIds.get(currency); }

    public int getFilterOptionCount() { return FILTERS.length; }

    public int getCurrencyOptionCount() { return currencyIds.size(); }

    public void cycleFilter(boolean forward) {
        // floorMod wraps in both directions, so going backward from 0 gives 3 rather than -1.
        filter = Math.floorMod(filter + (forward ? 1 : -1), FILTERS.length);
        cachedTopEntries = null;
    }

    public void cycleCurrency(boolean forward) {
        // Needs at least one currency, because floorMod by a size of 0 throws ArithmeticException;
        // the GUI offers this button only when there is more than one currency.
        currency = Math.floorMod(currency + (forward ? 1 : -1), currencyIds.size());
        cachedTopEntries = null;
    }

    /**
     * Loads the entries of the current filter and currency, then caches them and runs done on the
     * player's thread, unless the filter or currency changed meanwhile.
     */
    public void loadEntriesForForm(Runnable done) {
        // Captured on the calling thread, used both for the query and for the staleness check once
        // the load returns.
        String filterType = getFilterType();
        String currencyId = getCurrencyId();
        int days = plugin.getConfig().getInt("leaderboard.period-days", 0);
        // For 7 days this is now minus 604,800,000 ms; the long literal keeps the product from
        // overflowing an int. 0 or less means no time bound.
        long since = days > 0 ? System.currentTimeMillis() - days * 86_400_000L : 0;
        int limit = plugin.getConfig().getInt("leaderboard.limit", 10);
        FoliaScheduler.runTaskAsynchronously(plugin, () -> {
            List<DatabaseManager.LeaderboardEntry> entries;
            try {
                // A failure is logged and turned into an empty list, so the cache becomes non-null
                // and decorate shows the unknown item instead of starting another load.
                entries = plugin.getDatabaseManager().getLeaderboard(filterType, getCurrencyType(), currencyId, since, limit);
            } catch (Exception e) {
                plugin.getLogger().warning("Could not load the leaderboard: " + e.getMessage());
                entries = Collections.emptyList();
            }
            List<DatabaseManager.LeaderboardEntry> loaded = entries;
            // Switches back to the player's thread before the GUI state is touched.
            FoliaScheduler.runTask(plugin, player, () -> {
                // A result for an older filter or currency is dropped. Under the GUI, the decorate
                // that follows each cycle has already started a load for the new choice.
                if (!filterType.equals(getFilterType()) || !Objects.equals(currencyId, getCurrencyId())) return;
                cachedTopEntries = loaded;
                done.run();
            });
        });
    }

    @Override
    public void decorate(Player viewer) {
        reset();
        Map<String, String> ph = placeholders();
        // Cycling clears the cache, so the decorate that follows starts a fresh load.
        addItem("leaderboard-gui.filter", "title", ph, viewer, e -> {
            cycleFilter(true);
            plugin.getSoundHelper().playSound(viewer, "gui.click");
            decorate(viewer);
        });
        // Shown only with more than one currency, since cycling a single one changes nothing.
        if (currencyIds.size() > 1) {
            addItem("leaderboard-gui.currency", "title", ph, viewer, e -> {
                cycleCurrency(true);
                plugin.getSoundHelper().playSound(viewer, "gui.click");
                decorate(viewer);
            });
        }
        addItem("leaderboard-gui.back", "title", ph, viewer, e -> open(viewer, new CoinFlipListGUI(plugin, viewer, 1)));
        List<DatabaseManager.LeaderboardEntry> entries = cachedTopEntries;
        // Draws without entries, loads them, then decorates again with the cache set and schedules
        // an update for the open inventory.
        if (entries == null) {
            draw(viewer, "leaderboard-gui");
            loadEntriesForForm(() -> {
                decorate(viewer);
                plugin.getInventoryUpdateBatcher().scheduleUpdate(viewer);
            });
            return;
        }
        // An empty result gets a placeholder item whose click does nothing.
        if (entries.isEmpty()) addItem("leaderboard-gui.unknown", "title", ph, viewer, e -> {});
        FileConfiguration cfg = plugin.getGUIConfig();
        GuiHelper helper = plugin.getGuiHelper();
        // WINS shows the value as an integer count with an empty unit, so a value of 12.0 shows as
        // "12"; the other filters show a formatted amount with the currency symbol.
        boolean count = "WINS".equals(getFilterType());
        String unit = count ? "" : BedrockText.symbol(plugin, getCurrencyType(), getCurrencyId());
        List<Integer> slots = helper.parseSlotList(cfg, "leaderboard-gui.slots");
        // Entries beyond the configured slot count are not shown.
        for (int i = 0; i < entries.size() && i < slots.size(); i++) {
            DatabaseManager.LeaderboardEntry entry = entries.get(i);
            Map<String, String> row = new HashMap<>(ph);
            row.put("rank", String.valueOf(i + 1));
            // A missing name shows as "?", and a missing UUID passes null in place of an offline
            // player.
            row.put("player", entry.getPlayerName() != null ? entry.getPlayerName() : "?");
            row.put("value", count ? String.valueOf((int) entry.getValue()) : helper.formatAmount(entry.getValue(), getCurrencyId()));
            row.put("unit", unit);
            ItemStack head = helper.createPlayerHead(
                    MaterialHelper.parseMaterial(cfg.getString("leaderboard-gui.entry.material", "PLAYER_HEAD"), MaterialHelper.getPlayerHeadMaterial()),
                    entry.getUuid() != null ? Bukkit.getOfflinePlayer(entry.getUuid()) : null, "", true,
                    plugin.getAdventureHelperWrapper().parseToLegacy(cfg.getString("leaderboard-gui.entry.display-name", "#<rank> <player>"), row, viewer),
                    helper.createLore(cfg.getStringList("leaderboard-gui.entry.lore"), row, viewer), "leaderboard-gui.entry", cfg);
            // These buttons have a creator but no consumer, so the entries are display-only.
            addButton(slots.get(i), new InventoryButton().creator(p -> head));
        }
        draw(viewer, "leaderboard-gui");
    }

    /** filter and currency names. */
    private Map<String, String> placeholders() {
        String filterType = getFilterType();
        Map<String, String> ph = new HashMap<>();
        // LARGEST_WIN looks up leaderboard-gui.filter.names.largest-win, and the raw filter name
        // is used when that key is missing.
        ph.put("filter", plugin.getGUIConfig().getString(
                "leaderboard-gui.filter.names." + filterType.toLowerCase(Locale.ROOT).replace('_', '-'), filterType));
        ph.put("currency", Objects.toString(plugin.getCurrencyManager().getDisplayName(getCurrencyType(), getCurrencyId()), ""));
        return ph;
    }
}
