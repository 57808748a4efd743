/*
 * Builds a player's statistics in one pass over their logs, newest first. It counts wins and
 * defeats overall and per currency, sums profit and loss, and counts the current win streak. Win
 * percentages are worked out on each getter call from the stored counts. A COINSENGINE log falls
 * to the default branch and counts only in the totals.
 */
package com.sellavex.ultracoinflip.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;

/**
 * A player's results, counted from their logs; a new instance is all zeros.
 */
@Getter
public class PlayerStats {
    private int wins, defeats, winstreak, totalGames;
    private double winPercentage;
    private int winsMoney, defeatsMoney, winsPlayerPoints, defeatsPlayerPoints,
            winsTokenManager, defeatsTokenManager, winsBeastTokens, defeatsBeastTokens;
    /** Profit sums the winner amounts of wins; loss sums the stakes lost. */
    private double profitMoney, lossMoney, profitPlayerPoints, lossPlayerPoints,
            profitTokenManager, lossTokenManager, profitBeastTokens, lossBeastTokens;
    /** Keyed by currency id, for PLACEHOLDER currencies. */
    private final Map<String, Integer> winsPlaceholder = new HashMap<>(), defeatsPlaceholder = new HashMap<>();

    public static PlayerStats fromLogs(UUID player, List<CoinFlipLog> logsNewestFirst) {
        PlayerStats s = new PlayerStats();
        boolean streak = true;
        for (CoinFlipLog log : logsNewestFirst) {
            // A log counts as a win only when its winner uuid equals the player. Every other log
            // counts as a defeat, so the list must hold only this player's games; a house win has
            // a null winner and so reads as a defeat for anyone else.
            boolean won = player.equals(log.getWinnerUUID());
            if (won) s.wins++; else s.defeats++;
            // The streak counts wins from the newest log until the first defeat.
            if (streak && won) s.winstreak++; else streak = false;
            // Profit is the winner amount, the gain after tax; loss is the stake.
            double profit = won ? log.getWinnerAmount() : 0, loss = won ? 0 : log.getAmount();
            switch (log.getCurrencyType()) {
                case MONEY:
                    if (won) s.winsMoney++; else s.defeatsMoney++;
                    s.profitMoney += profit; s.lossMoney += loss;
                    break;
                case PLAYERPOINTS:
                    if (won) s.winsPlayerPoints++; else s.defeatsPlayerPoints++;
                    s.profitPlayerPoints += profit; s.lossPlayerPoints += loss;
                    break;
                case TOKENMANAGER:
                    if (won) s.winsTokenManager++; else s.defeatsTokenManager++;
                    s.profitTokenManager += profit; s.lossTokenManager += loss;
                    break;
                case BEASTTOKENS:
                    if (won) s.winsBeastTokens++; else s.defeatsBeastTokens++;
                    s.profitBeastTokens += profit; s.lossBeastTokens += loss;
                    break;
                // Placeholder currencies keep only counts per currency id, with no profit or loss.
                case PLACEHOLDER:
                    (won ? s.winsPlaceholder : s.defeatsPlaceholder).merge(log.getCurrencyId(), 1, Integer::sum);
                    break;
                default:
                    break;
            }
        }
        s.totalGames = s.wins + s.defeats;
        s.winPercentage = percent(s.wins, s.defeats);
        return s;
    }

    public double getWinPercentageMoney() { return percent(winsMoney, defeatsMoney); }

    public double getWinPercentagePlayerPoints() { return percent(winsPlayerPoints, defeatsPlayerPoints); }

    public double getWinPercentageTokenManager() { return percent(winsTokenManager, defeatsTokenManager); }

    public double getWinPercentageBeastTokens() { return percent(winsBeastTokens, defeatsBeastTokens); }

    public double getWinPercentagePlaceholder(String currencyId) {
        return percent(winsPlaceholder.getOrDefault(currencyId, 0), defeatsPlaceholder.getOrDefault(currencyId, 0));
    }

    /** 0 when no games were played. */
    private static double percent(int wins, int defeats) {
        // 3 wins and 1 defeat give 3 * 100.0 / 4 = 75.0.
        return wins + defeats == 0 ? 0 : wins * 100.0 / (wins + defeats);
    }
}
