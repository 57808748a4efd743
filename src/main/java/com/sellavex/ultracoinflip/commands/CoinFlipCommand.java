/*
 * Handles /coinflip for players. With no arguments it opens the game list; the stats, audit and
 * invite subcommands each check a permission and an argument count before opening a GUI or sending
 * an invite. Replies are looked up by message key, prefixed and sent through the Adventure
 * wrapper, or sent as a legacy string to senders that are not players. Tab completion offers the
 * subcommands the sender may use, and online names as the second argument.
 */
package com.sellavex.ultracoinflip.commands;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.adventure.AdventureHelperWrapper;
import com.sellavex.ultracoinflip.gui.impl.AuditGUI;
import com.sellavex.ultracoinflip.gui.impl.CoinFlipListGUI;
import com.sellavex.ultracoinflip.gui.impl.StatsGUI;
import com.sellavex.ultracoinflip.util.OfflinePlayerResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /coinflip [stats [player] | audit | invite <player>]}. */
public class CoinFlipCommand implements CommandExecutor, TabCompleter {

    private static final String PERM_STATS = "ultracoinflip.command.stats";
    private static final String PERM_ADMIN = "ultracoinflip.admin";
    private static final String PERM_INVITE = "ultracoinflip.command.invite";

    private final SellaVex plugin;
    private final SyntaxLocalizer localizer;

    public CoinFlipCommand(SellaVex plugin) {
        this.plugin = plugin;
        this.localizer = new SyntaxLocalizer(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Consoles and command blocks get the player-only message, which send renders as a legacy
        // string.
        if (!(sender instanceof Player)) {
            send(sender, "command.player-only", null);
            return true;
        }
        Player player = (Player) sender;
        if (args.length == 0) {
            // Opens page 1 of the list GUI through the GUI manager.
            plugin.getGuiManager().openGUI(new CoinFlipListGUI(plugin, player, 1), player);
            return true;
        }
        // Subcommands match case-insensitively, so STATS works like stats.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "stats":
                if (!permitted(player, PERM_STATS)) return true;
                // More than one name shows the usage line, exactly one looks up that player, and
                // none shows the caller's own stats.
                if (args.length > 2) return usage(player, "/coinflip stats [player]");
                stats(player, args.length == 2 ? args[1] : null);
                return true;
            case "audit":
                if (!permitted(player, PERM_ADMIN)) return true;
                if (args.length > 1) return usage(player, "/coinflip audit");
                new AuditGUI(plugin, player).openGUI(player);
                return true;
            case "invite":
                if (!permitted(player, PERM_INVITE)) return true;
                if (args.length != 2) return usage(player, "/coinflip invite <player>");
                invite(player, args[1]);
                return true;
            // Any other first argument lists the syntaxes the player has permission for, always
            // starting with plain /coinflip.
            default:
                List<String> lines = new ArrayList<>(List.of("/coinflip"));
                if (player.hasPermission(PERM_STATS)) lines.add("/coinflip stats [player]");
                if (player.hasPermission(PERM_ADMIN)) lines.add("/coinflip audit");
                if (player.hasPermission(PERM_INVITE)) lines.add("/coinflip invite <player>");
                return usage(player, lines.toArray(new String[0]));
        }
    }

    private void stats(Player player, String name) {
        if (name == null) {
            plugin.getGuiManager().openGUI(new StatsGUI(plugin, player, player.getUniqueId(), player.getName()), player);
            return;
        }
        OfflinePlayer target = OfflinePlayerResolver.resolveForCommand(name);
        // A resolved player counts only if they are online or have played before; otherwise the
        // typed name is reported as not found.
        if (target == null || !(target.isOnline() || target.hasPlayedBefore())) {
            send(player, "command.player-not-found", AdventureHelperWrapper.placeholders("player", name));
            return;
        }
        // Falls back to the typed name when the server has no name for this player.
        String targetName = target.getName() != null ? target.getName() : name;
        plugin.getGuiManager().openGUI(new StatsGUI(plugin, player, target.getUniqueId(), targetName), player);
    }

    /** Adds the target to the host's open private games and sends them a clickable notice. */
    private void invite(Player host, String name) {
        if (!plugin.getCoinFlipManager().isInviteEnabled()) {
            send(host, "command.invite-disabled", null);
            return;
        }
        // Only players who are online can be invited.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            send(host, "command.player-not-found", AdventureHelperWrapper.placeholders("player", name));
            return;
        }
        if (target.equals(host)) {
            send(host, "command.invite-self", null);
            return;
        }
        // The count comes from the game manager, and 0 means the host had no private game to add
        // the target to.
        int count = plugin.getCoinFlipManager().invitePlayer(host, target);
        if (count == 0) {
            send(host, "command.invite-no-private-games", null);
            return;
        }
        send(host, "command.invite-sent", AdventureHelperWrapper.placeholders(
                "player", target.getName(), "count", String.valueOf(count)));
        // The host is always told the invite was sent, but the target sees the notice only when
        // their message-invite setting is on.
        if (plugin.getPlayerSettingsManager().isSettingEnabled(target, "message-invite")) {
            // The single button runs /coinflip with no arguments, which opens the game list.
            plugin.getAdventureHelperWrapper().sendClickable(target,
                    plugin.getPrefix() + plugin.getMessage("command.invite-received"),
                    AdventureHelperWrapper.placeholders("player", host.getName(), "count", String.valueOf(count)),
                    List.of(plugin.getMessage("command.invite-button")), List.of("/coinflip"),
                    List.of(plugin.getMessage("command.invite-hover")));
        }
    }

    private boolean permitted(Player player, String permission) {
        // Without the permission, the no-permission message is sent and the caller returns at
        // once.
        if (player.hasPermission(permission)) return true;
        send(player, "command.no-permission", null);
        return false;
    }

    /**
     * Returns true so Bukkit treats the command as handled and does not print the plugin.yml
     * usage; each syntax is sent as its own prefixed line.
     */
    private boolean usage(Player player, String... syntaxes) {
        for (String syntax : syntaxes) {
            plugin.getAdventureHelperWrapper().sendMessage(player,
                    plugin.getPrefix() + localizer.usagePrefix() + " " + localizer.localize(syntax));
        }
        return true;
    }

    private void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // Players get the parsed message, and other senders get it as a section-code string.
        String text = plugin.getPrefix() + plugin.getMessage(key);
        if (sender instanceof Player) {
            plugin.getAdventureHelperWrapper().sendMessage((Player) sender, text, placeholders);
        } else {
            sender.sendMessage(plugin.getAdventureHelperWrapper().parseToLegacy(text, placeholders));
        }
    }

    /** Subcommands the sender may use, then online player names for {@code stats} and {@code invite}. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // For the first argument, only the subcommands the sender has permission for are offered.
        if (args.length == 1) {
            if (sender.hasPermission(PERM_STATS)) options.add("stats");
            if (sender.hasPermission(PERM_ADMIN)) options.add("audit");
            if (sender.hasPermission(PERM_INVITE)) options.add("invite");
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("stats") && sender.hasPermission(PERM_STATS)
                || args[0].equalsIgnoreCase("invite") && sender.hasPermission(PERM_INVITE))) {
            // For the second argument, online player names are offered, but only after stats or
            // invite and only with the matching permission.
            Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
        } else {
            // Any later position completes nothing.
            return Collections.emptyList();
        }
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Options are kept if they start with the last argument, ignoring case, so st keeps stats.
        options.removeIf(o -> !o.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }
}
