// Stand-in for ExcellentEconomy's API: multi-currency balances kept in memory, keyed by player UUID, starting at 0.
package su.nightexpress.excellenteconomy.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class ExcellentEconomyAPI {
    private static volatile ExcellentEconomyAPI instance;

    private final Map<String, Map<UUID, Double>> balances = new LinkedHashMap<>();

    /** The newest instance (the stand-in plugin makes one per server start) is the one instance() returns. */
    public ExcellentEconomyAPI() {
        instance = this;
    }

    public static ExcellentEconomyAPI instance() {
        return instance;
    }

    public synchronized void addCurrency(String id) {
        balances.putIfAbsent(id, new HashMap<>());
    }

    public synchronized boolean hasCurrency(String id) {
        return balances.containsKey(id);
    }

    public synchronized Set<String> getCurrencyIds() {
        return new LinkedHashSet<>(balances.keySet());
    }

    /** 0 for an unknown currency or a player without a balance. */
    public synchronized double balanceOf(UUID player, String currency) {
        Map<UUID, Double> accounts = balances.get(currency);
        return accounts == null ? 0 : accounts.getOrDefault(player, 0.0);
    }

    public synchronized void setBalance(UUID player, String currency, double amount) {
        Map<UUID, Double> accounts = balances.get(currency);
        if (accounts == null) throw new IllegalArgumentException("Unknown currency: " + currency);
        accounts.put(player, amount);
    }

    public double getBalance(Player player, String currency) {
        return balanceOf(player.getUniqueId(), currency);
    }

    public synchronized boolean deposit(Player player, String currency, double amount) {
        if (!hasCurrency(currency)) return false;
        setBalance(player.getUniqueId(), currency, balanceOf(player.getUniqueId(), currency) + amount);
        return true;
    }

    /** False (nothing taken) for an unknown currency or a short balance. */
    public synchronized boolean withdraw(Player player, String currency, double amount) {
        double balance = balanceOf(player.getUniqueId(), currency);
        if (!hasCurrency(currency) || balance < amount) return false;
        setBalance(player.getUniqueId(), currency, balance - amount);
        return true;
    }
}
