/*
 * Holds boolean flags by key in a map, where any key never set reads as true, so toggling it
 * stores false.
 */
package com.sellavex.ultracoinflip.data;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PlayerSettings {
    private Map<String, Boolean> settings = new HashMap<>();

    public boolean getSetting(String key) {
        return settings.getOrDefault(key, true);
    }

    public void setSetting(String key, boolean value) {
        settings.put(key, value);
    }

    public boolean toggleSetting(String key) {
        boolean newValue = !getSetting(key);
        setSetting(key, newValue);
        return newValue;
    }

    /**
     * True only while nothing has been stored, so a key explicitly set to true still makes this
     * false.
     */
    public boolean isDefault() {
        return settings.isEmpty();
    }
}
