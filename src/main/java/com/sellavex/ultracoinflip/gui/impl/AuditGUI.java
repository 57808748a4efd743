/*
 * Builds a status dashboard inventory for one viewer, filling configured slots with items whose
 * names and lore come from the GUI config and whose values come from the coinflip manager, refund
 * limiter, transaction logger, database manager, version checks and installed plugins. decorate
 * clears the inventory and its buttons, adds each status item and the close button, and adds
 * fillers last, so fillers land only in slots left empty. openGUI hands the screen to the GUI
 * manager and then starts a repeating task that re-runs decorate while the viewer still has this
 * inventory on top. The task handle lives in refreshTask, and stopAutoRefresh clears it when the
 * viewer leaves, goes offline or switches inventory, or when onTransitionOut runs.
 */
package com.sellavex.ultracoinflip.gui.impl;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.gui.InventoryButton;
import com.sellavex.ultracoinflip.gui.InventoryGUI;
import com.sellavex.ultracoinflip.refund.RefundLimiter;
import com.sellavex.ultracoinflip.util.FoliaScheduler;
import com.sellavex.ultracoinflip.util.MaterialHelper;
import com.sellavex.ultracoinflip.util.VersionDetector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * System GUI implementation with dashboard lore formatting.
 */
public class AuditGUI extends InventoryGUI {

    private final SellaVex plugin;
    /**
     * Player the auto-refresh task checks and redraws for; decorate itself works on whichever
     * player is passed to it.
     */
    private final Player viewer;
    /**
     * Handle returned by FoliaScheduler.runTaskTimer; null means no refresh task is running, which
     * is what lets startAutoRefresh refuse to schedule a second one.
     */
    private Object refreshTask = null;

    @Override
    protected SellaVex getPlugin() { return plugin; }
    @Override
    protected String getOpenSoundKey() { return "gui.open-audit"; }

    public AuditGUI(SellaVex plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
    }

    @Override
    protected Inventory createInventory() {
        String titleTemplate = cfg().getString("audit-gui.title", "&8&lSystem Dashboard");
        // Slot numbers read for every item below must fall inside this size, which defaults to 54.
        int size = cfg().getInt("audit-gui.size", 54);
        return plugin.getGuiHelper().createInventory(null, size, titleTemplate, null);
    }

    @Override
    public void decorate(Player player) {
        // The refresh task also calls this method, so it can run after the player has logged out;
        // the guard skips the redraw in that case.
        if (player == null || !player.isOnline()) return;
        Inventory inventory = getInventory();
        if (inventory == null) return;
        // Items and registered buttons are cleared together so every pass rebuilds from scratch;
        // an item skipped this pass, such as the limiter items when the limiter is null, leaves no
        // old icon or button behind.
        inventory.clear();
        getButtonMap().clear();

        addActiveGamesItem(inventory);
        addRollingGamesItem(inventory);
        addPlayersInTransactionItem(inventory);
        addRefundStatusItem(inventory);
        addPluginInfoItem(inventory);
        addServerInfoItem(inventory);
        addDiscordItem(inventory);
        addDatabaseItem(inventory);
        addPendingLogsItem(inventory);
        addGlobalLockItem(inventory);
        addHooksItem(inventory);
        addActiveRefundCountItem(inventory);
        addGamesProcessingItem(inventory);
        // Order matters here: fillers only go into slots that are still empty after every status
        // item and the close button are placed.
        addCloseButton(inventory);
        addFillerItems(inventory);
    }

    private FileConfiguration cfg() {
        return plugin.getGUIConfig();
    }

    /**
     * Reads one message line under audit-gui.messages and falls back to def when the key is
     * absent.
     */
    public String msg(String key, String def) {
        return cfg().getString("audit-gui.messages." + key, def);
    }

    /**
     * With Bukkit's getStringList, a missing key yields an empty list, so the item then shows no
     * lore instead of failing.
     */
    public List<String> msgLore(String key) {
        return cfg().getStringList("audit-gui.messages." + key);
    }

    // ================================================================================
    // ITEM ADD METHODS
    // ================================================================================

