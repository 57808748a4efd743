/*
 * Builds a chest inventory that shows one target player's coin flip statistics to a viewing
 * player, laid out from the "stats-gui" section of the GUI config. createInventory reads the title
 * and size, and decorate places filler, loading items and an optional back button, then renders at
 * once so the viewer never waits on data. Statistics are then fetched off the main thread, and
 * control returns to the viewer's scheduler, where populateStats registers the real items and the
 * inventory is rendered again. buildCurrencyList decides which currencies get a slot and in what
 * order, and the slot numbers are re-read from the same config object in both passes so they line
 * up.
 */
package com.sellavex.ultracoinflip.gui.impl;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.data.CoinFlipGame;
import com.sellavex.ultracoinflip.data.PlayerStats;
import com.sellavex.ultracoinflip.gui.InventoryButton;
import com.sellavex.ultracoinflip.gui.InventoryGUI;
import com.sellavex.ultracoinflip.util.FoliaScheduler;
import com.sellavex.ultracoinflip.util.MaterialHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The player who sees the menu (viewer) and the player whose numbers are shown (targetUuid,
 * targetName) are kept apart, so one player can inspect another's stats.
 */
public class StatsGUI extends InventoryGUI {

    private final SellaVex plugin;
    private final Player viewer;
    private final UUID targetUuid;
    private final String targetName;
    /**
     * Refreshed at the start of createInventory and decorate, so a config reload takes effect the
     * next time the menu is built or redrawn.
     */
    private FileConfiguration guiConfig;

