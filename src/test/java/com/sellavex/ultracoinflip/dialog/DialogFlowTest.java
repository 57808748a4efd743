/*
 * Checks the dialog screens used when dialog.enabled is set: side choice on create, join
 * confirmation, house confirmation, the amount input with its clamping, and the currency picker.
 * The last test checks the chest paths taken when dialogs are off. An open dialog renders as its
 * title, body and numbered buttons, and the dialog helper answers one by button index.
 */
package com.sellavex.ultracoinflip.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellavex.ultracoinflip.PluginHarness;
import com.sellavex.ultracoinflip.data.CoinFlipGame;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class DialogFlowTest extends PluginHarness {

    /**
     * Lists each game the viewer can see as host, amount, currency id and side, joined with ";".
     * The result is empty when no game is visible.
     */
    private String games(StandInPlayer viewer) {
        return server.sync(() -> plugin.getCoinFlipManager().getVisibleGames(viewer).stream().map(g -> g.getHostName() + ","
                + g.getAmount() + "," + g.getCurrencyId() + "," + g.getHeadsChoice()).collect(Collectors.joining(";")));
    }

    private void dialog(StandInPlayer player, int button, String... input) {
        // Only the first key/value pair of input is sent. The 2-tick wait lets the answer take
        // effect before the checks.
        server.dialog(player.getName(), button, input.length == 0 ? Map.of() : Map.of(input[0], input[1]));
        server.waitTicks(2);
    }

    @Test
    void sideChoiceDialogCreatesTheGame() throws Exception {
        start("dialog.enabled", true);
        StandInPlayer alice = player("alice", 5000);
        server.command("alice", "/coinflip");
        click(alice, "Create CoinFlip");
        click(alice, "Confirm");
        server.waitTicks(1);
        assertEquals("dialog: Choose a Side\n  Bet: 1,000 Coins\n  [0] HEADS (Bet on heads)\n  [1] TAILS (Bet on tails)",
                server.show("alice"));
        // Button 0 is HEADS, so the game is created with the heads flag true and the stake taken.
        dialog(alice, 0);
        assertEquals(4000, server.bal("alice", "coins"));
        assertEquals("alice,1000.0,coins,true", games(alice));
        assertTrue(received(alice).contains("chat: [CoinFlip] You created a coin flip for 1,000 Coins on Heads."));
        // The dialog is closed once the game exists.
        assertEquals("alice has nothing open", server.show("alice"));
    }

    @Test
    void joinConfirmationJoinsOnlyOnConfirm() throws Exception {
        start("dialog.enabled", true);
        StandInPlayer alice = player("alice", 5000);
        StandInPlayer carol = player("carol", 5000);
        server.sync(() -> plugin.getCoinFlipManager().createGame(alice, CoinFlipGame.CurrencyType.COINSENGINE, "coins", 1000, false, false));
        server.command("carol", "/coinflip");
        click(carol, "alice - 1,000");
        server.waitTicks(1);
        assertEquals("dialog: Join Coin Flip\n  Join alice's coin flip for 1,000 Coins?\n  [0] Join\n  [1] Cancel",
                server.show("carol"));
        // Cancel leaves carol's coins and alice's game as they were.
        dialog(carol, 1);
        assertEquals(5000, server.bal("carol", "coins"));
        assertEquals("alice,1000.0,coins,false", games(carol));

        click(carol, "alice - 1,000");
        server.waitTicks(1);
        // Join takes the stake, removes the game from the list and starts one roll.
        dialog(carol, 0);
        assertEquals(4000, server.bal("carol", "coins"));
        assertEquals("", games(carol));
        assertEquals(1, plugin.getCoinFlipManager().getRollingGameCount());
    }

    /** House confirm and its cancel, the amount slider's clamping and the currency picker. */
    @Test
    void houseConfirmAmountSliderAndCurrencyPicker() throws Exception {
        start("dialog.enabled", true, "house.win-chance", 100.0,
                "currencies.coinsengine.gems.enabled", true, "currencies.coinsengine.gems.min-bid", 10,
                "currencies.coinsengine.gems.max-bid", 5000);
        StandInPlayer alice = player("alice", 5000);
        server.command("alice", "/coinflip");
        click(alice, "Play with Bot");
        click(alice, "Play vs Bot");
        server.waitTicks(1);
        assertTrue(server.show("alice").startsWith("dialog: Play vs the House\n  Bet 1,000 Coins against the house?"));
        // Cancel goes back to the create screen without a bet.
        dialog(alice, 1);
        assertEquals(5000, server.bal("alice", "coins"));
        assertTrue(server.show("alice").startsWith("Create CoinFlip"), server.show("alice"));
        click(alice, "Play vs Bot");
        server.waitTicks(1);
        dialog(alice, 0);
        assertEquals(5900, server.bal("alice", "coins"));

        server.command("alice", "/coinflip");
        click(alice, "Create CoinFlip");
        // Each pair is a typed amount and the label expected after it. 2500.4 shows as 2,500, 5 is
        // raised to the 100 minimum, and 5,000,000 is lowered to the 1,000,000 maximum.
        String[][] slides = {{"2500.4", "Bet: 2,500 Coins"}, {"5", "Bet: 100 Coins"}, {"5000000", "Bet: 1,000,000 Coins"}};
        for (String[] slide : slides) {
            click(alice, "Bet:");
            server.waitTicks(1);
            dialog(alice, 0, "amount", slide[0]);
            slotOf(alice, slide[1]);
        }
        click(alice, "Currency:");
        server.waitTicks(1);
        // ► marks the currency currently chosen.
        assertEquals("dialog: Choose Currency\n  Pick the currency to bet with.\n  [0] ► Coins\n  [1] gems", server.show("alice"));
        dialog(alice, 1);
        slotOf(alice, "Currency: gems");
        // Switching to gems brings the 1,000,000 bet down to the gems maximum of 5,000.
        slotOf(alice, "Bet: 5,000 gems");
    }

    @Test
    void disabledDialogsTakeTheChestPaths() throws Exception {
        start("dialog.enabled", false, "currencies.coinsengine.gems.enabled", true);
        StandInPlayer alice = player("alice", 5000);
        StandInPlayer carol = player("carol", 5000);
        server.command("alice", "/coinflip");
        click(alice, "Create CoinFlip");
        click(alice, "Bet:");
        // With dialogs off, clicking Bet keeps the chest create screen open.
        assertTrue(server.show("alice").startsWith("Create CoinFlip"), server.show("alice"));
        click(alice, "Currency:");
        slotOf(alice, "Currency: gems");
        // Each Currency click moves to the next currency. The second click returns to coins, which
        // is why the game below is in coins.
        click(alice, "Currency:");
        click(alice, "Confirm");
        click(alice, "HEADS");
        assertEquals("alice,1000.0,coins,true", games(alice));

        server.command("carol", "/coinflip");
        click(carol, "alice - 1,000");
        // From the chest list the join happens at once, with no confirmation step.
        assertEquals(4000, server.bal("carol", "coins"));
        assertEquals(1, plugin.getCoinFlipManager().getRollingGameCount());
    }
}