    private void addActiveGamesItem(Inventory inventory) {
        int slot = cfg().getInt("audit-gui.items.active-games.slot", 10);
        Material material = MaterialHelper.parseMaterial(
                cfg().getString("audit-gui.items.active-games.material", "DIAMOND"), Material.DIAMOND);
        int count = plugin.getCoinFlipManager().getActiveGameCount();
        String name = msg("active-games-name", "&b&lActive Games");
        List<String> lore = replacePlaceholders(msgLore("active-games-lore"), "<count>", String.valueOf(count));
        // The stack size mirrors the count so the number shows on the icon; zero becomes 1 because
        // a stack cannot be empty, and createItem caps the value at 64, so 100 games shows 64
        // items while the lore still says 100.
        setDisplayItem(inventory, slot, material, name, lore, count > 0 ? count : 1);
    }

    private void addRollingGamesItem(Inventory inventory) {
        int slot = cfg().getInt("audit-gui.items.rolling-games.slot", 12);
        Material material = MaterialHelper.parseMaterial(
                cfg().getString("audit-gui.items.rolling-games.material", "GOLD_INGOT"), Material.GOLD_INGOT);
        int count = plugin.getCoinFlipManager().getRollingGameCount();
        String name = msg("rolling-games-name", "&6&lRolling Games");
        List<String> lore = replacePlaceholders(msgLore("rolling-games-lore"), "<count>", String.valueOf(count));
        setDisplayItem(inventory, slot, material, name, lore, count > 0 ? count : 1);
    }

    private void addPlayersInTransactionItem(Inventory inventory) {
        int slot = cfg().getInt("audit-gui.items.players-in-transaction.slot", 14);
        // Parsed safely since the material may not exist on older servers
        Material material = MaterialHelper.parseMaterialSafe(
                cfg().getString("audit-gui.items.players-in-transaction.material", "PLAYER_HEAD"), "PLAYER_HEAD");
        int count = plugin.getCoinFlipManager().getPlayersInTransactionCount();
        String name = msg("players-in-transaction-name", "&e&lPlayers in Transaction");
        List<String> lore = replacePlaceholders(msgLore("players-in-transaction-lore"), "<count>", String.valueOf(count));
        setDisplayItem(inventory, slot, material, name, lore, count > 0 ? count : 1);
    }

    private void addRefundStatusItem(Inventory inventory) {
        int slot = cfg().getInt("audit-gui.items.refund-status.slot", 16);
        // The refund flag picks both the config key and its default: material-active with a red
        // pane while a refund runs, otherwise material-inactive with a lime pane; a name that
        // cannot be parsed falls back to the version-appropriate glass pane.
        boolean inProgress = plugin.getCoinFlipManager().isRefundInProgress();
        Material material = MaterialHelper.parseMaterial(
                cfg().getString(inProgress ? "audit-gui.items.refund-status.material-active" : "audit-gui.items.refund-status.material-inactive",
                        inProgress ? "RED_STAINED_GLASS_PANE" : "LIME_STAINED_GLASS_PANE"), MaterialHelper.getGlassPaneMaterial());
        String status = inProgress ? msg("status-active", "&cActive") : msg("status-inactive", "&aInactive");
        String name = msg("refund-status-name", "&d&lRefund Status");
        List<String> lore = replacePlaceholders(msgLore("refund-status-lore"), "<status>", status);
        setDisplayItem(inventory, slot, material, name, lore, 1);
    }

    private void addPluginInfoItem(Inventory inventory) {
        int slot = cfg().getInt("audit-gui.items.plugin-info.slot", 19);
        // Parsed safely since the material may not exist on older servers
        Material material = MaterialHelper.parseMaterialSafe(
                cfg().getString("audit-gui.items.plugin-info.material", "COMMAND_BLOCK"), "COMMAND_BLOCK");
        String enabled = msg("status-enabled", "&aEnabled");
        String disabled = msg("status-disabled", "&cDisabled");
        // The update-checker flag and language come from the main plugin config, while names and
        // lore come from the GUI config.
        boolean updateCheckerOn = plugin.getConfig().getBoolean("update-checker.enabled", true);
        // The whole version text, colors included, is built separately and substituted as a single
        // placeholder.
        String latestVersion = buildUpdateStatusForGUI();
        String name = msg("plugin-info-name", "&b&lPlugin Information");
        List<String> lore = msgLore("plugin-info-lore");
        // Every placeholder pair is applied to every lore line; a line that lacks a placeholder is
        // left as it is.
        lore = replacePlaceholders(lore,
                "<version>", plugin.getPluginVersion(),
                "<language>", plugin.getConfig().getString("language", "en"),
                "<update_checker>", updateCheckerOn ? enabled : disabled,
                "<latest_version>", latestVersion);
        setDisplayItem(inventory, slot, material, name, lore, 1);
    }

