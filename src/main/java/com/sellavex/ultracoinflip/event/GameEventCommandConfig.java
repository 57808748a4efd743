package com.sellavex.ultracoinflip.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Configuration class holding all event commands for a single currency
 */
@Getter
public class GameEventCommandConfig {
    private boolean enabled = true;
    private final Map<GameEventType, EventConfig> eventConfigs;

    public GameEventCommandConfig() {
        // EnumMap keeps entries in enum declaration order. Every type is pre-filled here, so each
        // event has a config even when none was set up.
        this.eventConfigs = new EnumMap<>(GameEventType.class);
        // Initialize with empty configs for all event types
        for (GameEventType type : GameEventType.values()) {
            eventConfigs.put(type, new EventConfig());
        }
    }

    /**
     * Get the configuration for a specific event type
     *
     * @param type Event type
     * @return Event configuration
     */
    public EventConfig getEventConfig(GameEventType type) {
        // The fallback (also used for a null type) is a new instance that is not stored, so
        // changes made to it are lost.
        return eventConfigs.getOrDefault(type, new EventConfig());
    }

    /**
     * Check if this config has any commands defined
     *
     * @return true if there are any commands
     */
    public boolean hasAnyCommands() {
        // Counts commands even when the currency or that event is switched off.
        for (EventConfig config : eventConfigs.values()) {
            if (!config.getCommands().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set whether event commands are enabled for this currency.
     *
     * @param enabled true to enable event commands, false to disable
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Configuration for a single event type
     */
    @Getter
    public static class EventConfig {
        private boolean enabled = true;
        private int delay = 0; // Base delay in ticks, added to inline delays
        private List<String> commands = new ArrayList<>();

        /**
         * Set whether this event type is enabled.
         *
         * @param enabled true to enable this event, false to disable
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Set the global delay (in ticks) for commands of this event type.
         *
         * @param delay the delay in ticks to apply to commands
         */
        public void setDelay(int delay) {
            this.delay = delay;
        }

        /**
         * Set the commands to execute for this event type.
         *
         * @param commands list of command strings to execute
         */
        public void setCommands(List<String> commands) {
            // The list is kept as given, not copied. It must not be null, because hasCommands and
            // hasAnyCommands call isEmpty on it.
            this.commands = commands;
        }

        /**
         * Check if there are any commands configured.
         *
         * @return true if at least one command is configured
         */
        public boolean hasCommands() {
            return !commands.isEmpty();
        }
    }
}
