/*
 * Shows the open games that getVisibleGames returns for this player as head items, one page at a
 * time, with buttons that open the create, house, leaderboard, history and settings screens, each
 * behind a permission check. decorate clamps the page into range and fills the configured game
 * slots. It adds the previous and next buttons only when a page exists on that side, and a page
 * turn builds a new instance for the target page. A click on a game cancels it when the viewer is
 * its host and holds the delete permission, and otherwise joins it, with a confirmation dialog
 * first when that is enabled. After a failed join or any cancel attempt, this same instance is
 * reopened so the list is rebuilt.
 */
package com.sellavex.ultracoinflip.gui.impl;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.bedrock.form.BedrockText;
import com.sellavex.ultracoinflip.data.CoinFlipGame;
import com.sellavex.ultracoinflip.data.CoinFlipManager;
import com.sellavex.ultracoinflip.data.PlayerSettingsManager;
import com.sellavex.ultracoinflip.dialog.DialogService;
import com.sellavex.ultracoinflip.gui.InventoryButton;
import com.sellavex.ultracoinflip.gui.InventoryGUI;
import com.sellavex.ultracoinflip.util.MaterialHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The open games, a page at a time, with the buttons to the other menus. Clicking a game joins
 * it; clicking one's own game cancels it.
 */
public class CoinFlipListGUI extends InventoryGUI {

    private final SellaVex plugin;
    private final Player player;
    /**
     * A 1-based page number that may be set out of range; decorate clamps it to 1..maxPage and
     * writes the clamped value back.
     */
    @Getter
    @Setter
    private int page;

    public CoinFlipListGUI(SellaVex plugin, Player player, int page) {
        this.plugin = plugin;
        this.player = player;
        this.page = page;
    }

    @Override
    protected SellaVex getPlugin() { return plugin; }

    @Override
    protected String getOpenSoundKey() { return "gui.open-list"; }

    @Override
    protected Inventory createInventory() {
        FileConfiguration cfg = plugin.getGUIConfig();
        // The title's <page> is the field's value at the moment this runs, which decorate may
        // still clamp afterwards.
        return plugin.getGuiHelper().createInventory(null, cfg.getInt("list-gui.size", 54),
                cfg.getString("list-gui.title", "&8UltraCoinFlip &8[&7Page <page>&8]"), Map.of("page", String.valueOf(page)));
    }

    public List<CoinFlipGame> getVisibleGames() {
        return plugin.getCoinFlipManager().getVisibleGames(player);
    }