    /**
     * Only stores references; nothing is read or rendered until the GUI framework calls
     * createInventory and decorate.
     */
    public StatsGUI(SellaVex plugin, Player viewer, UUID targetUuid, String targetName) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
    }

    @Override
    protected SellaVex getPlugin() {
        return plugin;
    }

    @Override
    protected String getOpenSoundKey() {
        return "gui.open-stats";
    }

    @Override
    protected Inventory createInventory() {
        guiConfig = plugin.getGUIConfig();
        FileConfiguration guiCfg = guiConfig;
        // The <player> token in the title is replaced with targetName, not the viewer's name, so
        // the header always names whose stats are shown.
        String titleTemplate = guiCfg.getString("stats-gui.title", "&lUltraCoinFlip &8[<player>]");
        int size = guiCfg.getInt("stats-gui.size", 27);
        Map<String, String> titlePlaceholders = new HashMap<>();
        titlePlaceholders.put("player", targetName);
        // A null holder is passed; the inventory's size comes straight from config, so a value
        // that is not a valid chest size is passed through unchecked here.
        return plugin.getGuiHelper().createInventory(null, size, titleTemplate, titlePlaceholders);
    }

    @Override
    public void decorate(Player player) {
        // Bails out for a missing or logged-off player, because every later step draws into an
        // inventory that player would be viewing.
        if (player == null || !player.isOnline()) return;
        Inventory inventory = getInventory();
        if (inventory == null) return;

        guiConfig = plugin.getGUIConfig();
        final FileConfiguration guiCfg = guiConfig;
        // Clearing first keeps buttons from a previous decorate call from lingering in slots whose
        // layout may have changed in config.
        getButtonMap().clear();

        boolean fillerEnabled = guiCfg.getBoolean("stats-gui.filler.enabled", true);
        ItemStack filler = null;
        if (fillerEnabled) {
            String fillerMaterialName = guiCfg.getString("stats-gui.filler.material", "BLACK_STAINED_GLASS_PANE");
            // Fallback chain: the configured material, then black glass pane by name, then
            // whatever glass pane MaterialHelper supplies, so a typo in config still yields a
            // filler item.
            filler = MaterialHelper.createItemStack(fillerMaterialName);
            if (filler == null) {
                filler = MaterialHelper.createItemStack("BLACK_STAINED_GLASS_PANE");
            }
            if (filler == null) {
                filler = MaterialHelper.getGlassPaneItem();
            }
            ItemMeta fillerMeta = filler.getItemMeta();
            if (fillerMeta != null) {
                String fillerDisplayName = guiCfg.getString("stats-gui.filler.display-name", " ");
                plugin.getGuiHelper().setDisplayName(fillerMeta, fillerDisplayName);
                plugin.getGuiHelper().applyItemProperties(fillerMeta, "stats-gui.filler", guiCfg);
                filler.setItemMeta(fillerMeta);
            }
        }

        // Defaults fit a 27-slot chest: overall, head and ranking on the top row at 1, 4 and 7,
        // currencies across the middle row 10 to 16, back button at 22.
        int playerHeadSlot = guiCfg.getInt("stats-gui.player-head.slot", 4);
        int overallSlot = guiCfg.getInt("stats-gui.overall.slot", 1);
        int rankingSlot = guiCfg.getInt("stats-gui.ranking.slot", 7);
        int backSlot = guiCfg.getInt("stats-gui.back.slot", 22);
        boolean backEnabled = guiCfg.getBoolean("stats-gui.back.enabled", true);
        int startSlot = guiCfg.getInt("stats-gui.currency-stats.start-slot", 10);
        int endSlot = guiCfg.getInt("stats-gui.currency-stats.end-slot", 16);

        // Slots reserved for content, so no filler pass lands on them; with the defaults that is
        // 11 slots, leaving 16 for filler in a 27-slot chest.
        Set<Integer> excludedSlots = new HashSet<>();
        excludedSlots.add(playerHeadSlot);
        excludedSlots.add(overallSlot);
        excludedSlots.add(rankingSlot);
        if (backEnabled) excludedSlots.add(backSlot);
        // The currency range is inclusive; if start-slot is greater than end-slot nothing is
        // reserved and no currency items are placed either.
        for (int i = startSlot; i <= endSlot; i++) {
            excludedSlots.add(i);
        }

        boolean mainFillerRendered = false;
        final ItemStack finalFiller = filler;
        if (fillerEnabled && finalFiller != null) {
            List<Integer> fillerSlotsList = plugin.getGuiHelper().parseSlotList(guiCfg, "stats-gui.filler.slots");
            // Three cases: no slots key at all fills every non-reserved slot; a key listing slots
            // fills only those; a key present but empty falls into the else branch with nothing to
            // iterate, so no main filler appears.
            if (fillerSlotsList.isEmpty() && !guiCfg.contains("stats-gui.filler.slots")) {
                for (int i = 0; i < inventory.getSize(); i++) {
                    if (!excludedSlots.contains(i)) {
                        inventory.setItem(i, finalFiller);
                        mainFillerRendered = true;
                    }
                }
            } else {
                for (Integer slot : fillerSlotsList) {
                    // Listed slots outside the inventory are skipped rather than letting setItem
                    // fail on a bad index.
                    if (slot != null && slot >= 0 && slot < inventory.getSize()) {
                        if (!excludedSlots.contains(slot)) {
                            inventory.setItem(slot, finalFiller);
                            mainFillerRendered = true;
                        }
                    }
                }
            }
        }
        // True only if the main filler actually placed at least one item, so the currency row gets
        // filler only when the rest of the menu is filled too.
        final boolean fillCurrencyLeftovers = mainFillerRendered;

        // Extra filler sections get the same reserved set, so they cannot cover the head, overall,
        // ranking, back or currency slots.
        plugin.getGuiHelper().applyExtraFillers(inventory, guiCfg, "stats-gui", excludedSlots);

        String loadingMaterialName = guiCfg.getString("stats-gui.loading.material", "BARRIER");
        // An unknown loading material falls back to a barrier item.
        Material loadingMaterial = MaterialHelper.parseMaterial(loadingMaterialName, MaterialHelper.getBarrierMaterial());
        String loadingTitle = guiCfg.getString("stats-gui.loading.title", "&7Loading...");
        List<String> loadingLore = guiCfg.getStringList("stats-gui.loading.lore");

        // Placeholder items for the three stat slots until the async load finishes; populateStats
        // registers new buttons for these same slots.
        addButton(playerHeadSlot, new InventoryButton()
                .creator(p -> createSimpleItem(loadingMaterial, loadingTitle, loadingLore))
                .consumer(event -> {}));

        addButton(overallSlot, new InventoryButton()
                .creator(p -> createSimpleItem(loadingMaterial, loadingTitle, loadingLore))
                .consumer(event -> {}));

        addButton(rankingSlot, new InventoryButton()
                .creator(p -> createSimpleItem(loadingMaterial, loadingTitle, loadingLore))
                .consumer(event -> {}));

        // While loading, the whole currency row shows filler; after loading, slots holding a
        // currency entry get a new button and the rest get filler again.
        if (fillCurrencyLeftovers && finalFiller != null) {
            for (int i = startSlot; i <= endSlot; i++) {
                addButton(i, new InventoryButton()
                        .creator(p -> finalFiller)
                        .consumer(event -> {}));
            }
        }

        if (backEnabled) {
            String backMaterialName = guiCfg.getString("stats-gui.back.material", "NETHER_STAR");
            Material backMaterial = MaterialHelper.parseMaterial(backMaterialName, Material.NETHER_STAR);
            String backTitle = guiCfg.getString("stats-gui.back.title", "&c&lBack to Main Menu");
            List<String> backLore = guiCfg.getStringList("stats-gui.back.lore");
            // The back button is only registered when enabled, matching the reserved-slot rule
            // above, so a disabled back slot can receive filler.
            addButton(backSlot, new InventoryButton()
                    .creator(p -> withProperties(createSimpleItem(backMaterial, backTitle, backLore), "stats-gui.back", guiCfg))
                    .consumer(event -> {
                        // The sound goes to whoever clicked, while the list menu is opened for the
                        // viewer this GUI was built for.
                        Player clicker = (Player) event.getWhoClicked();
                        plugin.getSoundHelper().playSound(clicker, "gui.open-list");
                        // Opening the next menu is deferred to a task tied to the viewer, and the
                        // online check inside it covers a viewer who disconnects before the task
                        // runs; the list always opens at page 1.
                        FoliaScheduler.runTask(plugin, viewer, () -> {
                            if (viewer != null && viewer.isOnline()) {
                                plugin.getGuiManager().openGUI(new CoinFlipListGUI(plugin, viewer, 1), viewer);
                            }
                        });
                    }));
        }

        // First render shows the filler, loading items and back button immediately.
        super.decorate(player);

        FoliaScheduler.runTaskAsynchronously(plugin, () -> {
            // The lookup runs on an async task; a null result becomes an empty PlayerStats, so a
            // player with no record shows zero counts instead of an error.
            PlayerStats stats = plugin.getCoinFlipManager().getStats(targetUuid);
            if (stats == null) stats = new PlayerStats();
            final PlayerStats finalStats = stats;
            // Inventory changes are moved back onto a task bound to the viewer, and the online
            // check skips the redraw for a viewer who left while stats were loading.
            FoliaScheduler.runTask(plugin, viewer, () -> {
                if (viewer != null && viewer.isOnline()) {
                    // The same guiCfg, filler and leftover flag captured in decorate are passed
                    // on, so both passes agree on layout even if the config is reloaded meanwhile.
                    populateStats(finalStats, guiCfg, finalFiller, fillCurrencyLeftovers);
                    super.decorate(viewer);
                    // After the second render an inventory update is queued for the viewer, so the
                    // client sees the new items.
                    plugin.getInventoryUpdateBatcher().scheduleUpdate(viewer);
                }
            });
        });
    }

    /**
     * Registers the final buttons for head, overall, ranking and each currency entry; it only
     * registers creators, and the actual items are built when the inherited decorate renders them.
     */
    private void populateStats(PlayerStats stats, FileConfiguration guiCfg, ItemStack filler, boolean fillCurrencyLeftovers) {
        int playerHeadSlot = guiCfg.getInt("stats-gui.player-head.slot", 4);
        int overallSlot = guiCfg.getInt("stats-gui.overall.slot", 1);
        int rankingSlot = guiCfg.getInt("stats-gui.ranking.slot", 7);
        int startSlot = guiCfg.getInt("stats-gui.currency-stats.start-slot", 10);
        int endSlot = guiCfg.getInt("stats-gui.currency-stats.end-slot", 16);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", targetName);
        placeholders.put("wins", String.valueOf(stats.getWins()));
        placeholders.put("losses", String.valueOf(stats.getDefeats()));
        // One decimal place, e.g. a win percentage of 66.666 becomes "66.7"; String.format uses
        // the default locale, so the decimal separator can differ between servers.
        placeholders.put("winrate", String.format("%.1f", stats.getWinPercentage()));
        placeholders.put("winstreak", String.valueOf(stats.getWinstreak()));
        placeholders.put("total_games", String.valueOf(stats.getTotalGames()));

        String headTitle = guiCfg.getString("stats-gui.player-head.title", "&6&l<player>");
        List<String> headLore = guiCfg.getStringList("stats-gui.player-head.lore");
        String headMaterialName = guiCfg.getString("stats-gui.player-head.material", "PLAYER_HEAD");
        Material headMaterial = MaterialHelper.parseMaterial(headMaterialName, MaterialHelper.getPlayerHeadMaterial());
        // The creator runs at render time, so whether the target is online is checked when the
        // item is drawn, not when stats were fetched.
        addButton(playerHeadSlot, new InventoryButton()
                .creator(p -> {
                    String parsedTitle = plugin.getAdventureHelperWrapper().parseToLegacy(headTitle, placeholders);
                    List<?> parsedLore = plugin.getGuiHelper().createLore(headLore, placeholders, viewer);
                    // Only a head material gets a player head; an offline target yields a null
                    // player with the online flag false, and other materials get a plain item.
                    if (MaterialHelper.isPlayerHead(headMaterial)) {
                        Player onlineTarget = Bukkit.getPlayer(targetUuid);
                        return withProperties(plugin.getGuiHelper().createPlayerHead(headMaterial, onlineTarget, "", onlineTarget != null, parsedTitle, parsedLore, null, null), "stats-gui.player-head", guiCfg);
                    } else {
                        return withProperties(createItemWithMeta(headMaterial, parsedTitle, parsedLore), "stats-gui.player-head", guiCfg);
                    }
                })
                .consumer(event -> {}));

        String overallMaterialName = guiCfg.getString("stats-gui.overall.material", "BOOK");
        Material overallMaterial = MaterialHelper.parseMaterial(overallMaterialName, MaterialHelper.getBookMaterial());
        String overallTitle = guiCfg.getString("stats-gui.overall.title", "&e&lOverall Stats");
        List<String> overallLore = guiCfg.getStringList("stats-gui.overall.lore");
        addButton(overallSlot, new InventoryButton()
                .creator(p -> {
                    String parsedTitle = plugin.getAdventureHelperWrapper().parseToLegacy(overallTitle, placeholders);
                    List<?> parsedLore = plugin.getGuiHelper().createLore(overallLore, placeholders, viewer);
                    return withProperties(createItemWithMeta(overallMaterial, parsedTitle, parsedLore), "stats-gui.overall", guiCfg);
                })
                .consumer(event -> {}));

        String rankingMaterialName = guiCfg.getString("stats-gui.ranking.material", "GOLD_INGOT");
        Material rankingMaterial = MaterialHelper.parseMaterial(rankingMaterialName, Material.GOLD_INGOT);
        String rankingTitle = guiCfg.getString("stats-gui.ranking.title", "&6&lRanking");
        List<String> rankingLore = guiCfg.getStringList("stats-gui.ranking.lore");
        // A copy of the shared placeholders, so the ranking-only keys are not added to the map
        // used by the head and overall items; both rank values are always "N/A".
        Map<String, String> rankPlaceholders = new HashMap<>(placeholders);
        rankPlaceholders.put("rank_wins", "N/A");
        rankPlaceholders.put("rank_winstreak", "N/A");
        addButton(rankingSlot, new InventoryButton()
                .creator(p -> {
                    String parsedTitle = plugin.getAdventureHelperWrapper().parseToLegacy(rankingTitle, rankPlaceholders);
                    List<?> parsedLore = plugin.getGuiHelper().createLore(rankingLore, rankPlaceholders, viewer);
                    return withProperties(createItemWithMeta(rankingMaterial, parsedTitle, parsedLore), "stats-gui.ranking", guiCfg);
                })
                .consumer(event -> {}));

        String currencyMaterialName = guiCfg.getString("stats-gui.currency-stats.material", "SUNFLOWER");
        String currencyTitleTemplate = guiCfg.getString("stats-gui.currency-stats.title", "&6&l<currency_name>");
        List<String> currencyLoreTemplate = guiCfg.getStringList("stats-gui.currency-stats.lore");

        // Entries are laid into consecutive slots from startSlot; once slotIndex passes endSlot
        // the rest are dropped, e.g. nine enabled currencies with slots 10 to 16 show only the
        // first seven.
        List<CurrencyStatEntry> currencies = buildCurrencyList(stats);
        int slotIndex = startSlot;
        for (CurrencyStatEntry entry : currencies) {
            if (slotIndex > endSlot) break;
            Map<String, String> currPlaceholders = new HashMap<>();
            currPlaceholders.put("currency_name", entry.displayName);
            currPlaceholders.put("wins", String.valueOf(entry.wins));
            currPlaceholders.put("losses", String.valueOf(entry.losses));
            currPlaceholders.put("winrate", String.format("%.1f", entry.winrate));
            currPlaceholders.put("profit", plugin.getGuiHelper().formatAmount(entry.profit));
            currPlaceholders.put("loss", plugin.getGuiHelper().formatAmount(entry.loss));
            // Net is profit minus loss, and zero counts as positive: profit 150 and loss 200 give
            // net -50 with colour "&c", while 0 and 0 give "&a".
            double net = entry.profit - entry.loss;
            String netColor = net >= 0 ? "&a" : "&c";
            currPlaceholders.put("net_color", netColor);
            currPlaceholders.put("net", plugin.getGuiHelper().formatAmount(net));
            currPlaceholders.put("symbol", entry.symbol);

            // Parsed once per entry, with GOLD_INGOT as the fallback for an unknown material name.
            Material currMaterial = MaterialHelper.parseMaterial(currencyMaterialName, Material.GOLD_INGOT);
            if (currMaterial == null) currMaterial = Material.GOLD_INGOT;

            // An effectively final copy is needed because the creator lambda captures it.
            Material finalCurrMaterial = currMaterial;
            addButton(slotIndex, new InventoryButton()
                    .creator(p -> {
                        String parsedTitle = plugin.getAdventureHelperWrapper().parseToLegacy(
                                currencyTitleTemplate, currPlaceholders);
                        List<?> parsedLore = plugin.getGuiHelper().createLore(currencyLoreTemplate, currPlaceholders, viewer);
                        ItemStack item = createItemWithMeta(finalCurrMaterial, parsedTitle, parsedLore);
                        return withProperties(item, "stats-gui.currency-stats", guiCfg);
                    })
                    .consumer(event -> {}));
            slotIndex++;
        }

        // Fills only the currency slots no entry used, e.g. with three currencies and slots 10 to
        // 16, slots 10 to 12 show stats and 13 to 16 show filler.
        if (fillCurrencyLeftovers && filler != null) {
            for (int i = slotIndex; i <= endSlot; i++) {
                addButton(i, new InventoryButton()
                        .creator(p -> filler)
                        .consumer(event -> {}));
            }
        }
    }

    /**
     * Order is fixed and decides slot order: MONEY, PLAYERPOINTS, TOKENMANAGER, BEASTTOKENS, then
     * each enabled COINSENGINE id, then each enabled placeholder currency id; disabled currencies
     * are left out, so slots shift left.
     */
    private List<CurrencyStatEntry> buildCurrencyList(PlayerStats stats) {
        List<CurrencyStatEntry> list = new ArrayList<>();
        if (plugin.getCurrencyManager().isCurrencyEnabled(CoinFlipGame.CurrencyType.MONEY)) {
            list.add(new CurrencyStatEntry(
                    plugin.getCurrencyManager().getDisplayName(CoinFlipGame.CurrencyType.MONEY),
                    plugin.getCurrencyManager().getUnit(CoinFlipGame.CurrencyType.MONEY),
                    stats.getWinsMoney(),
                    stats.getDefeatsMoney(),
                    stats.getWinPercentageMoney(),
                    stats.getProfitMoney(),
                    stats.getLossMoney()));
        }
        if (plugin.getCurrencyManager().isCurrencyEnabled(CoinFlipGame.CurrencyType.PLAYERPOINTS)) {
            list.add(new CurrencyStatEntry(
                    plugin.getCurrencyManager().getDisplayName(CoinFlipGame.CurrencyType.PLAYERPOINTS),
                    plugin.getCurrencyManager().getUnit(CoinFlipGame.CurrencyType.PLAYERPOINTS),
                    stats.getWinsPlayerPoints(),
                    stats.getDefeatsPlayerPoints(),
                    stats.getWinPercentagePlayerPoints(),
                    stats.getProfitPlayerPoints(),
                    stats.getLossPlayerPoints()));
        }
        if (plugin.getCurrencyManager().isCurrencyEnabled(CoinFlipGame.CurrencyType.TOKENMANAGER)) {
            list.add(new CurrencyStatEntry(
                    plugin.getCurrencyManager().getDisplayName(CoinFlipGame.CurrencyType.TOKENMANAGER),
                    plugin.getCurrencyManager().getUnit(CoinFlipGame.CurrencyType.TOKENMANAGER),
                    stats.getWinsTokenManager(),
                    stats.getDefeatsTokenManager(),
                    stats.getWinPercentageTokenManager(),
                    stats.getProfitTokenManager(),
                    stats.getLossTokenManager()));
        }
        if (plugin.getCurrencyManager().isCurrencyEnabled(CoinFlipGame.CurrencyType.BEASTTOKENS)) {
            list.add(new CurrencyStatEntry(
                    plugin.getCurrencyManager().getDisplayName(CoinFlipGame.CurrencyType.BEASTTOKENS),
                    plugin.getCurrencyManager().getUnit(CoinFlipGame.CurrencyType.BEASTTOKENS),
                    stats.getWinsBeastTokens(),
                    stats.getDefeatsBeastTokens(),
                    stats.getWinPercentageBeastTokens(),
                    stats.getProfitBeastTokens(),
                    stats.getLossBeastTokens()));
        }
        // These entries take their name and unit from the currency manager but carry zero wins,
        // losses, win rate and amounts, so their items always show zeros.
        for (String currencyId : plugin.getCurrencyManager().getEnabledCoinsEngineCurrencyIds()) {
            list.add(new CurrencyStatEntry(
                    plugin.getCurrencyManager().getDisplayName(CoinFlipGame.CurrencyType.COINSENGINE, currencyId),
                    plugin.getCurrencyManager().getUnit(CoinFlipGame.CurrencyType.COINSENGINE, currencyId),
                    0, 0, 0, 0, 0));
        }
        for (String currencyId : plugin.getCurrencyManager().getEnabledPlaceholderCurrencyIds()) {
            // Wins and losses come from per-id maps with 0 for ids the player never played; profit
            // and loss are passed as zero.
            int wins = stats.getWinsPlaceholder().getOrDefault(currencyId, 0);
            int losses = stats.getDefeatsPlaceholder().getOrDefault(currencyId, 0);
            double winrate = stats.getWinPercentagePlaceholder(currencyId);
            list.add(new CurrencyStatEntry(
                    plugin.getCurrencyManager().getDisplayName(CoinFlipGame.CurrencyType.PLACEHOLDER, currencyId),
                    plugin.getCurrencyManager().getUnit(CoinFlipGame.CurrencyType.PLACEHOLDER, currencyId),
                    wins, losses, winrate, 0, 0));
        }
        return list;
    }

    /**
     * Used for the loading and back items: the title is parsed without placeholders, an empty lore
     * list is skipped, and a null material falls back to a barrier.
     */
    private ItemStack createSimpleItem(Material material, String title, List<String> lore) {
        if (material == null) material = MaterialHelper.getBarrierMaterial();
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String parsedTitle = plugin.getAdventureHelperWrapper().parseToLegacy(title);
            plugin.getGuiHelper().setDisplayName(meta, parsedTitle);
            if (lore != null && !lore.isEmpty()) {
                List<?> parsedLore = plugin.getGuiHelper().createLore(lore, null, null);
                plugin.getGuiHelper().setLore(meta, parsedLore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Expects title and lore already parsed with placeholders; a null material becomes stone, and
     * a null lore leaves the lore unset while an empty list is still applied.
     */
    private ItemStack createItemWithMeta(Material material, String title, List<?> lore) {
        if (material == null) material = Material.STONE;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            plugin.getGuiHelper().setDisplayName(meta, title);
            if (lore != null) {
                plugin.getGuiHelper().setLore(meta, lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Applies the extra item properties found under configPath; a null item is returned as is, and
     * an item without meta comes back unchanged.
     */
    private ItemStack withProperties(ItemStack item, String configPath, FileConfiguration cfg) {
        if (item == null) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            plugin.getGuiHelper().applyItemProperties(meta, configPath, cfg);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * One row of per-currency figures handed from buildCurrencyList to populateStats; symbol holds
     * the currency manager's unit, and net is not stored but worked out from profit and loss when
     * the item is built.
     */
    private static class CurrencyStatEntry {
        final String displayName;
        final String symbol;
        final int wins;
        final int losses;
        final double winrate;
        final double profit;
        final double loss;

        CurrencyStatEntry(String displayName, String symbol, int wins, int losses,
                          double winrate, double profit, double loss) {
            this.displayName = displayName;
            this.symbol = symbol;
            this.wins = wins;
            this.losses = losses;
            this.winrate = winrate;
            this.profit = profit;
            this.loss = loss;
        }
    }
}
