/*
 * Covers games against the house. A win chance of 100 pays the pot less tax and a chance of 0
 * keeps the stake. Cancelling the confirm screen takes nothing, and both outcomes are logged and
 * shown in history. When the house is disabled, its button is gone and direct calls are refused.
 */
package com.sellavex.ultracoinflip.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellavex.ultracoinflip.PluginHarness;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class HouseCoinFlipTest extends PluginHarness {

    /** From the list's house button: create screen in house mode, then Play. */
    private void playHouse(StandInPlayer player) {
        server.command(player.getName(), "/coinflip");
        click(player, "Play with Bot");
        click(player, "Play vs Bot");
        click(player, "Play");
    }

    @Test
    void chance100PaysPotLessTaxAndChance0KeepsTheStake() throws Exception {
        start("house.win-chance", 100.0);
        StandInPlayer alice = player("alice", 5000);

        server.command("alice", "/coinflip");
        click(alice, "Play with Bot");
        click(alice, "Play vs Bot");
        assertTrue(server.show("alice").startsWith("Play vs Bot"), server.show("alice"));
        // Cancel returns to the create screen with the house button and leaves the balance at
        // 5,000.
        click(alice, "Cancel");
        assertTrue(server.show("alice").contains("LIME_DYE x1 \"Play vs Bot\""), server.show("alice"));
        assertEquals(5000, server.bal("alice", "coins"));

        click(alice, "Play vs Bot");
        click(alice, "Play");
        // The 1,000 stake is taken and 1,900 paid back, so 5,000 - 1,000 + 1,900 = 5,900.
        assertEquals(5900, server.bal("alice", "coins"));
        assertTrue(received(alice).contains("chat: [CoinFlip] You beat The House and won 1,900 Coins!"), received(alice));

        server.sync(() -> {
            // Changing the config inside sync applies to the next game without a restart.
            plugin.getConfig().set("house.win-chance", 0.0);
            return null;
        });
        playHouse(alice);
        assertEquals(4900, server.bal("alice", "coins"));
        assertTrue(received(alice).contains("chat: [CoinFlip] You lost 1,000 Coins against The House."));
        // The name in the first column won and null stands for the house. Both rows hold the 1,000
        // bet and the 900 net.
        assertEquals(List.of("alice,null,1000.0,900.0,coins,HOUSE", "null,alice,1000.0,900.0,coins,HOUSE"), logRows());

        server.command("alice", "/coinflip");
        click(alice, "Your CoinFlip History");
        server.waitTicks(10);
        assertTrue(server.show("alice").contains("\"WIN - 1,000 Coins vs The House\""), server.show("alice"));
    }

    @Test
    void disabledHouseHasNoButtonAndRefuses() throws Exception {
        start("house.enabled", false);
        StandInPlayer alice = player("alice", 5000);
        server.command("alice", "/coinflip");
        // slotOf fails with an AssertionError when no item matches, which proves the button is
        // absent.
        assertThrows(AssertionError.class, () -> slotOf(alice, "Play with Bot"));
        // A direct manager call is refused too, with no charge and no log row.
        assertFalse(server.sync(() -> plugin.getHouseCoinFlipManager()
                .playGame(alice, CoinFlipGame.CurrencyType.COINSENGINE, "coins", 1000)));
        assertTrue(received(alice).contains("chat: [CoinFlip] Playing against the house is disabled."));
        assertEquals(5000, server.bal("alice", "coins"));
        assertEquals(List.of(), logRows());
    }
}
