/*
 * Plays one instant flip against the house with the same checks, tax, events and messages as
 * CoinFlipManager. The stake is withdrawn, and a CoinFlipGame with a null side is built only for
 * the tax and event context; it is never listed. On a win the pot less tax is deposited; on a loss
 * the stake stays withdrawn. The log, the earnings limits and the WIN or LOSE event follow.
 */
package com.sellavex.ultracoinflip.data;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.currency.CurrencyHandler;
import com.sellavex.ultracoinflip.event.GameEventType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;

/**
 * Games against the house (`house.*`): the player wins with `house.win-chance` percent, settled at
 * once, paid, logged and limited like a game between players.
 */
@RequiredArgsConstructor
public class HouseCoinFlipManager {

    private final SellaVex plugin;

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("house.enabled", true);
    }

    public boolean playGame(Player player, CoinFlipGame.CurrencyType type, String currencyId, double amount) {
        CoinFlipManager games = plugin.getCoinFlipManager();
        Map<String, String> ph = games.placeholders(type, currencyId, amount);
        String bot = plugin.getConfig().getString("house.name", "House");
        ph.put("bot", bot);
        if (!isEnabled()) return games.error(player, "house.disabled", ph);
        if (!games.canBet(player, type, currencyId, amount, ph)) return false;
        CurrencyHandler handler = games.handler(type, currencyId);
        if (!handler.withdraw(player, amount)) return games.error(player, "game.not-enough-money", ph);
        UUID uuid = player.getUniqueId();
        // Never added to the open games, so nobody can join or refund it; the null side marks it
        // as a house game.
        CoinFlipGame game = new CoinFlipGame(uuid, player.getName(), amount, type, currencyId, null, false);
        double tax = games.tax(game);
        double payout = amount * 2 - tax;
        ph.put("winnings", plugin.getGuiHelper().formatAmount(payout, currencyId));
        ph.put("tax", plugin.getGuiHelper().formatAmount(tax, currencyId));
        // With win-chance 45, draws in [0, 100) below 45 win, about 45 percent of games.
        boolean won = ThreadLocalRandom.current().nextDouble(100) < plugin.getConfig().getDouble("house.win-chance", 50);
        games.fire(GameEventType.START, games.context(game, uuid, null, null, null).build(), game);
        // Only a won game pays out. If that deposit fails the stake is returned, the earnings
        // records are voided and the result is not logged.
        if (won && !handler.deposit(player, payout)) {
            games.giveBack(game, player, player.getName());
            plugin.getEarningsLimitManager().voidByGameId(game.getGameId());
            games.send(player, "message-error", "game.payout-failed", ph);
            return false;
        }
        String name = player.getName();
        // The house side has a null uuid and name. The winner amount payout minus amount is
        // written even for a loss.
        plugin.getTransactionLogger().log(new CoinFlipLog(won ? uuid : null, won ? name : null, won ? null : uuid,
                won ? null : name, amount, payout - amount, type, currencyId, CoinFlipLog.GameType.HOUSE,
                game.getGameId(), System.currentTimeMillis()));
        EarningsLimitManager limits = plugin.getEarningsLimitManager();
        if (won) limits.recordWin(uuid, type, currencyId, payout, amount, game.getGameId());
        else limits.recordLoss(uuid, type, currencyId, amount, game.getGameId());
        // The null challenger and side give the event no challenger and no head type.
        games.fire(won ? GameEventType.WIN : GameEventType.LOSE,
                games.result(game, uuid, won ? uuid : null, won ? null : uuid, null, null), game);
        games.tell(player, won ? "house.win" : "house.lose", null, won ? "game.win" : "game.lose", bot, ph);
        return true;
    }
}