    private void addServerInfoItem(Inventory inventory) {
        int slot = cfg().getInt("audit-gui.items.server-info.slot", 21);
        Material material = MaterialHelper.parseMaterial(
                cfg().getString("audit-gui.items.server-info.material", "COMPASS"), Material.COMPASS);
        String yes = msg("status-yes", "&aYes");
        String no = msg("status-no", "&cNo");
        // The Native and Fallback labels are fixed strings, not entries from the messages section.
        String adventureStatus = VersionDetector.isAdventureNative()
                ? "&aNative"
                : "&eFallback";
        String name = msg("server-info-name", "&d&lServer Information");
        List<String> lore = replacePlaceholders(msgLore("server-info-lore"),
                "<mc_version>", VersionDetector.getServerVersion(),
                "<software>", VersionDetector.getServerSoftware(),
                "<java>", String.valueOf(VersionDetector.getJavaVersion()),
                "<folia>", FoliaScheduler.isFolia() ? yes : no,
                "<adventure>", adventureStatus);
        setDisplayItem(inventory, slot, material, name, lore, 1);
    }

    private void addDiscordItem(Inventory inventory) {
        int slot = cfg().getInt("audit-gui.items.discord.slot", 22);
        Material material = MaterialHelper.parseMaterial(
                cfg().getString("audit-gui.items.discord.material", "NOTE_BLOCK"), Material.NOTE_BLOCK);
        String enabled = msg("status-enabled", "&aEnabled");
        String disabled = msg("status-disabled", "&cDisabled");
        // The defaults differ: an unset webhook flag counts as disabled, while an unset embed flag
        // counts as enabled.
        boolean webhookOn = plugin.getConfig().getBoolean("discord.webhook.enabled", false);
        boolean embedOn = plugin.getConfig().getBoolean("discord.message.embed.enabled", true);
        String name = msg("discord-name", "&9&lDiscord Integration");
        List<String> lore = replacePlaceholders(msgLore("discord-lore"),
                "<webhook>", webhookOn ? enabled : disabled,
                "<embed>", embedOn ? enabled : disabled);
        setDisplayItem(inventory, slot, material, name, lore, 1);
    }

    private void addDatabaseItem(Inventory inventory) {
        int slot = cfg().getInt("audit-gui.items.database.slot", 23);
        Material material = MaterialHelper.parseMaterial(
                cfg().getString("audit-gui.items.database.material", "ENDER_CHEST"), Material.ENDER_CHEST);
        // The type is upper-cased so that a lowercase value in config displays the same way as the
        // default SQLITE.
        String dbType = plugin.getConfig().getString("database.type", "SQLITE").toUpperCase();
        // A real connection is opened on every redraw, so with auto-refresh on this check runs
        // once per refresh.
        boolean dbConnected = isDatabaseConnected();
        String statusStr = dbConnected ? msg("status-connected", "&aConnected") : msg("status-disconnected", "&cDisconnected");
        String name = msg("database-name", "&5&lDatabase");
        List<String> lore = replacePlaceholders(msgLore("database-lore"), "<type>", dbType, "<status>", statusStr);
        setDisplayItem(inventory, slot, material, name, lore, 1);
    }

    private void addPendingLogsItem(Inventory inventory) {
        // When no transaction logger exists, the item is left out entirely and its slot receives
        // filler instead.
        if (plugin.getTransactionLogger() == null) return;
        int slot = cfg().getInt("audit-gui.items.pending-logs.slot", 25);
        Material material = MaterialHelper.parseMaterial(
                cfg().getString("audit-gui.items.pending-logs.material", "BOOK"), Material.BOOK);
        int count = plugin.getTransactionLogger().getPendingCount();
        String name = msg("pending-logs-name", "&3&lPending Logs");
        List<String> lore = replacePlaceholders(msgLore("pending-logs-lore"), "<count>", String.valueOf(count));
        setDisplayItem(inventory, slot, material, name, lore, count > 0 ? count : 1);
    }

