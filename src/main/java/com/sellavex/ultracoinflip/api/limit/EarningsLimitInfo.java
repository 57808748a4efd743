package com.sellavex.ultracoinflip.api.limit;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** A player's cap and usage of one limit type for a currency in the current period. */
@Getter
@RequiredArgsConstructor
public class EarningsLimitInfo {
    private final UUID player;
    private final String currencyId;
    private final LimitType type;
    private final LimitPeriod period;
    private final boolean enabled;
    private final double cap;
    private final double used;
    /** End of the current period window, epoch millis. */
    private final long periodEndMillis;
}
