package com.sellavex.ultracoinflip.currency;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Bid range, tax and permission of one currency.
 */
@Getter
@RequiredArgsConstructor
public class CurrencySettings {
    private final double minBid;
    /** 0 or less: no cap. */
    private final double maxBid;
    /** Percent of the pot kept from the winner. */
    private final double tax;
    /** Empty: everyone may use the currency. */
    private final String permission;
}
