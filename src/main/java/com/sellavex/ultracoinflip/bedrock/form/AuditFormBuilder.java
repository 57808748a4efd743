/*
 * Builds a read-only Bedrock (Geyser Cumulus) simple form that mirrors the audit dashboard as
 * text, shown only to players with the admin permission or OP. build checks access, then content()
 * assembles the body by calling metric() once per stat with a placeholder map from ph(), and
 * join() turns the collected lines into one string. A single close button is attached through
 * BedrockIcons. On a valid response, run() schedules the close sound on the player's scheduler and
 * skips it if the player has gone offline by then.
 */
package com.sellavex.ultracoinflip.bedrock.form;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.data.CoinFlipManager;
import com.sellavex.ultracoinflip.gui.impl.AuditGUI;
import com.sellavex.ultracoinflip.refund.RefundLimiter;
import com.sellavex.ultracoinflip.util.FoliaScheduler;
import com.sellavex.ultracoinflip.util.VersionDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;

public final class AuditFormBuilder {

    private AuditFormBuilder() {} // Static-only

    /**
     * Builds the Bedrock form equivalent of AuditGUI's inventory. The stats are read
     * through the same AuditGUI message keys the inventory uses.
     *
     * The audit dashboard on Bedrock is a read-only summary; only the close button
     * remains. Returns null for players without admin permission or OP.
     */
    public static Form build(SellaVex plugin, AuditGUI gui, Player player) {
        if (gui == null || player == null) return null;
        // Either the permission or OP is enough; a denied player gets the same null as a failed
        // build.
        if (!player.hasPermission("ultracoinflip.admin") && !player.isOp()) return null;

        // Any Throwable while reading stats or building the form is swallowed and returns null, so
        // callers cannot tell a failure from a denied player.
        try {
            SimpleForm.Builder builder = SimpleForm.builder()
                    .title(BedrockText.gui(plugin, "audit-gui.title", "&8&lSystem Dashboard"))
                    .content(content(plugin, gui));

            BedrockIcons.button(builder, plugin,
                    BedrockText.render(plugin, gui.msg("close-name", "&c&lClose")),
                    "audit-gui.items.close", "close.png");

            // The close button is the only button, so every valid response just plays the close
            // sound; no other action runs.
            return builder.validResultHandler(response -> run(plugin, player, () -> playCloseSound(plugin, player)))
                    .build();
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // CONTENT -- each stat uses the same AuditGUI message key as the
    // inventory, so any wording customisation carries over to Bedrock.
    // ------------------------------------------------------------------

    private static String content(SellaVex plugin, AuditGUI gui) {
        List<String> out = new ArrayList<>();
        // The manager is used without a null check, so a missing manager throws here and build
        // returns null.
        CoinFlipManager cf = plugin.getCoinFlipManager();
        // on and off are rendered once and reused for the update-checker, webhook and embed flags.
        String on = gui.msg("status-enabled", "&aEnabled");
        String off = gui.msg("status-disabled", "&cDisabled");

        // -- LIVE GAME STATS --
        metric(plugin, gui, out, "active-games", "&b&lActive Games",
                ph("count", String.valueOf(cf.getActiveGameCount())));
        metric(plugin, gui, out, "rolling-games", "&6&lRolling Games",
                ph("count", String.valueOf(cf.getRollingGameCount())));
        metric(plugin, gui, out, "players-in-transaction", "&e&lPlayers in Transaction",
                ph("count", String.valueOf(cf.getPlayersInTransactionCount())));

        // -- SYSTEM STATUS --
        metric(plugin, gui, out, "refund-status", "&d&lRefund Status",
                ph("status", cf.isRefundInProgress()
                        ? gui.msg("status-active", "&cActive")
                        : gui.msg("status-inactive", "&aInactive")));

        // Each config read has its own default, so a missing key still fills every placeholder;
        // for example, an absent language key shows en.
        metric(plugin, gui, out, "plugin-info", "&b&lPlugin Information",
                ph("version", plugin.getPluginVersion(),
                   "language", plugin.getConfig().getString("language", "en"),
                   "update_checker", plugin.getConfig().getBoolean("update-checker.enabled", true) ? on : off,
                   "latest_version", gui.buildUpdateStatusForGUI()));

        metric(plugin, gui, out, "server-info", "&d&lServer Information",
                ph("mc_version", VersionDetector.getServerVersion(),
                   "software", VersionDetector.getServerSoftware(),
                   "java", String.valueOf(VersionDetector.getJavaVersion()),
                   "folia", FoliaScheduler.isFolia() ? gui.msg("status-yes", "&aYes") : gui.msg("status-no", "&cNo"),
                   "adventure", VersionDetector.isAdventureNative() ? "&aNative" : "&eFallback"));

        metric(plugin, gui, out, "discord", "&9&lDiscord Integration",
                ph("webhook", plugin.getConfig().getBoolean("discord.webhook.enabled", false) ? on : off,
                   "embed", plugin.getConfig().getBoolean("discord.message.embed.enabled", true) ? on : off));

        // The configured type is upper-cased for display, so "mysql" shows as MYSQL; an absent key
        // shows SQLITE.
        metric(plugin, gui, out, "database", "&5&lDatabase",
                ph("type", plugin.getConfig().getString("database.type", "SQLITE").toUpperCase(),
                   "status", gui.isDatabaseConnected()
                           ? gui.msg("status-connected", "&aConnected")
                           : gui.msg("status-disconnected", "&cDisconnected")));

        // -- DATABASE LOGS (only when the logger is running) --
        if (plugin.getTransactionLogger() != null) {
            // The pending-log count is only listed when a transaction logger exists, so that block
            // vanishes rather than showing zero.
            metric(plugin, gui, out, "pending-logs", "&3&lPending Logs",
                    ph("count", String.valueOf(plugin.getTransactionLogger().getPendingCount())));
        }

        // -- REFUND LIMITER (only when the limiter is active) --
        RefundLimiter limiter = plugin.getRefundLimiter();
        // The limiter is read once, and this same null check also gates the refund-tracking block
        // below, so both limiter sections appear or vanish together.
        if (limiter != null) {
            metric(plugin, gui, out, "global-lock", "&c&lGlobal Lock",
                    ph("status", limiter.isGlobalLocked()
                            ? gui.msg("status-locked", "&cLocked")
                            : gui.msg("status-unlocked", "&aUnlocked")));
        }

        // -- HOOKS --
        metric(plugin, gui, out, "hooks", "&6&lHooks",
                ph("vault", gui.getHookStatus("Vault"),
                   "placeholderapi", gui.getHookStatus("PlaceholderAPI"),
                   "playerpoints", gui.getHookStatus("PlayerPoints"),
                   "tokenmanager", gui.getHookStatus("TokenManager"),
                   "coinsengine", gui.getHookStatus("CoinsEngine"),
                   "excellenteconomy", gui.getHookStatus("ExcellentEconomy"),
                   "beasttokens", gui.getHookStatus("BeastTokens"),
                   "luckperms", gui.getHookStatus("LuckPerms")));

        // -- REFUND TRACKING (only when the limiter is active) --
        if (limiter != null) {
            metric(plugin, gui, out, "active-refund-count", "&a&lActive Refunds",
                    ph("count", String.valueOf(limiter.getActiveRefundCount())));
            metric(plugin, gui, out, "games-processing", "&e&lGames Processing",
                    ph("count", String.valueOf(limiter.getGamesProcessingCount())));
        }

        return join(out);
    }

    /** One metric block: the item name, its lore lines, then a blank spacer line. */
    private static void metric(SellaVex plugin, AuditGUI gui, List<String> out, String key,
                               String nameFallback, Map<String, String> placeholders) {
        // The name uses the key plus -name and the lore uses the key plus -lore, matching the
        // inventory item keys.
        out.add(BedrockText.render(plugin, gui.msg(key + "-name", nameFallback)));
        for (String line : gui.msgLore(key + "-lore")) {
            // Blank config lines are dropped so that only the spacer added after the block
            // separates metrics.
            if (line == null || line.trim().isEmpty()) continue; // skip blank lines in config
            out.add(BedrockText.render(plugin, line, placeholders));
        }
        // Every block ends with an empty spacer entry; join() removes only the final one.
        out.add("");
    }

    /** Join lines with '\n', dropping a single trailing empty entry. */
    private static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            // Only the last entry is checked, so ["A","x","","B",""] joins to "A\nx\n\nB". Empty
            // entries at the very start add no newline because the builder is still empty.
            if (i == lines.size() - 1 && lines.get(i).isEmpty()) break;
            if (sb.length() > 0) sb.append('\n');
            sb.append(lines.get(i));
        }
        return sb.toString();
    }

    /** Build a placeholder map from alternating key,value pairs. */
    private static Map<String, String> ph(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Pairs are read two at a time and an odd trailing key is ignored, so ph("a","1","b")
        // gives {a=1}; a null value becomes "" so the placeholder is still replaced.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return map;
    }

    private static void playCloseSound(SellaVex plugin, Player player) {
        // A missing sound helper, or any error while playing the sound, is silently skipped so the
        // response handler never throws.
        try { if (plugin.getSoundHelper() != null) plugin.getSoundHelper().playSound(player, "gui.close"); }
        catch (Throwable ignored) {}
    }

    private static void run(SellaVex plugin, Player player, Runnable action) {
        // The online check happens when the task runs, not when the form answers, because the
        // player may log out in between.
        FoliaScheduler.runTask(plugin, player, () -> { if (player != null && player.isOnline()) action.run(); });
    }
}
