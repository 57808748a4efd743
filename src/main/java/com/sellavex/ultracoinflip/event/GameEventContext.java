package com.sellavex.ultracoinflip.event;

import com.sellavex.ultracoinflip.data.CoinFlipGame;

import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

import org.bukkit.entity.Player;

/**
 * Context object containing all data needed for event command placeholder replacement.
 * Uses builder pattern for flexible construction based on event type.
 */
@Getter
@Builder
public class GameEventContext {

    // Player-related data
    private final Player player;
    /**
     * Player and UUID are separate builder fields. Names come only from the Player and UUID
     * strings only from the UUID, so either can be empty while the other is set.
     */
    private final UUID playerUuid;

    // Opponent-related data
    private final Player opponent;
    private final UUID opponentUuid;

    // Winner/loser data
    private final Player winner;
    private final UUID winnerUuid;
    private final Player loser;
    private final UUID loserUuid;

    // Lobby/challenger data
    private final Player creator;
    private final UUID creatorUuid;
    private final Player challenger;
    private final UUID challengerUuid;

    // Financial data
    private final double amountBet;
    private final double totalPool;
    private final double winnings;
    private final double tax;
    private final double taxPercent;
    private final double losses;

    // Currency data
    private final CoinFlipGame.CurrencyType currencyType;
    /**
     * Either may be null; the manager substitutes "" for both, and for headType.
     */
    private final String currencyId;
    private final String currencyDisplayName;

    // Game data
    private final UUID gameId;
    private final String headType;

    // Formatter for amounts
    private final CurrencyFormatter formatter;

    /**
     * Get player name safely.
     *
     * @return player name or empty string if null
     */
    public String getPlayerName() {
        // Never returns null, because the manager passes these values straight to String.replace,
        // which throws on a null replacement.
        return player != null ? player.getName() : "";
    }

    /**
     * Get opponent name safely.
     *
     * @return opponent name or empty string if null
     */
    public String getOpponentName() {
        return opponent != null ? opponent.getName() : "";
    }

    /**
     * Get winner name safely.
     *
     * @return winner name or empty string if null
     */
    public String getWinnerName() {
        return winner != null ? winner.getName() : "";
    }

    /**
     * Get loser name safely.
     *
     * @return loser name or empty string if null
     */
    public String getLoserName() {
        return loser != null ? loser.getName() : "";
    }

    /**
     * Get creator name safely.
     *
     * @return creator name or empty string if null
     */
    public String getCreatorName() {
        return creator != null ? creator.getName() : "";
    }

    /**
     * Get challenger name safely.
     *
     * @return challenger name or empty string if null
     */
    public String getChallengerName() {
        return challenger != null ? challenger.getName() : "";
    }

    /**
     * Get player UUID as string safely.
     *
     * @return player UUID string or empty string if null
     */
    public String getPlayerUuidString() {
        // The UUID getters follow the same empty-string rule as the name getters.
        return playerUuid != null ? playerUuid.toString() : "";
    }

    /**
     * Get opponent UUID as string safely.
     *
     * @return opponent UUID string or empty string if null
     */
    public String getOpponentUuidString() {
        return opponentUuid != null ? opponentUuid.toString() : "";
    }

    /**
     * Get winner UUID as string safely.
     *
     * @return winner UUID string or empty string if null
     */
    public String getWinnerUuidString() {
        return winnerUuid != null ? winnerUuid.toString() : "";
    }

    /**
     * Get loser UUID as string safely.
     *
     * @return loser UUID string or empty string if null
     */
    public String getLoserUuidString() {
        return loserUuid != null ? loserUuid.toString() : "";
    }

    /**
     * Get creator UUID as string safely.
     *
     * @return creator UUID string or empty string if null
     */
    public String getCreatorUuidString() {
        return creatorUuid != null ? creatorUuid.toString() : "";
    }

    /**
     * Get challenger UUID as string safely.
     *
     * @return challenger UUID string or empty string if null
     */
    public String getChallengerUuidString() {
        return challengerUuid != null ? challengerUuid.toString() : "";
    }

    /**
     * Get game ID as string safely.
     *
     * @return game ID string or empty string if null
     */
    public String getGameIdString() {
        return gameId != null ? gameId.toString() : "";
    }

    /**
     * Format an amount using the configured formatter.
     *
     * @param amount the amount to format
     * @return the formatted amount with currency symbol, or raw if no formatter
     */
    public String formatAmount(double amount) {
        if (formatter != null) {
            return formatter.formatWithSymbol(amount);
        }
        // Without a formatter, 1234.5 gives "1234.5", with no symbol or grouping.
        return String.valueOf(amount);
    }

    /**
     * Format an amount without currency symbol using the configured formatter.
     *
     * @param amount the amount to format
     * @return the formatted amount without currency symbol, or raw if no formatter
     */
    public String formatAmountRaw(double amount) {
        if (formatter != null) {
            return formatter.format(amount);
        }
        return String.valueOf(amount);
    }

    /**
     * Interface for formatting currency amounts.
     */
    public interface CurrencyFormatter {

        /**
         * Format a raw amount without currency symbol
         *
         * @param amount Raw monetary amount
         * @return Formatted string without symbol
         */
        String format(double amount);

        /**
         * Format with currency symbol
         *
         * @param amount Raw monetary amount
         * @return Formatted string with currency symbol
         */
        String formatWithSymbol(double amount);
    }
}