    @Override
    public void decorate(Player viewer) {
        reset();
        FileConfiguration cfg = plugin.getGUIConfig();
        List<CoinFlipGame> games = getVisibleGames();
        // Kept at 1 or more so that a zero or negative config value cannot cause a division by
        // zero on the next line.
        int perPage = Math.max(1, cfg.getInt("list-gui.items-per-page", 21));
        // Ceiling division: 45 games at 21 per page gives (45 + 20) / 21 = 3 pages, and 0 games
        // still gives 1 page, so an empty list shows as page 1.
        int maxPage = Math.max(1, (games.size() + perPage - 1) / perPage);
        // For example, page 5 with maxPage 3 becomes 3, and page 0 becomes 1.
        page = Math.min(Math.max(1, page), maxPage);
        // An effectively final copy, so the navigation lambdas below use the page drawn here even
        // if the field changes later.
        int current = page;
        int start = (current - 1) * perPage;
        List<Integer> slots = plugin.getGuiHelper().parseSlotList(cfg, "list-gui.game-slots");
        // Stops at whichever runs out first: the per-page count, the configured slots or the
        // remaining games. With fewer slots than perPage, the rest of this page's games are not
        // shown, yet the next page still starts at start + perPage.
        for (int i = 0; i < perPage && i < slots.size() && start + i < games.size(); i++) {
            CoinFlipGame game = games.get(start + i);
            // Built once per decorate and captured, so the button's creator returns this same
            // ItemStack each time.
            ItemStack item = gameItem(game, viewer);
            addButton(slots.get(i), new InventoryButton().creator(p -> item).consumer(e -> click(viewer, game)));
        }

        // Permissions are checked when the button is clicked, not when it is drawn; a denied click
        // gets a message and a sound from allowed.
        addItem("list-gui.create", "title", null, viewer, e -> {
            if (allowed(viewer, "ultracoinflip.command.create")) open(viewer, new CreateCoinFlipGUI(plugin, viewer));
        });
        if (plugin.getHouseCoinFlipManager().isEnabled()) {
            addItem("list-gui.house", "title", null, viewer, e -> {
                // Needs both the create and the house permission; the || short-circuits, so a
                // player lacking both gets only one denial.
                if (!allowed(viewer, "ultracoinflip.command.create") || !allowed(viewer, "ultracoinflip.house.use")) return;
                CreateCoinFlipGUI create = new CreateCoinFlipGUI(plugin, viewer);
                create.setHouseMode(true);
                open(viewer, create);
            });
        }
        addItem("list-gui.leaderboard", "title", null, viewer, e -> {
            if (allowed(viewer, "ultracoinflip.command.leaderboard")) open(viewer, new LeaderboardGUI(plugin, viewer));
        });
        addItem("list-gui.history", "title", null, viewer, e -> {
            if (allowed(viewer, "ultracoinflip.command.history")) open(viewer, new CoinFlipHistoryGUI(plugin, viewer, 1));
        });
        addItem("list-gui.settings", "title", null, viewer, e -> {
            if (allowed(viewer, "ultracoinflip.command.settings")) open(viewer, new SettingsGUI(plugin, viewer));
        });
        // The previous button exists only from page 2 onward, and the next button only below
        // maxPage, so neither can target a page outside 1..maxPage.
        if (current > 1) {
            addItem("list-gui.navigation.previous", "text", nav(current - 1, maxPage), viewer, e -> turn(viewer, current - 1));
        }
        if (current < maxPage) {
            addItem("list-gui.navigation.next", "text", nav(current + 1, maxPage), viewer, e -> turn(viewer, current + 1));
        }
        draw(viewer, "list-gui");
    }

    /**
     * The placeholders start from the currency and amount map that BedrockText.amount returns, and
     * then get player, currency and side added; own() chooses between the host's lore and the
     * normal lore.
     */
    private ItemStack gameItem(CoinFlipGame game, Player viewer) {
        FileConfiguration cfg = plugin.getGUIConfig();
        Map<String, String> ph = BedrockText.amount(plugin, game.getCurrencyType(), game.getCurrencyId(), game.getAmount());
        ph.put("player", game.getHostName());
        ph.put("currency", Objects.toString(plugin.getCurrencyManager().getDisplayName(game.getCurrencyType(), game.getCurrencyId()), ""));
        Boolean heads = game.getHeadsChoice();
        // A game with no heads choice (null) shows an empty side.
        ph.put("side", heads == null ? "" : plugin.getMessage(heads ? "heads-tails.heads" : "heads-tails.tails"));
        String lore = own(game, viewer) ? "game-item.lore-own" : "game-item.lore";
        return plugin.getGuiHelper().createPlayerHead(
                MaterialHelper.parseMaterial(cfg.getString("game-item.material", "PLAYER_HEAD"), MaterialHelper.getPlayerHeadMaterial()),
                Bukkit.getOfflinePlayer(game.getHostUuid()), cfg.getString("game-item.texture", ""), true,
                plugin.getAdventureHelperWrapper().parseToLegacy(cfg.getString("game-item.display-name", "<player>"), ph, viewer),
                plugin.getGuiHelper().createLore(cfg.getStringList(lore), ph, viewer), "game-item", cfg);
    }

