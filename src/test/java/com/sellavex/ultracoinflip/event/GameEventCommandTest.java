/*
 * Verifies that configured commands run on game events. A [delay:40] prefix holds the command back
 * and placeholders are filled in. A disabled event, or a currency whose event commands are off,
 * sends nothing. Win chances of 100 and 0 fix each outcome.
 */
package com.sellavex.ultracoinflip.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellavex.ultracoinflip.PluginHarness;
import com.sellavex.ultracoinflip.data.CoinFlipGame;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class GameEventCommandTest extends PluginHarness {

    /**
     * Prefix of the event-command keys for the coins currency.
     */
    private static final String EVENTS = "currencies.coinsengine.coins.event-commands.";

    @Test
    void winCommandRunsAfterItsDelayWithPlaceholders() throws Exception {
        start("house.win-chance", 100.0,
                EVENTS + "on-win.commands", List.of("[delay:40] say %winner% won %winnings_formatted%"));
        StandInPlayer alice = player("alice", 5000);

        server.sync(() -> plugin.getHouseCoinFlipManager().playGame(alice, CoinFlipGame.CurrencyType.COINSENGINE, "coins", 1000));
        server.waitTicks(20);
        // After 20 ticks the 40-tick delay has not passed, so nothing has run.
        assertTrue(server.getDispatchedCommands().isEmpty(), server.getDispatchedCommands().toString());
        server.waitTicks(30);
        // At 50 ticks the command has run, with %winner% as alice and %winnings_formatted% as
        // 1,900 Coins.
        assertEquals(List.of("say alice won 1,900 Coins"), server.getDispatchedCommands());
    }

    @Test
    void disabledEventOrCurrencyDispatchesNothing() throws Exception {
        start("house.win-chance", 0.0,
                EVENTS + "on-lose.enabled", false,
                EVENTS + "on-lose.commands", List.of("say lost"),
                EVENTS + "on-start.commands", List.of("say started"),
                "currencies.coinsengine.gems.enabled", true,
                "currencies.coinsengine.gems.min-bid", 1,
                "currencies.coinsengine.gems.event-commands.enabled", false,
                "currencies.coinsengine.gems.event-commands.on-start.commands", List.of("say gems"));
        StandInPlayer alice = player("alice", 5000);
        // A gems balance lets the gems game be paid for.
        server.eco("alice", "gems", 5000);

        server.sync(() -> plugin.getHouseCoinFlipManager().playGame(alice, CoinFlipGame.CurrencyType.COINSENGINE, "coins", 1000));
        server.sync(() -> plugin.getHouseCoinFlipManager().playGame(alice, CoinFlipGame.CurrencyType.COINSENGINE, "gems", 1000));
        server.waitTicks(2);
        // Only the coins on-start command runs. Coins on-lose is off, and gems have event commands
        // turned off, so their on-start is skipped.
        assertEquals(List.of("say started"), server.getDispatchedCommands());
    }
}
