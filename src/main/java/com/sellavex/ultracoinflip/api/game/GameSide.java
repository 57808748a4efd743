package com.sellavex.ultracoinflip.api.game;

/**
 * Represents the side chosen by a player during a coinflip.
 */
public enum GameSide {
    /**
     * Heads as the chosen side.
     */
    HEADS,

    /**
     * Tails as the chosen side.
     */
    TAILS,

    /**
     * No side specified.
     */
    UNSPECIFIED
}
