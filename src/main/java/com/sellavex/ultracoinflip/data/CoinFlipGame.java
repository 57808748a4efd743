package com.sellavex.ultracoinflip.data;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * One coin flip: a host's stake in one currency, waiting for a challenger.
 */
@Getter
@RequiredArgsConstructor
public class CoinFlipGame {

    public enum CurrencyType { MONEY, PLAYERPOINTS, TOKENMANAGER, BEASTTOKENS, COINSENGINE, PLACEHOLDER }

    private final UUID gameId = UUID.randomUUID();
    private final UUID hostUuid;
    private final String hostName;
    private final double amount;
    private final CurrencyType currencyType;
    private final String currencyId;
    /** The host's side, true for heads; null for a game against the house. */
    private final Boolean headsChoice;
    private final boolean privateGame;
    private final Set<UUID> invitedPlayers = ConcurrentHashMap.newKeySet();
    private final long createdAt = System.currentTimeMillis();

    /** The host while online, else null. */
    public Player getHost() {
        return Bukkit.getPlayer(hostUuid);
    }

    public boolean isVisibleTo(UUID viewer) {
        return !privateGame || hostUuid.equals(viewer) || invitedPlayers.contains(viewer);
    }
}
