package com.sellavex.ultracoinflip.event;

/**
 * Enumeration of game event types that can trigger commands.
 * Each event type has an associated configuration key.
 */
public enum GameEventType {

    /**
     * fromConfigKey matches these keys regardless of letter case.
     */
    CREATED("on-created"),

    START("on-start"),

    WIN("on-win"),

    LOSE("on-lose"),

    CANCELLED("on-cancelled");

    private final String configKey;

    /**
     * Constructor for game event type.
     *
     * @param configKey the configuration key for this event type
     */
    GameEventType(String configKey) {
        this.configKey = configKey;
    }

    /**
     * Get the configuration key for this event type.
     *
     * @return the config key
     */
    public String getConfigKey() {
        return configKey;
    }

    /**
     * Get the event type from a config key string
     *
     * @param key Configuration key
     * @return GameEventType or null if not found
     */
    public static GameEventType fromConfigKey(String key) {
        if (key == null) {
            return null;
        }
        for (GameEventType type : values()) {
            // Case-insensitive, so "ON-WIN" yields WIN. An unknown key yields null, which callers
            // must check.
            if (type.configKey.equalsIgnoreCase(key)) {
                return type;
            }
        }
        return null;
    }
}
