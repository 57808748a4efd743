package com.sellavex.ultracoinflip.event;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.data.CoinFlipGame;
import com.sellavex.ultracoinflip.util.DebugManager;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;

/**
 * Manages the execution of event commands for game events.
 * Handles placeholder replacement, PlaceholderAPI integration, and delayed execution.
 */
public class GameEventCommandManager {
    private final SellaVex plugin;
    /**
     * Matches a prefix such as "[delay:40] say hi", giving group 1 "40" and group 2 "say hi", in
     * any letter case. A bare "[delay:40]" with nothing after it does not match and is dispatched
     * as is.
     */
    private static final Pattern DELAY_PATTERN = Pattern.compile("^\\[delay:(\\d+)]\\s*(.+)$", Pattern.CASE_INSENSITIVE);

    public GameEventCommandManager(SellaVex plugin) {
        this.plugin = plugin;
    }

    /**
     * Trigger an event and execute associated commands
     *
     * @param type         Event type to trigger
     * @param context      Event context with placeholder data
     * @param currencyType The currency type for this event
     * @param currencyId   The currency id, may be null
     */
    public void triggerEvent(GameEventType type, GameEventContext context,
                             CoinFlipGame.CurrencyType currencyType, String currencyId) {
        if (type == null || context == null || currencyType == null) {
            return;
        }

        // Get the event command configuration for this currency
        GameEventCommandConfig config = plugin.getCurrencyManager()
                .getEventCommandConfig(currencyType, currencyId);

        // Three gates in order: the currency switch, the event switch, and a non-empty command
        // list. Failing any of them drops the event silently.
        if (config == null || !config.isEnabled()) {
            return;
        }

        GameEventCommandConfig.EventConfig eventConfig = config.getEventConfig(type);
        if (eventConfig == null || !eventConfig.isEnabled() || !eventConfig.hasCommands()) {
            return;
        }

        // Debug logging
        if (plugin.getDebugManager() != null && plugin.getDebugManager().isCategoryEnabled(DebugManager.Category.GAME)) {
            plugin.getDebugManager().info(DebugManager.Category.GAME,
                    String.format("[Event Commands] Triggering %s for player %s, currency %s",
                            type.name(),
                            context.getPlayerName(),
                            currencyId != null ? currencyId : currencyType.name()));
        }

        int baseDelay = eventConfig.getDelay();
        List<String> commands = eventConfig.getCommands();

        for (String command : commands) {
            // Null and blank entries are skipped rather than dispatched.
            if (command == null || command.trim().isEmpty()) {
                continue;
            }

            // Parse inline delay and command
            executeCommand(command, context, baseDelay);
        }
    }

    /**
     * Execute a single command with delay support
     *
     * @param command   Command string to execute (may include inline delay prefix)
     * @param context   Event context for placeholder replacement
     * @param baseDelay Base delay from config in ticks
     */
    private void executeCommand(String command, GameEventContext context, int baseDelay) {
        // Trimmed first so leading spaces do not defeat the ^ anchor of the delay pattern.
        String actualCommand = command.trim();
        int inlineDelay = 0;

        // Check for inline delay pattern: [delay:X]
        Matcher matcher = DELAY_PATTERN.matcher(actualCommand);
        if (matcher.matches()) {
            try {
                // This only fails for digits beyond the int range, e.g. "[delay:99999999999]". The
                // delay then stays 0, but the prefix is still stripped below.
                inlineDelay = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                // Invalid delay format, ignore it
            }
            actualCommand = matcher.group(2);
        }

        // Replace custom placeholders
        String processedCommand = replacePlaceholders(actualCommand, context);

        // Replace PlaceholderAPI placeholders if available
        if (plugin.isPlaceholderAPI() && context.getPlayer() != null) {
            try {
                // Runs after the built-in placeholders, so only tokens those left behind are
                // resolved here. It is skipped when no player is set.
                processedCommand = PlaceholderAPI.setPlaceholders(context.getPlayer(), processedCommand);
            } catch (Exception e) {
                // PlaceholderAPI error, continue with current command
                if (plugin.getDebugManager() != null) {
                    plugin.getDebugManager().verbose(DebugManager.Category.GAME,
                            "PlaceholderAPI error: " + e.getMessage());
                }
            }
        }

        // Example: base 20 and "[delay:40]" give 60 ticks. A total of 0 or less dispatches without
        // delay.
        int totalDelay = baseDelay + inlineDelay;
        final String finalCommand = processedCommand;

        if (totalDelay > 0) {
            // Schedule delayed execution
            FoliaScheduler.runTaskLater(plugin,
                    () -> dispatchCommand(finalCommand),
                    totalDelay);
        } else {
            // Execute immediately
            dispatchCommand(finalCommand);
        }
    }

