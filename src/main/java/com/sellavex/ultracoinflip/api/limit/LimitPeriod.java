package com.sellavex.ultracoinflip.api.limit;

/**
 * The time window over which a {@link LimitType} is measured.
 */
public enum LimitPeriod {

    /** Calendar day. */
    CALENDAR_DAILY,

    /** Calendar week. */
    CALENDAR_WEEKLY,

    /** Calendar month. */
    CALENDAR_MONTHLY,

    /** A trailing 24-hour window. */
    ROLLING_24H,

    /** A trailing 7-day window. */
    ROLLING_7D
}
