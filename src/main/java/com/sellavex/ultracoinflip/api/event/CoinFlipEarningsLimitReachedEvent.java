/*
 * Bukkit event raised with the player's UUID, the currency id, the limit type and period, the cap
 * and the amount already used. The static HandlerList is returned by both getHandlerList and
 * getHandlers, the pairing Bukkit requires for listener registration.
 */
package com.sellavex.ultracoinflip.api.event;

import com.sellavex.ultracoinflip.api.limit.LimitPeriod;
import com.sellavex.ultracoinflip.api.limit.LimitType;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a player is blocked because an earnings cap for a currency has been reached. */
@Getter
@RequiredArgsConstructor
public class CoinFlipEarningsLimitReachedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID player;
    private final String currencyId;
    private final LimitType type;
    private final LimitPeriod period;
    private final double cap;
    private final double used;

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
