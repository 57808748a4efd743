/*
 * Drives player-versus-player games through chest menus and manager calls. It covers create, join,
 * roll and payout, and refusals that must leave balances untouched. It also covers cancel refunds
 * with a cooldown, refunds on quit and on plugin disable, private games shown only to host and
 * invitees, and list paging. Stakes leave balances on create and on join, and the roll resolves
 * after the configured ticks. The winner is random, so expectations are built from the log row.
 */
package com.sellavex.ultracoinflip.gui.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellavex.ultracoinflip.PluginHarness;
import com.sellavex.ultracoinflip.data.CoinFlipGame;
import com.sellavex.ultracoinflip.data.CoinFlipManager;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CoinFlipGameFlowTest extends PluginHarness {

    private static final CoinFlipGame.CurrencyType EE = CoinFlipGame.CurrencyType.COINSENGINE;
    private static final String EVENTS = "currencies.coinsengine.coins.event-commands.";

    @Test
    void createJoinRollAndPayout() throws Exception {
        // A 10-tick roll means the 12-tick wait below ends after it.
        start("game.roll-ticks", 10,
                EVENTS + "on-start.commands", List.of("say start %creator% vs %challenger% %amount_bet%"),
                EVENTS + "on-win.commands", List.of("say win %winner% %winnings_formatted%"),
                EVENTS + "on-lose.commands", List.of("say lose %loser%"));
        StandInPlayer alice = player("alice", 5000);
        StandInPlayer bob = player("bob", 5000);
        createGame(alice, true);
        // The stake leaves alice's balance as soon as the game is created.
        assertEquals(4000, server.bal("alice", "coins"));
        assertTrue(received(alice).contains("chat: [CoinFlip] You created a coin flip for 1,000 Coins on Heads."));

        server.command("bob", "/coinflip");
        assertTrue(server.show("bob").contains("PLAYER_HEAD x1 \"alice - 1,000 Coins\" | Currency: Coins | Side: Heads"),
                server.show("bob"));
        click(bob, "alice - 1,000");
        assertEquals(4000, server.bal("bob", "coins"));
        // Joining moves the game from the open count to the rolling count.
        assertEquals(1, plugin.getCoinFlipManager().getRollingGameCount());
        assertEquals(0, plugin.getCoinFlipManager().getActiveGameCount());
        assertTrue(received(bob).contains("chat: [CoinFlip] Flipping the coin against alice for 1,000 Coins..."));

        server.waitTicks(12);
        assertEquals(0, plugin.getCoinFlipManager().getRollingGameCount());
        List<String> rows = logRows();
        assertEquals(1, rows.size());
        String winner = rows.get(0).startsWith("alice,") ? "alice" : "bob";
        String loser = winner.equals("alice") ? "bob" : "alice";
        // The row reads winner, loser, bet, net gain, currency and PLAYER for a game between
        // players.
        assertEquals(winner + "," + loser + ",1000.0,900.0,coins,PLAYER", rows.get(0));
        // The 2,000 pot less 100 tax is 1,900, so the winner holds 4,000 + 1,900 = 5,900.
        assertEquals(5900, server.bal(winner, "coins"));
        assertEquals(4000, server.bal(loser, "coins"));
        StandInPlayer w = winner.equals("alice") ? alice : bob;
        assertTrue(received(w).matches("(?s).*You beat " + loser + " and won 1,900 Coins \\(tax 100 Coins\\).*"), received(w));
        assertTrue(received(winner.equals("alice") ? bob : alice).contains("You lost 1,000 Coins to " + winner + "."));
        // Commands run in the order start, win, lose. %amount_bet% gives the plain 1000, while
        // %winnings_formatted% gives "1,900 Coins".
        assertEquals(List.of("say start alice vs bob 1000", "say win " + winner + " 1,900 Coins", "say lose " + loser),
                server.getDispatchedCommands());
    }

    @Test
    void refusedCreatesTakeNothing() throws Exception {
        // Coins need the coins.use permission, and only alice is given it.
        start("currencies.coinsengine.coins.permission", "coins.use");
        StandInPlayer alice = player("alice", 500);
        StandInPlayer bob = player("bob", 5000);
        server.perm("alice", "coins.use", true);
        CoinFlipManager games = plugin.getCoinFlipManager();

        createGame(alice, true); // 1,000 through the chest GUIs with 500 on the balance
        assertTrue(received(alice).contains("chat: [CoinFlip] You do not have 1,000 Coins."), received(alice));
        assertTrue(server.show("alice").contains("Create CoinFlip"));
        // 50 is below the 100 minimum and 2,000,000 is above the 1,000,000 maximum.
        assertFalse(server.sync(() -> games.createGame(alice, EE, "coins", 50, true, false)));
        assertFalse(server.sync(() -> games.createGame(alice, EE, "coins", 2_000_000, true, false)));
        assertTrue(received(alice).contains("chat: [CoinFlip] The amount is too low. The minimum is 100 Coins."));
        assertTrue(received(alice).contains("chat: [CoinFlip] The amount is too high. The maximum is 1,000,000 Coins."));
        // None of the three refusals touched alice's 500.
        assertEquals(500, server.bal("alice", "coins"));

        // Bob can afford the bet but lacks coins.use, so he is refused before any charge.
        assertFalse(server.sync(() -> games.createGame(bob, EE, "coins", 1000, true, false)));
        assertTrue(received(bob).contains(
                "chat: [CoinFlip] You cannot use this currency. You need the permission coins.use."), received(bob));
        assertEquals(5000, server.bal("bob", "coins"));
        assertEquals(0, games.getActiveGameCount());
    }

    @Test
    void joinRefusedForOwnRollingOrUnaffordableGame() throws Exception {
        start();
        StandInPlayer alice = player("alice", 5000);
        StandInPlayer bob = player("bob", 5000);
        StandInPlayer carol = player("carol", 5000);
        StandInPlayer dave = player("dave", 500);
        createGame(alice, false);
        CoinFlipManager games = plugin.getCoinFlipManager();
        CoinFlipGame game = games.getVisibleGames(alice).get(0);

        // The host cannot join her own game.
        assertFalse(server.sync(() -> games.joinGame(alice, game.getGameId())));
        assertTrue(received(alice).contains("chat: [CoinFlip] You cannot join your own coin flip."));
        server.command("dave", "/coinflip");
        // With 500, dave cannot cover 1,000 and keeps his balance.
        click(dave, "alice - 1,000");
        assertTrue(received(dave).contains("chat: [CoinFlip] You do not have 1,000 Coins."));
        assertEquals(500, server.bal("dave", "coins"));

        server.command("carol", "/coinflip");
        server.command("bob", "/coinflip");
        click(bob, "alice - 1,000");
        click(carol, "alice - 1,000"); // carol's list still shows the game that now rolls
        // Carol is refused and keeps 5,000, while bob's stake was taken.
        assertTrue(received(carol).contains("chat: [CoinFlip] This coin flip is no longer available."));
        assertEquals(5000, server.bal("carol", "coins"));
        assertEquals(4000, server.bal("bob", "coins"));
    }

    @Test
    void cancelRefundsThenCooldownQuitAndStopRefund() throws Exception {
        start(EVENTS + "on-cancelled.commands", List.of("say cancelled %player% %amount_bet%"));
        StandInPlayer alice = player("alice", 5000);
        createGame(alice, true);
        server.command("alice", "/coinflip");
        // Clicking your own game in the list cancels it and refunds the stake.
        click(alice, "alice - 1,000");
        server.waitTicks(1);
        assertEquals(5000, server.bal("alice", "coins"));
        assertTrue(received(alice).contains("chat: [CoinFlip] Your coin flip was cancelled and your bet refunded."));
        assertEquals(List.of("say cancelled alice 1000"), server.getDispatchedCommands());

        createGame(alice, true);
        server.command("alice", "/coinflip");
        // A second cancel inside the 10-second cooldown is refused, so the 1,000 stays staked.
        click(alice, "alice - 1,000");
        server.waitTicks(1);
        assertTrue(received(alice).contains("chat: [CoinFlip] Please wait 10s before cancelling another game."),
                received(alice));
        assertEquals(4000, server.bal("alice", "coins"));

        // Quitting refunds the open game, bringing alice back to 5,000.
        server.quit("alice");
        assertEquals(5000, server.bal("alice", "coins"));
        StandInPlayer bob = player("bob", 5000);
        createGame(bob, true);
        assertEquals(4000, server.bal("bob", "coins"));
        // onDisable refunds bob's open game and leaves no active games.
        server.sync(() -> {
            plugin.onDisable(); // what stopping the server runs
            return null;
        });
        assertEquals(5000, server.bal("bob", "coins"));
        assertEquals(0, plugin.getCoinFlipManager().getActiveGameCount());
    }

    @Test
    void privateGameListedForHostAndInvitedOnly() throws Exception {
        start();
        StandInPlayer alice = player("alice", 5000);
        StandInPlayer bob = player("bob", 5000);
        player("carol", 5000);
        server.command("alice", "/coinflip");
        click(alice, "Create CoinFlip");
        // Clicking "Public Game" makes this game private, so bob does not see it until invited.
        click(alice, "Public Game");
        click(alice, "Confirm");
        click(alice, "HEADS");
        String head = "\"alice - 1,000 Coins\"";
        server.command("alice", "/coinflip");
        assertTrue(server.show("alice").contains(head));
        server.command("bob", "/coinflip");
        assertFalse(server.show("bob").contains(head));

        // The invite counts alice's private games and sends bob a clickable VIEW link to
        // /coinflip.
        server.command("alice", "/coinflip invite bob");
        assertTrue(received(alice).contains("chat: [CoinFlip] Invited bob to 1 private game(s)."));
        assertTrue(received(bob).contains("chat: [CoinFlip] alice invited you to 1 private coin flip(s). [VIEW] [click: /coinflip]"),
                received(bob));
        server.command("bob", "/coinflip");
        assertTrue(server.show("bob").contains(head));
        server.command("carol", "/coinflip");
        // Carol was not invited, so the game stays hidden from her.
        assertFalse(server.show("carol").contains(head));
    }

    @Test
    void listPagesPast21Games() throws Exception {
        start();
        // The 22 bets run from 100 to 2,200 and sum to 25,300, within 100,000.
        StandInPlayer alice = player("alice", 100_000);
        StandInPlayer bob = player("bob", 0);
        for (int i = 1; i <= 22; i++) {
            double amount = 100 * i;
            assertTrue(server.sync(() -> plugin.getCoinFlipManager().createGame(alice, EE, "coins", amount, true, false)));
        }
        server.command("bob", "/coinflip");
        // Splitting on PLAYER_HEAD gives one more piece than there are heads, so 21 heads fill
        // page 1.
        assertEquals(21, server.show("bob").split("PLAYER_HEAD").length - 1);
        // The first page has no Previous button.
        assertThrows(AssertionError.class, () -> slotOf(bob, "Previous"));
        click(bob, "Next Page");
        String page2 = server.show("bob");
        // The 22nd game, 2,200, lands on page 2.
        assertTrue(page2.contains("[Page 2]") && page2.contains("\"alice - 2,200 Coins\""), page2);
        assertEquals(1, page2.split("PLAYER_HEAD").length - 1);
        // The last page has no Next Page button.
        assertThrows(AssertionError.class, () -> slotOf(bob, "Next Page"));
    }
}