    /**
     * Dispatch a command to the console
     *
     * @param command Command to dispatch
     */
    private void dispatchCommand(String command) {
        if (command == null || command.trim().isEmpty()) {
            return;
        }

        try {
            // Use FoliaScheduler to ensure command runs on the correct thread
            FoliaScheduler.runGlobal(plugin, () -> {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            });

            // Debug logging for successful dispatch
            if (plugin.getDebugManager() != null && plugin.getDebugManager().isCategoryEnabled(DebugManager.Category.GAME)) {
                // Logged when the command is handed to the scheduler, before it has run.
                plugin.getDebugManager().verbose(DebugManager.Category.GAME,
                        "[Event Commands] Executed: " + command);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[Event Commands] Failed to execute command: " + command + " - " + e.getMessage());
        }
    }

    /**
     * Replace all custom placeholders in a command string
     *
     * @param command Command string with placeholders
     * @param context Event context with values
     * @return Command with placeholders replaced
     */
    private String replacePlaceholders(String command, GameEventContext context) {
        if (command == null || context == null) {
            return command;
        }

        // Every token ends in %, so a shorter token never matches inside a longer one ("%tax%"
        // does not hit "%tax_percent%"). The order of these replacements therefore does not
        // matter.
        String result = command;

        // Replace player placeholders
        result = result.replace("%player%", context.getPlayerName());
        result = result.replace("%player_uuid%", context.getPlayerUuidString());

        // Replace opponent placeholders
        result = result.replace("%opponent%", context.getOpponentName());
        result = result.replace("%opponent_uuid%", context.getOpponentUuidString());

        // Replace winner/loser placeholders
        result = result.replace("%winner%", context.getWinnerName());
        result = result.replace("%winner_uuid%", context.getWinnerUuidString());
        result = result.replace("%loser%", context.getLoserName());
        result = result.replace("%loser_uuid%", context.getLoserUuidString());

        // Replace creator/challenger placeholders
        result = result.replace("%creator%", context.getCreatorName());
        result = result.replace("%creator_uuid%", context.getCreatorUuidString());
        result = result.replace("%challenger%", context.getChallengerName());
        result = result.replace("%challenger_uuid%", context.getChallengerUuidString());

        // Replace amount placeholders (raw numbers)
        result = result.replace("%amount_bet%", formatNumber(context.getAmountBet()));
        result = result.replace("%total_pool%", formatNumber(context.getTotalPool()));
        result = result.replace("%winnings%", formatNumber(context.getWinnings()));
        result = result.replace("%tax%", formatNumber(context.getTax()));
        result = result.replace("%tax_percent%", formatNumber(context.getTaxPercent()));
        result = result.replace("%losses%", formatNumber(context.getLosses()));

        // Replace formatted amount placeholders (with currency symbols)
        result = result.replace("%amount_bet_formatted%", context.formatAmount(context.getAmountBet()));
        result = result.replace("%total_pool_formatted%", context.formatAmount(context.getTotalPool()));
        result = result.replace("%winnings_formatted%", context.formatAmount(context.getWinnings()));
        result = result.replace("%tax_formatted%", context.formatAmount(context.getTax()));
        result = result.replace("%losses_formatted%", context.formatAmount(context.getLosses()));

        // Replace currency placeholders
        result = result.replace("%currency%", context.getCurrencyDisplayName() != null ? context.getCurrencyDisplayName() : "");
        result = result.replace("%currency_id%", context.getCurrencyId() != null ? context.getCurrencyId() : "");

        // Replace game ID
        result = result.replace("%game_id%", context.getGameIdString());

        // Replace head type
        result = result.replace("%head_type%", context.getHeadType() != null ? context.getHeadType() : "");
        return result;
    }

    /**
     * Format a number for placeholder replacement.
     * Shows whole numbers without decimal point, other values as is.
     *
     * @param value The number to format
     * @return Formatted number string
     */
    private String formatNumber(double value) {
        // 5.0 gives "5" and 2.5 gives "2.5". Values past the long range, e.g. 1e20, fail this
        // check and print as "1.0E20". NaN prints "NaN".
        if (value == (long) value) {
            // It's a whole number, show without decimals
            return String.valueOf((long) value);
        } else {
            return String.valueOf(value);
        }
    }
}