    private void addGlobalLockItem(Inventory inventory) {
        RefundLimiter limiter = plugin.getRefundLimiter();
        // Without a refund limiter, this item and the two other limiter-based items are all
        // omitted.
        if (limiter == null) return;
        int slot = cfg().getInt("audit-gui.items.global-lock.slot", 28);
        boolean locked = limiter.isGlobalLocked();
        Material material = MaterialHelper.parseMaterial(
                cfg().getString(locked ? "audit-gui.items.global-lock.material-locked" : "audit-gui.items.global-lock.material-unlocked",
                        locked ? "RED_CONCRETE" : "LIME_CONCRETE"), Material.STONE);
        String status = locked ? msg("status-locked", "&cLocked") : msg("status-unlocked", "&aUnlocked");
        String name = msg("global-lock-name", "&c&lGlobal Lock");
        List<String> lore = replacePlaceholders(msgLore("global-lock-lore"), "<status>", status);
        setDisplayItem(inventory, slot, material, name, lore, 1);
    }

    private void addHooksItem(Inventory inventory) {
        int slot = cfg().getInt("audit-gui.items.hooks.slot", 30);
        Material material = MaterialHelper.parseMaterial(
                cfg().getString("audit-gui.items.hooks.material", "TRIPWIRE_HOOK"), Material.TRIPWIRE_HOOK);
        String name = msg("hooks-name", "&6&lHooks");
        // Each hook is looked up by its exact plugin name, which means one plugin-manager query
        // per plugin on each redraw.
        List<String> lore = replacePlaceholders(msgLore("hooks-lore"),
                "<vault>", getHookStatus("Vault"),
                "<placeholderapi>", getHookStatus("PlaceholderAPI"),
                "<playerpoints>", getHookStatus("PlayerPoints"),
                "<tokenmanager>", getHookStatus("TokenManager"),
                "<coinsengine>", getHookStatus("CoinsEngine"),
                "<excellenteconomy>", getHookStatus("ExcellentEconomy"),
                "<beasttokens>", getHookStatus("BeastTokens"),
                "<luckperms>", getHookStatus("LuckPerms")
        );
        setDisplayItem(inventory, slot, material, name, lore, 1);
    }

    private void addActiveRefundCountItem(Inventory inventory) {
        RefundLimiter limiter = plugin.getRefundLimiter();
        if (limiter == null) return;
        int slot = cfg().getInt("audit-gui.items.active-refund-count.slot", 32);
        Material material = MaterialHelper.parseMaterial(
                cfg().getString("audit-gui.items.active-refund-count.material", "EMERALD"), Material.EMERALD);
        int count = limiter.getActiveRefundCount();
        String name = msg("active-refund-count-name", "&a&lActive Refunds");
        List<String> lore = replacePlaceholders(msgLore("active-refund-count-lore"), "<count>", String.valueOf(count));
        setDisplayItem(inventory, slot, material, name, lore, count > 0 ? count : 1);
    }

    private void addGamesProcessingItem(Inventory inventory) {
        RefundLimiter limiter = plugin.getRefundLimiter();
        if (limiter == null) return;
        int slot = cfg().getInt("audit-gui.items.games-processing.slot", 34);
        Material material = MaterialHelper.parseMaterial(
                cfg().getString("audit-gui.items.games-processing.material", "HOPPER"), Material.HOPPER);
        int count = limiter.getGamesProcessingCount();
        String name = msg("games-processing-name", "&e&lGames Processing");
        List<String> lore = replacePlaceholders(msgLore("games-processing-lore"), "<count>", String.valueOf(count));
        setDisplayItem(inventory, slot, material, name, lore, count > 0 ? count : 1);
    }

