package com.sellavex.ultracoinflip.api.limit;

/**
 * The kind of amount a limit constrains.
 */
public enum LimitType {

    /** Maximum amount won. */
    MAX_WIN,

    /** Maximum amount lost. */
    MAX_LOSS,

    /** Maximum net profit. */
    MAX_NET_PROFIT,

    /** Maximum total amount wagered. */
    MAX_VOLUME
}
