/*
 * Declares the operations a currency backend provides: an availability check, player balance
 * queries, withdrawals and deposits, and unit and display names.
 */
package com.sellavex.ultracoinflip.currency;

import org.bukkit.entity.Player;

public interface CurrencyHandler {

    boolean isAvailable();

    double getBalance(Player player);

    boolean hasBalance(Player player, double amount);

    boolean withdraw(Player player, double amount);

    boolean deposit(Player player, double amount);

    String getUnit();

    String getDisplayName();
}