    /** Cancelling needs the delete permission; without it the host's click is a join like any other. */
    private boolean own(CoinFlipGame game, Player viewer) {
        // Both conditions must hold, so a host without the delete permission gets the normal lore
        // and a join on click.
        return viewer.getUniqueId().equals(game.getHostUuid()) && viewer.hasPermission("ultracoinflip.command.delete");
    }

    /**
     * Only the game id is captured for the deferred actions, and the manager looks the game up
     * again by that id.
     */
    private void click(Player viewer, CoinFlipGame game) {
        UUID gameId = game.getGameId();
        if (own(game, viewer)) {
            later(viewer, () -> cancel(viewer, gameId));
            return;
        }
        Runnable join = () -> {
            // A successful join closes the inventory; a failed one reopens this list so that stale
            // entries are redrawn.
            if (plugin.getCoinFlipManager().joinGame(viewer, gameId)) viewer.closeInventory();
            else plugin.getGuiManager().openGUI(this, viewer);
        };
        DialogService ds = plugin.getDialogService();
        // The join runnable goes to the confirmation dialog only when the dialog service is active
        // and join confirmation is on; otherwise it is handed to later.
        if (ds.isActive() && ds.useJoinConfirm()) ds.showJoinConfirm(viewer, game, join);
        else later(viewer, join);
    }

    /** The same checks and messages as the Bedrock list's cancel; the list is redrawn afterwards. */
    private void cancel(Player viewer, UUID gameId) {
        CoinFlipManager manager = plugin.getCoinFlipManager();
        PlayerSettingsManager settings = plugin.getPlayerSettingsManager();
        // The cooldown is checked first, so refundGame is never called while the viewer is on
        // refund cooldown; each sound and message is sent only if the viewer's settings allow it.
        if (manager.isOnRefundCooldown(viewer.getUniqueId())) {
            if (settings.isSettingEnabled(viewer, "notification-sound")) plugin.getSoundHelper().playSound(viewer, "error.general");
            if (settings.isSettingEnabled(viewer, "message-error")) {
                send(viewer, plugin.getMessage("command.cooldown-wait")
                        .replace("<seconds>", String.valueOf(manager.getRemainingCooldown(viewer.getUniqueId()))));
            }
        } else if (!manager.refundGame(viewer, gameId)) {
            // A false result from refundGame is reported as the game-not-found message.
            if (settings.isSettingEnabled(viewer, "message-error")) send(viewer, plugin.getMessage("game.player-not-found"));
        } else {
            if (settings.isSettingEnabled(viewer, "notification-sound")) plugin.getSoundHelper().playSound(viewer, "game.cancel");
            if (settings.isSettingEnabled(viewer, "message-game-cancelled")) send(viewer, plugin.getMessage("command.bet-cancelled"));
        }
        // Reached after all three outcomes, so the list always redraws with the current games.
        plugin.getGuiManager().openGUI(this, viewer);
    }

    /**
     * Returns true silently; a denial always sends the message and the sound, without the
     * per-player setting checks that cancel uses.
     */
    private boolean allowed(Player viewer, String permission) {
        if (viewer.hasPermission(permission)) return true;
        send(viewer, plugin.getMessage("command.no-permission"));
        plugin.getSoundHelper().playSound(viewer, "error.general");
        return false;
    }

    private void send(Player viewer, String message) {
        plugin.getAdventureHelperWrapper().sendMessage(viewer, plugin.getPrefix() + message);
    }

    /**
     * Opens a new instance for the target page rather than changing this one's page.
     */
    private void turn(Player viewer, int target) {
        plugin.getSoundHelper().playSound(viewer, "gui.page-change");
        open(viewer, new CoinFlipListGUI(plugin, viewer, target));
    }

    /**
     * Placeholders for the navigation button text; on page 2 of 3 the next button gets page "3"
     * and maxpage "3".
     */
    private static Map<String, String> nav(int page, int maxPage) {
        Map<String, String> ph = new HashMap<>();
        ph.put("page", String.valueOf(page));
        ph.put("maxpage", String.valueOf(maxPage));
        return ph;
    }
}