    private void addCloseButton(Inventory inventory) {
        int slot = cfg().getInt("audit-gui.items.close.slot", 45);
        Material material = MaterialHelper.parseMaterial(
                cfg().getString("audit-gui.items.close.material", "BARRIER"), Material.BARRIER);
        String name = msg("close-name", "&c&lClose");
        List<String> lore = msgLore("close-lore");
        ItemStack item = createItem(material, name, lore, 1);
        inventory.setItem(slot, item);
        // Unlike the status items, this button has a real action: it casts the clicker to Player,
        // closes their inventory and then plays the gui.close sound.
        addButton(slot, new InventoryButton().consumer(event -> {
            Player player = (Player) event.getWhoClicked();
            player.closeInventory();
            playSound(player, "gui.close");
        }));
    }

    private void setDisplayItem(Inventory inventory, int slot, Material material, String name, List<String> lore, int amount) {
        ItemStack item = createItem(material, name, lore, amount);
        inventory.setItem(slot, item);
        // The slot is registered with an empty action, so clicking a status item triggers no
        // behaviour of its own.
        addButton(slot, new InventoryButton().consumer(event -> {}));
    }

    /**
     * Returns true only if a connection could be obtained and was not closed; a missing database
     * manager gives false.
     */
    public boolean isDatabaseConnected() {
        boolean dbConnected = false;
        try {
            if (plugin.getDatabaseManager() != null) {
                // try-with-resources closes or returns the connection right after the check, so
                // polling does not leak connections.
                try (Connection conn = plugin.getDatabaseManager().getConnection()) {
                    dbConnected = (conn != null && !conn.isClosed());
                }
            }
        } catch (Exception ignored) {}
        return dbConnected;
    }

    /**
     * Has three outcomes: the disabled message when the checker is off, a red version with the
     * update note, or the up-to-date template with <version> replaced by the plugin version.
     */
    public String buildUpdateStatusForGUI() {
        boolean updateCheckerEnabled = plugin.getConfig().getBoolean("update-checker.enabled", true);
        if (!updateCheckerEnabled) return msg("status-disabled", "&cDisabled");
        if (plugin.isUpdateAvailable()) {
            // The update note is wrapped in a fixed red version prefix and gray brackets; only the
            // note text is configurable.
            return "&cv" + plugin.getPluginVersion() + " &7(" + msg("status-update-available", "Update available!") + ")";
        }
        return msg("update-up-to-date", "&av<version> &7(Up to date)")
                .replace("<version>", plugin.getPluginVersion());
    }

    /**
     * A plugin that is not found gives the not-installed message; otherwise its version fills the
     * loaded or disabled template, chosen by isEnabled.
     */
    public String getHookStatus(String pluginName) {
        Plugin hookPlugin = Bukkit.getPluginManager().getPlugin(pluginName);
        if (hookPlugin == null) return msg("hook-not-installed", "&8Not Installed");
        String version;
        if (hookPlugin instanceof JavaPlugin) {
            try {
                // getPluginMeta is tried first, and the description version is used when that call
                // is unavailable or fails.
                version = ((JavaPlugin) hookPlugin).getPluginMeta().getVersion();
            } catch (NoSuchMethodError | Exception e) {
                version = hookPlugin.getDescription().getVersion();
            }
        } else {
            version = hookPlugin.getDescription().getVersion();
        }
        if (hookPlugin.isEnabled()) {
            return msg("hook-loaded", "&aLoaded &7(v<version>)").replace("<version>", version);
        } else {
            return msg("hook-disabled", "&eDisabled &7(v<version>)").replace("<version>", version);
        }
    }

    // ================================================================================
    // HELPER METHODS
    // ================================================================================

    private List<String> replacePlaceholders(List<String> lore, String... pairs) {
        // A new list is built, so the list read from config is not changed.
        List<String> result = new ArrayList<>(lore.size());
        for (String line : lore) {
            // Arguments are read as placeholder and value pairs, and the pairs.length - 1 bound
            // ignores an odd trailing argument; for example, pairs <type>, MYSQL, <status>,
            // Connected turn "Type: <type> (<status>)" into "Type: MYSQL (Connected)".
            for (int i = 0; i < pairs.length - 1; i += 2) {
                line = line.replace(pairs[i], pairs[i + 1]);
            }
            result.add(line);
        }
        return result;
    }

