/*
 * Builds a Bedrock SimpleForm that mirrors the Java coin-flip list screen. The current page's game
 * buttons come first, then the enabled menu buttons, then previous/next navigation. Each button is
 * paired with a Runnable in a parallel list, and the click handler uses the clicked button's index
 * to choose one, run through the scheduler after an online check. Page state lives in the
 * CoinFlipListGUI passed in: the form clamps it, and each follow-up action reopens that same GUI
 * at a chosen page.
 */
package com.sellavex.ultracoinflip.bedrock.form;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.data.CoinFlipGame;
import com.sellavex.ultracoinflip.data.HouseCoinFlipManager;
import com.sellavex.ultracoinflip.gui.impl.CoinFlipHistoryGUI;
import com.sellavex.ultracoinflip.gui.impl.CoinFlipListGUI;
import com.sellavex.ultracoinflip.gui.impl.CreateCoinFlipGUI;
import com.sellavex.ultracoinflip.gui.impl.LeaderboardGUI;
import com.sellavex.ultracoinflip.gui.impl.SettingsGUI;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;

/**
 * Lists open games as form buttons, one page at a time; tapping a game joins it (or cancels your own).
 */
public final class ListFormBuilder {
    private ListFormBuilder() {}

    /**
     * Returns null when any argument is null or when building throws anything, so callers must be
     * ready for a null form.
     */
    public static Form build(SellaVex plugin, CoinFlipListGUI gui, Player player) {
        if (plugin == null || gui == null || player == null) return null;
        try {
            return form(plugin, gui, player);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Form form(SellaVex plugin, CoinFlipListGUI gui, Player player) {
        FileConfiguration cfg = plugin.getGUIConfig();
        // Page size comes from config; zero or negative values fall back to 21.
        int perPage = cfg.getInt("list-gui.items-per-page", 21);
        if (perPage <= 0) perPage = 21;
        List<CoinFlipGame> games = gui.getVisibleGames();
        // Example: 45 games at 21 per page gives ceil(2.14) = 3 pages. An empty list still counts
        // as one page, so the clamp below has a valid upper bound.
        int maxPage = Math.max(1, (int) Math.ceil((double) games.size() / perPage));
        // Clamps the stored page into 1..maxPage, so a stored page 5 with 3 pages becomes 3, and 0
        // becomes 1.
        int page = Math.min(Math.max(1, gui.getPage()), maxPage);
        // Writes the clamped page back, so cancel and permission failures, which reopen at
        // gui.getPage(), land on a page that exists.
        gui.setPage(page);
        // Index of the first game on this page: page 2 at 21 per page starts at index 21.
        int start = (page - 1) * perPage;

        // Parallel to the form's buttons, so entry n runs when button n is clicked. Every button
        // call below must be followed by exactly one actions.add, in the same order, or later
        // clicks trigger the wrong action.
        List<Runnable> actions = new ArrayList<>();
        SimpleForm.Builder builder = SimpleForm.builder().title(
                BedrockText.gui(plugin, "list-gui.title", "&8UltraCoinFlip &8[&7Page <page>&8]",
                        Collections.singletonMap("page", String.valueOf(page))));

        for (int i = start; i < games.size() && i < start + perPage; i++) {
            CoinFlipGame game = games.get(i);
            // Entries without a game or an id get neither a button nor an action, which keeps the
            // two lists aligned.
            if (game == null || game.getGameId() == null) continue;
            // The actions capture only the id, not the game object; cancel fetches the game again
            // by this id when clicked.
            UUID gameId = game.getGameId();
            // A game counts as the player's own only if they host it and also hold the delete
            // permission. Without that permission, their own game is shown and handled as a join.
            boolean own = game.getHostUuid() != null
                    && game.getHostUuid().equals(player.getUniqueId())
                    && player.hasPermission("ultracoinflip.command.delete");
            BedrockIcons.button(builder, plugin, gameLabel(plugin, game, own), "game-item", "coin-flip.png");
            if (own) {
                actions.add(() -> cancel(plugin, gui, player, gameId));
            } else {
                actions.add(() -> plugin.getCoinFlipManager().joinGame(player, gameId));
            }
        }

        // Each menu button below rechecks its permission when clicked, not when the form is built.
        // All except settings are shown only when their config flag is on, which defaults to true.
        if (cfg.getBoolean("list-gui.create.enabled", true)) {
            BedrockIcons.button(builder, plugin,
                    BedrockText.gui(plugin, "list-gui.create.title", "&6&lCreate CoinFlip"),
                    "list-gui.create", "create.png");
            actions.add(() -> {
                if (!allowed(plugin, gui, player, "ultracoinflip.command.create")) return;
                plugin.getGuiManager().openGUI(new CreateCoinFlipGUI(plugin, player), player);
            });
        }
        HouseCoinFlipManager house = plugin.getHouseCoinFlipManager();
        // The house button also needs a manager that exists and reports itself enabled.
        if (cfg.getBoolean("list-gui.house.enabled", true) && house != null && house.isEnabled()) {
            BedrockIcons.button(builder, plugin,
                    BedrockText.gui(plugin, "list-gui.house.title", "&6&lPlay with Bot"),
                    "list-gui.house", "play-bot.png");
            actions.add(() -> {
                // Both permissions are required; the first failure reopens the list and stops.
                if (!allowed(plugin, gui, player, "ultracoinflip.command.create")) return;
                if (!allowed(plugin, gui, player, "ultracoinflip.house.use")) return;
                CreateCoinFlipGUI create = new CreateCoinFlipGUI(plugin, player);
                create.setHouseMode(true);
                plugin.getGuiManager().openGUI(create, player);
            });
        }
        if (cfg.getBoolean("list-gui.leaderboard.enabled", true)) {
            BedrockIcons.button(builder, plugin,
                    BedrockText.gui(plugin, "list-gui.leaderboard.title", "&6&lLeaderboard"),
                    "list-gui.leaderboard", "leaderboard.png");
            actions.add(() -> {
                if (!allowed(plugin, gui, player, "ultracoinflip.command.leaderboard")) return;
                plugin.getGuiManager().openGUI(new LeaderboardGUI(plugin, player), player);
            });
        }
        if (cfg.getBoolean("list-gui.history.enabled", true)) {
            BedrockIcons.button(builder, plugin,
                    BedrockText.gui(plugin, "list-gui.history.title", "&6&lYour CoinFlip History"),
                    "list-gui.history", "history.png");
            actions.add(() -> {
                if (!allowed(plugin, gui, player, "ultracoinflip.command.history")) return;
                plugin.getGuiManager().openGUI(new CoinFlipHistoryGUI(plugin, player, 1), player);
            });
        }
        // Settings has no config flag, so this button is always present.
        BedrockIcons.button(builder, plugin,
                BedrockText.gui(plugin, "settings-gui.title", "&6&lCoinFlip Settings"),
                "settings-gui", "settings.png");
        actions.add(() -> {
            if (!allowed(plugin, gui, player, "ultracoinflip.command.settings")) return;
            plugin.getGuiManager().openGUI(new SettingsGUI(plugin, player), player);
        });
        // Previous appears only after page 1, and its label shows the target page and the total.
        if (page > 1) {
            BedrockIcons.button(builder, plugin,
                    BedrockText.gui(plugin, "list-gui.navigation.previous.text",
                            "&cPrevious &8(&e<page>&8)", navPlaceholders(page - 1, maxPage)),
                    "list-gui.navigation.previous", "arrow-back.png");
            actions.add(() -> reopen(plugin, gui, player, page - 1));
        }
        // Next appears only while games remain after this page. With 45 games on page 2, 21 + 21 =
        // 42 < 45, so Next shows; on page 3 it does not.
        if (start + perPage < games.size()) {
            BedrockIcons.button(builder, plugin,
                    BedrockText.gui(plugin, "list-gui.navigation.next.text",
                            "&aNext Page &8(&e<page>&8)", navPlaceholders(page + 1, maxPage)),
                    "list-gui.navigation.next", "arrow-next.png");
            actions.add(() -> reopen(plugin, gui, player, page + 1));
        }

        // Out-of-range button ids are ignored. Valid ones run their action through the scheduler
        // rather than directly in the form callback.
        return builder.validResultHandler(response -> {
            int clicked = response.clickedButtonId();
            if (clicked < 0 || clicked >= actions.size()) return;
            run(plugin, player, actions.get(clicked));
        }).build();
    }

    /**
     * Cancel path for the player's own game; every outcome ends with the list reopened, either
     * here or inside allowed.
     */
    private static void cancel(SellaVex plugin, CoinFlipListGUI gui, Player player, UUID gameId) {
        // The game is looked up again because it may have been joined or removed since the form
        // was built. If it is gone or the player no longer hosts it, the list is simply reopened.
        CoinFlipGame game = plugin.getCoinFlipManager().getGameById(gameId);
        if (game == null || game.getHostUuid() == null || !game.getHostUuid().equals(player.getUniqueId())) {
            reopen(plugin, gui, player, gui.getPage());
            return;
        }
        // The permission is checked again at click time.
        if (!allowed(plugin, gui, player, "ultracoinflip.command.delete")) return;
        // While the refund cooldown runs, no refund is attempted. The sound and the message each
        // depend on the player's own notification settings.
        if (plugin.getCoinFlipManager().isOnRefundCooldown(player.getUniqueId())) {
            if (plugin.getPlayerSettingsManager().isSettingEnabled(player, "notification-sound")) {
                plugin.getSoundHelper().playSound(player, "error.general");
            }
            if (plugin.getPlayerSettingsManager().isSettingEnabled(player, "message-error")) {
                // The remaining cooldown fills the <seconds> placeholder.
                int remaining = plugin.getCoinFlipManager().getRemainingCooldown(player.getUniqueId());
                plugin.getAdventureHelperWrapper().sendMessage(player, plugin.getPrefix()
                        + plugin.getMessage("command.cooldown-wait")
                        .replace("<seconds>", String.valueOf(remaining)));
            }
            reopen(plugin, gui, player, gui.getPage());
            return;
        }
        // A failed refund is reported with the game.player-not-found message, shown only if the
        // player's error-message setting is on.
        if (!plugin.getCoinFlipManager().refundGame(player, gameId)) {
            if (plugin.getPlayerSettingsManager().isSettingEnabled(player, "message-error")) {
                plugin.getAdventureHelperWrapper().sendMessage(player,
                        plugin.getPrefix() + plugin.getMessage("game.player-not-found"));
            }
            reopen(plugin, gui, player, gui.getPage());
            return;
        }
        // Success feedback is also gated by the player's settings.
        if (plugin.getPlayerSettingsManager().isSettingEnabled(player, "notification-sound")) {
            plugin.getSoundHelper().playSound(player, "game.cancel");
        }
        if (plugin.getPlayerSettingsManager().isSettingEnabled(player, "message-game-cancelled")) {
            plugin.getAdventureHelperWrapper().sendMessage(player,
                    plugin.getPrefix() + plugin.getMessage("command.bet-cancelled"));
        }
        reopen(plugin, gui, player, gui.getPage());
    }

    /**
     * Does not clamp the page itself; form clamps gui.getPage() each time it builds.
     */
    private static void reopen(SellaVex plugin, CoinFlipListGUI gui, Player player, int page) {
        gui.setPage(page);
        plugin.getGuiManager().openGUI(gui, player);
    }

    /** Checks a permission; when missing, tells the player, plays the error sound and reopens the list. */
    private static boolean allowed(SellaVex plugin, CoinFlipListGUI gui, Player player, String permission) {
        if (player.hasPermission(permission)) return true;
        String message = plugin.getMessage("command.no-permission");
        // A null message, or one equal to its own key, is replaced by the built-in English text.
        if (message == null || message.equals("command.no-permission")) {
            message = "&cYou do not have permission to perform this action!";
        }
        plugin.getAdventureHelperWrapper().sendMessage(player, plugin.getPrefix() + message);
        // The sound helper is null-checked here, so a missing helper still lets the message and
        // the reopen happen.
        if (plugin.getSoundHelper() != null) {
            plugin.getSoundHelper().playSound(player, "error.general");
        }
        reopen(plugin, gui, player, gui.getPage());
        return false;
    }

    private static String gameLabel(SellaVex plugin, CoinFlipGame game, boolean own) {
        // Placeholders start from the game's currency and amount, and the host name is added as
        // <player>.
        Map<String, String> ph = BedrockText.amount(plugin, game.getCurrencyType(), game.getCurrencyId(), game.getAmount());
        ph.put("player", hostName(game));
        String head = BedrockText.gui(plugin, "game-item.display-name",
                "&6&l<player> &f- &e<amount><symbol>", ph);
        // Own games show the cancel label as the second line; other games show currency and side.
        String tail = own ? BedrockText.message(plugin, "dialog.join.cancel", "&c&lCancel", null) : detail(plugin, game);
        // An empty second line is dropped, so the button text has no trailing newline.
        return tail.isEmpty() ? head : head + "\n" + tail;
    }

    private static String detail(SellaVex plugin, CoinFlipGame game) {
        String type;
        // If resolving or rendering the currency name throws, the name is left empty instead of
        // breaking the label.
        try {
            type = BedrockText.render(plugin, plugin.getCurrencyManager()
                    .getDisplayName(game.getCurrencyType(), game.getCurrencyId()));
        } catch (Throwable t) {
            type = "";
        }
        String side = side(plugin, game);
        // Joins both parts with a middle dot when both are present. If one is empty, the other is
        // returned alone; if both are empty, the result is an empty string.
        if (!type.isEmpty() && !side.isEmpty()) return type + " \u00b7 " + side;
        return type.isEmpty() ? side : type;
    }

    private static String side(SellaVex plugin, CoinFlipGame game) {
        Boolean heads = game.getHeadsChoice();
        // A game with no recorded choice yields an empty string, which detail then leaves out.
        if (heads == null) return "";
        return heads ? BedrockText.message(plugin, "heads-tails.heads", "Heads", null)
                : BedrockText.message(plugin, "heads-tails.tails", "Tails", null);
    }

    private static String hostName(CoinFlipGame game) {
        // Prefers the online host's name, then the offline record for the host UUID. A missing or
        // empty name, or any exception, gives Unknown.
        Player host = game.getHost();
        if (host != null) return host.getName();
        try {
            OfflinePlayer offline = game.getHostUuid() != null
                    ? Bukkit.getOfflinePlayer(game.getHostUuid()) : null;
            String name = offline != null ? offline.getName() : null;
            return name == null || name.isEmpty() ? "Unknown" : name;
        } catch (Throwable e) {
            return "Unknown";
        }
    }

    /**
     * Values for the <page> and <maxpage> placeholders in the navigation labels.
     */
    private static Map<String, String> navPlaceholders(int target, int maxPage) {
        Map<String, String> ph = new HashMap<>();
        ph.put("page", String.valueOf(target));
        ph.put("maxpage", String.valueOf(maxPage));
        return ph;
    }

    /**
     * The online check runs when the task executes, so a player who left between the click and the
     * task does not trigger the action.
     */
    private static void run(SellaVex plugin, Player player, Runnable action) {
        FoliaScheduler.runTask(plugin, player, () -> {
            if (player != null && player.isOnline()) action.run();
        });
    }
}
