package com.sellavex.ultracoinflip.data;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One settled game, as stored in coinflip_logs. The house side of a HOUSE game has a null uuid
 * and name.
 */
@Getter
@AllArgsConstructor
public class CoinFlipLog {

    public enum GameType { PLAYER, HOUSE }

    private final UUID winnerUUID;
    private final String winnerName;
    private final UUID loserUUID;
    private final String loserName;
    /** The stake of each side. */
    private final double amount;
    /** What the winner gained over the stake, after tax. */
    private final double winnerAmount;
    private final CoinFlipGame.CurrencyType currencyType;
    private final String currencyId;
    private final GameType gameType;
    private final UUID gameId;
    private final long timestamp;
}