    private void addFillerItems(Inventory inventory) {
        // This runs before the general filler, whose loop only fills slots that are still null, so
        // anything placed here stays.
        plugin.getGuiHelper().applyExtraFillers(inventory, cfg(), "audit-gui", null);
        boolean enableFiller = cfg().getBoolean("audit-gui.filler.enabled", true);
        if (!enableFiller) return;
        String materialName = cfg().getString("audit-gui.filler.material", "GRAY_STAINED_GLASS_PANE");
        // MaterialHelper.createItemStack resolves the material name across server versions
        ItemStack filler = MaterialHelper.createItemStack(materialName);
        if (filler == null) {
            // Fall back to the parsed material, or the glass pane material
            filler = new ItemStack(
                    MaterialHelper.parseMaterial(materialName,
                            MaterialHelper.getGlassPaneMaterial()));
        }
        // The display name defaults to a single space, which keeps the filler name visually blank.
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            plugin.getGuiHelper().setDisplayName(meta,
                    cfg().getString("audit-gui.filler.display-name", " "));
            plugin.getGuiHelper().applyItemProperties(meta, "audit-gui.filler", cfg());
            filler.setItemMeta(meta);
        }
        // Every empty slot across the whole inventory size is given the same filler stack.
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
    }

    private ItemStack createItem(Material material, String displayName, List<String> lore, int amount) {
        // The amount is clamped to the range 1 to 64: for example, 0 becomes 1 and 200 becomes 64.
        ItemStack item = new ItemStack(material, Math.max(1, Math.min(64, amount)));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The name and each lore line are converted by the Adventure helper into
            // legacy-formatted text before being set on the meta.
            meta.setDisplayName(plugin.getAdventureHelperWrapper().parseToLegacy(displayName));
            List<String> parsedLore = new ArrayList<>();
            for (String line : lore) {
                parsedLore.add(plugin.getAdventureHelperWrapper().parseToLegacy(line));
            }
            meta.setLore(parsedLore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private void playSound(Player player, String soundKey) {
        // Sound failures are swallowed so that a missing helper or a bad key never stops the close
        // action.
        if (plugin != null && plugin.getSoundHelper() != null) {
            try {
                plugin.getSoundHelper().playSound(player, soundKey);
            } catch (Exception ignored) {}
        }
    }

    // ================================================================================
    // PUBLIC API
    // ================================================================================

    public void openGUI(Player player) {
        // The inventory is opened first and the refresh task started afterwards; calling this
        // again on the same instance does not add a second task while one exists.
        plugin.getGuiManager().openGUI(this, player);
        startAutoRefresh();
    }

    private void startAutoRefresh() {
        if (refreshTask != null) return;
        boolean autoRefresh = cfg().getBoolean("audit-gui.auto-refresh.enabled", true);
        if (!autoRefresh) return;
        // The interval serves as both the initial delay and the repeat period, so the first redraw
        // comes one interval after opening.
        int interval = cfg().getInt("audit-gui.auto-refresh.interval", 20);
        refreshTask = FoliaScheduler.runTaskTimer(
                plugin,
                viewer,
                () -> {
                    if (viewer != null && viewer.isOnline()) {
                        try {
                            // The task stops itself as soon as the viewer's top inventory is no
                            // longer this one, for example after they close it or open another
                            // screen.
                            if (viewer.getOpenInventory().getTopInventory().equals(getInventory())) {
                                decorate(viewer);
                            } else {
                                stopAutoRefresh();
                            }
                        } catch (IncompatibleClassChangeError | Exception ignored) {
                            stopAutoRefresh();
                        }
                    } else {
                        stopAutoRefresh();
                    }
                },
                interval,
                interval
        );
    }

    @Override
    protected void onTransitionOut() {
        // The task is cancelled before delegating, so no redraw stays scheduled once this screen
        // has been left.
        stopAutoRefresh();
        super.onTransitionOut();
    }

    private void stopAutoRefresh() {
        if (refreshTask != null) {
            // Nulling the handle after cancelling lets a later openGUI start a fresh task.
            FoliaScheduler.cancelTask(plugin, refreshTask);
            refreshTask = null;
        }
    }
}
