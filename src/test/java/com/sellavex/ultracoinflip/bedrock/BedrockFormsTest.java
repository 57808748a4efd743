/*
 * Drives the plugin as a Bedrock player, who gets forms instead of chests, and compares the exact
 * text of each form. The forms covered are the game list, create and side choice, settings
 * toggles, history, leaderboard, house slider and confirm, and the admin dashboard. A Java player
 * on the same server must still get chests. Each form is answered with one string per element, and
 * then ticks run so tasks scheduled by the answer can finish.
 */
package com.sellavex.ultracoinflip.bedrock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellavex.ultracoinflip.PluginHarness;
import com.sellavex.ultracoinflip.data.CoinFlipGame;

import java.util.stream.Collectors;

import org.geysermc.floodgate.api.FloodgateApi;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class BedrockFormsTest extends PluginHarness {

    /**
     * Every game here uses this currency type, with currency ids "coins" or "gems".
     */
    private static final CoinFlipGame.CurrencyType EE = CoinFlipGame.CurrencyType.COINSENGINE;
    /**
     * Prefix for config overrides of the gems currency.
     */
    private static final String GEMS = "currencies.coinsengine.gems.";

    private StandInPlayer bedrock(String name, double coins) {
        server.eco(name, "coins", coins);
        // Joins the player as a Bedrock player, so the plugin answers with forms.
        return server.bedrock(name);
    }

    /** Answers the pending form and lets the resulting task run. */
    private void form(String name, String... values) {
        server.form(name, values);
        // Two ticks let the answer's follow-up task run and the next form be sent.
        server.waitTicks(2);
    }

    /** The pending form without its button images. */
    private String shown(String name) {
        // Strips the " [URL ...]" image markers that follow buttons.
        return server.show(name).replaceAll(" \\[URL [^]]*]", "");
    }

    private String games(StandInPlayer viewer) {
        // Lists the games visible to this viewer as host,amount,currency,heads,private entries
        // joined by semicolons.
        return server.sync(() -> plugin.getCoinFlipManager().getVisibleGames(viewer).stream().map(g -> g.getHostName() + ","
                + g.getAmount() + "," + g.getCurrencyId() + "," + g.getHeadsChoice() + "," + g.isPrivateGame())
                .collect(Collectors.joining(";")));
    }

    @Test
    void listFormJoinsAGameAndCancelsOwn() throws Exception {
        start();
        StandInPlayer alice = player("alice", 5000);
        StandInPlayer bob = bedrock("bob", 5000);
        server.sync(() -> plugin.getCoinFlipManager().createGame(alice, EE, "coins", 1000, true, false));
        server.sync(() -> plugin.getCoinFlipManager().createGame(bob, EE, "coins", 2000, false, false));
        server.command("bob", "/coinflip");
        // Another player's game is button 0 with its currency and side, and the viewer's own game
        // is button 1 labelled Cancel; menu buttons follow.
        assertEquals("UltraCoinFlip [Page 1]\n0) alice - 1,000 Coins\nCoins \u00b7 Heads\n1) bob - 2,000 Coins\nCancel\n"
                + "2) Create CoinFlip\n3) Play with Bot\n4) Leaderboard\n5) Your CoinFlip History\n6) CoinFlip Settings",
                shown("bob"));
        // Pressing the own game cancels it and refunds the 2000 bet, so the balance is back to
        // 5000.
        form("bob", "1");
        assertEquals(5000, server.bal("bob", "coins"));
        assertTrue(received(bob).contains("chat: [CoinFlip] Your coin flip was cancelled and your bet refunded."));
        assertTrue(shown("bob").startsWith("UltraCoinFlip [Page 1]\n0) alice - 1,000 Coins\nCoins \u00b7 Heads\n1) Create"));
        // Joining the 1000 game takes the stake, 5000 - 1000 = 4000, and the game starts rolling.
        form("bob", "0");
        assertEquals(4000, server.bal("bob", "coins"));
        assertEquals(1, plugin.getCoinFlipManager().getRollingGameCount());
    }

    @Test
    void createFormAndSideFormCreateTheGame() throws Exception {
        start("currencies.coinsengine.coins.max-bid", 0, GEMS + "enabled", true, GEMS + "min-bid", 10);
        StandInPlayer alice = player("alice", 5000);
        StandInPlayer bob = bedrock("bob", 5000);
        server.eco("bob", "gems", 5000);
        server.command("bob", "/coinflip");
        // Button 0 is Create CoinFlip.
        form("bob", "0");
        assertEquals("Create CoinFlip\n0) dropdown Choose Currency (default 0): 0=Coins 1=gems\n"
                + "1) input Amount [Enter amount (1K, 1M, 1B, 1T)] (default 1000)\n2) toggle Private Game (default false)",
                shown("bob"));
        // The values are dropdown index 1 (gems), the amount "abc" and private set to true; the
        // bad amount gives an error and no follow-up form.
        form("bob", "1", "abc", "true");
        assertTrue(received(bob).contains("chat: [CoinFlip] 'abc' is not a valid amount. Use e.g. 1000, 2.5k or 1m."));
        assertNull(FloodgateApi.getInstance().getPendingForm(bob.getUniqueId()));

        server.command("bob", "/coinflip");
        form("bob", "0");
        // "1.5K" parses to 1.5 × 1000 = 1500 in AmountParser, which is above the gems min-bid of
        // 10.
        form("bob", "1", "1.5K", "true");
        assertEquals("Choose Heads or Tails\nBet: 1,500 gems\n0) HEADS\n1) TAILS", shown("bob"));
        form("bob", "0");
        // The private game is visible to its host but not to the other player, whose list is
        // empty.
        assertEquals("bob,1500.0,gems,true,true", games(bob));
        assertEquals("", games(alice));
        // The bet is withdrawn at creation: 5000 - 1500 = 3500 gems.
        assertEquals(3500, server.bal("bob", "gems"));
    }

    @Test
    void settingsFormSavesChangedToggles() throws Exception {
        start();
        StandInPlayer bob = bedrock("bob", 5000);
        server.command("bob", "/coinflip");
        // Button 4 opens the settings form.
        form("bob", "4");
        // One value per toggle, in form order; the first (Sounds) and the last (Invites) are
        // switched off.
        form("bob", "false", "true", "true", "true", "true", "true", "false");
        // The first toggle is stored under notification-sound.
        assertFalse(plugin.getPlayerSettingsManager().getSetting(bob.getUniqueId(), "notification-sound"));
        server.command("bob", "/coinflip");
        form("bob", "4");
        // On reopening, each toggle's default shows the saved value.
        assertEquals("CoinFlip Settings\n0) toggle Sounds: OFF (default false)\n1) toggle Error messages: ON (default true)\n"
                + "2) toggle Game created messages: ON (default true)\n3) toggle Game cancelled messages: ON (default true)\n"
                + "4) toggle Result messages: ON (default true)\n5) toggle Result titles: ON (default true)\n"
                + "6) toggle Invites: OFF (default false)", shown("bob"));
    }

    @Test
    void historyFormListsOwnGamesWithStats() throws Exception {
        // A 100 percent win chance makes every house game a win.
        start("house.win-chance", 100.0);
        StandInPlayer alice = player("alice", 5000);
        StandInPlayer bob = bedrock("bob", 5000);
        server.sync(() -> plugin.getHouseCoinFlipManager().playGame(bob, EE, "coins", 1000));
        server.sync(() -> plugin.getHouseCoinFlipManager().playGame(alice, EE, "coins", 2000));
        // Flushing writes the logged games to the database before the history form reads them.
        plugin.getTransactionLogger().flush();
        server.command("bob", "/coinflip");
        form("bob", "3");
        // Only the viewer's own game is listed, followed by a date and time pattern and the back
        // button.
        assertTrue(shown("bob").matches("CoinFlip History \\[Page 1]\nYour Statistics\nWins: 1\nLosses: 0\nWin rate: 100.0%\n"
                + "Win streak: 1\nGames: 1\n0\\) WIN - 1,000 Coins vs The House\n[-0-9]{10} [0-9:]{5}\n1\\) Back to Main Menu"),
                shown("bob"));
        form("bob", "1");
        assertTrue(shown("bob").startsWith("UltraCoinFlip [Page 1]"), shown("bob"));
    }

    @Test
    void leaderboardFormShowsRankingAndCycles() throws Exception {
        // A one-tick roll lets the joined game finish within the three ticks waited below.
        start("game.roll-ticks", 1, GEMS + "enabled", true);
        StandInPlayer alice = player("alice", 5000);
        StandInPlayer bob = bedrock("bob", 5000);
        server.sync(() -> plugin.getCoinFlipManager().createGame(alice, EE, "coins", 1000, true, false));
        server.command("bob", "/coinflip");
        form("bob", "0");
        server.waitTicks(3);
        // The winner is random, so it is read from the first log row.
        String winner = logRows().get(0).split(",")[0];
        server.command("bob", "/coinflip");
        form("bob", "2");
        server.waitTicks(2);
        String buttons = "\n0) Change Filter\n1) Change Currency\n2) Go Back";
        assertEquals("UltraCoinFlip [Leaderboard]\nNumber of Wins | Coins\n\n#1 " + winner + " - 1" + buttons, shown("bob"));
        form("bob", "0");
        server.waitTicks(2);
        // Change Filter moves from wins to profit; winning the 1000 flip nets 900, the same 90
        // percent seen in the house payout below.
        assertEquals("UltraCoinFlip [Leaderboard]\nMost Profit | Coins\n\n#1 " + winner + " - 900 Coins" + buttons, shown("bob"));
        form("bob", "1");
        server.waitTicks(2);
        // Change Currency moves to gems, where no games were played.
        assertEquals("UltraCoinFlip [Leaderboard]\nMost Profit | gems\n\nNo player data available" + buttons, shown("bob"));
    }

    /** Slider amount and the house confirm on Bedrock, the audit dashboard for an op, and chests for Java players. */
    @Test
    void houseSliderAuditAndJavaChests() throws Exception {
        start("house.win-chance", 100.0);
        StandInPlayer alice = player("alice", 5000);
        bedrock("bob", 5000);
        server.command("bob", "/coinflip");
        form("bob", "1");
        // The house form takes its amount from a slider rather than a text box.
        assertTrue(shown("bob").contains("1) slider Amount 100.0..1000000.0 step 1000.0 (default 1000.0)"), shown("bob"));
        form("bob", "0", "2500", "false");
        // The confirm form repeats the bet before anything is charged.
        assertEquals("Play vs the House\nBet 2,500 Coins against the house?\n0) Play\n1) Cancel", shown("bob"));
        form("bob", "1");
        // Cancelling at the confirm form leaves the balance at 5000.
        assertEquals(5000, server.bal("bob", "coins"));
        form("bob", "0", "2500", "false");
        form("bob", "0");
        // The win at 100 percent pays 90 percent of the bet on top: 5000 + 0.9 × 2500 = 7250.
        assertEquals(7250, server.bal("bob", "coins"));

        // The audit command is run after making the player an operator.
        server.op("bob");
        server.command("bob", "/coinflip audit");
        String audit = shown("bob");
        assertTrue(audit.startsWith("System Dashboard\nActive Games\nOpen games: 0\n") && audit.endsWith("\n0) Close"), audit);
        server.command("alice", "/coinflip");
        // The Java player gets the list chest and no pending form.
        assertTrue(server.show("alice").startsWith("UltraCoinFlip [Page 1]\n"), server.show("alice"));
        assertNull(FloodgateApi.getInstance().getPendingForm(alice.getUniqueId()));
    }
}
