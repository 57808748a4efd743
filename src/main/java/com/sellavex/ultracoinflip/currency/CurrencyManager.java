/*
 * Loads the configured currencies into an ordered list and answers lookups on it by type and
 * optional id. load reads the currencies.coinsengine section, skips disabled entries and those
 * whose handler reports unavailable, and stores each remaining one with its bid and tax settings
 * and its event-command config. Every getter goes through find, so a null id means the first
 * matching currency in config order, and an unknown currency gives null or the disabled reason.
 * load must run before any lookup, and calling it again replaces the list.
 */
package com.sellavex.ultracoinflip.currency;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.data.CoinFlipGame.CurrencyType;
import com.sellavex.ultracoinflip.event.GameEventCommandConfig;
import com.sellavex.ultracoinflip.event.GameEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The enabled currencies from config, in config order. Lookups with a null id take the first
 * enabled currency of the type; an unknown currency gives null.
 */
@RequiredArgsConstructor
public class CurrencyManager {

    private final SellaVex plugin;
    /**
     * The list keeps config order, which decides the default currency for each type.
     */
    private final List<Currency> currencies = new ArrayList<>();

    private record Currency(CurrencyType type, String id, CurrencyHandler handler,
                            CurrencySettings settings, GameEventCommandConfig events) {}

    public void load() {
        // The list is cleared first so that a repeat call does not add duplicates.
        currencies.clear();
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("currencies.coinsengine");
        if (root != null) {
            for (String id : root.getKeys(false)) {
                ConfigurationSection c = root.getConfigurationSection(id);
                // A missing enabled key counts as enabled, and an entry that is not a section is
                // skipped.
                if (c == null || !c.getBoolean("enabled", true)) continue;
                // Unit and display name default to the currency's id when they are not set.
                CurrencyHandler handler = new ExcellentEconomyCurrencyHandler(plugin, id,
                        c.getString("unit", id), c.getString("display-name", id));
                // The handler has already logged why it is unavailable.
                if (!handler.isAvailable()) continue;
                // Missing min-bid, max-bid and tax values default to 0, and a missing permission
                // defaults to an empty string.
                currencies.add(new Currency(CurrencyType.COINSENGINE, id, handler,
                        new CurrencySettings(c.getDouble("min-bid", 0), c.getDouble("max-bid", 0),
                                c.getDouble("tax", 0), c.getString("permission", "")),
                        eventConfig(c.getConfigurationSection("event-commands"))));
            }
        }
        plugin.getLogger().info("Loaded " + currencies.size() + " currencies: "
                + currencies.stream().map(Currency::id).collect(Collectors.joining(", ")));
    }

    /** The currency's `event-commands` section; without one, no commands run. */
    private static GameEventCommandConfig eventConfig(ConfigurationSection section) {
        GameEventCommandConfig config = new GameEventCommandConfig();
        if (section == null) return config;
        // Enabled defaults to true when the section exists but leaves out the key.
        config.setEnabled(section.getBoolean("enabled", true));
        for (GameEventType type : GameEventType.values()) {
            ConfigurationSection s = section.getConfigurationSection(type.getConfigKey());
            // Event types without their own subsection are left untouched.
            if (s == null) continue;
            GameEventCommandConfig.EventConfig event = config.getEventConfig(type);
            event.setEnabled(s.getBoolean("enabled", true));
            // Delay defaults to 0, and Bukkit reads a missing commands list as an empty one.
            event.setDelay(s.getInt("delay", 0));
            event.setCommands(s.getStringList("commands"));
        }
        return config;
    }

    /**
     * A linear scan that returns the first match: with gems then tokens configured, a null id
     * gives gems and the id tokens gives tokens.
     */
    private Currency find(CurrencyType type, String id) {
        for (Currency c : currencies) {
            if (c.type() == type && (id == null || c.id().equals(id))) return c;
        }
        return null;
    }

    public String getUnit(CurrencyType type) {
        return getUnit(type, null);
    }

    public String getUnit(CurrencyType type, String id) {
        Currency c = find(type, id);
        return c == null ? null : c.handler().getUnit();
    }

    public String getDisplayName(CurrencyType type) {
        return getDisplayName(type, null);
    }

    public String getDisplayName(CurrencyType type, String id) {
        Currency c = find(type, id);
        return c == null ? null : c.handler().getDisplayName();
    }

    public boolean isCurrencyEnabled(CurrencyType type) {
        return find(type, null) != null;
    }

    public boolean isCurrencyEnabled(CurrencyType type, String id) {
        return find(type, id) != null;
    }

    public CurrencySettings getCurrencySettings(CurrencyType type, String id) {
        Currency c = find(type, id);
        return c == null ? null : c.settings();
    }

    public boolean canPlayerUseCurrency(Player player, CurrencyType type, String id) {
        return getRestrictionReason(player, type, id) == null;
    }

    /** Why the player cannot use the currency (disabled, or missing its permission); null when allowed. */
    public String getRestrictionReason(Player player, CurrencyType type, String id) {
        Currency c = find(type, id);
        if (c == null) return plugin.getMessage("restriction.currency-disabled");
        String permission = c.settings().getPermission();
        // An empty or absent permission lets everyone use the currency.
        if (permission == null || permission.isEmpty() || player.hasPermission(permission)) return null;
        // The <permission> token in the message is filled with the required permission node.
        return plugin.getMessage("restriction.no-permission").replace("<permission>", permission);
    }

    public GameEventCommandConfig getEventCommandConfig(CurrencyType type, String id) {
        Currency c = find(type, id);
        return c == null ? null : c.events();
    }

    public List<String> getEnabledCoinsEngineCurrencyIds() {
        return ids(CurrencyType.COINSENGINE);
    }

    public List<String> getEnabledPlaceholderCurrencyIds() {
        return ids(CurrencyType.PLACEHOLDER);
    }

    private List<String> ids(CurrencyType type) {
        // Ids of the given type only, in config order.
        return currencies.stream().filter(c -> c.type() == type).map(Currency::id).collect(Collectors.toList());
    }

    public CurrencyHandler getHandler(CurrencyType type, String id) {
        Currency c = find(type, id);
        return c == null ? null : c.handler();
    }
}
