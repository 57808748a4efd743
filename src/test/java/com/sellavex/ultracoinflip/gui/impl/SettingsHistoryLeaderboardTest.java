/*
 * Drives the coin flip chest menus through the test harness to check the settings toggles, the
 * per-player history and the leaderboard. Each test starts the plugin, makes players with a coin
 * balance, runs /coinflip, and clicks items by their shown text. It then reads names and lore from
 * the open chest through item. The player-against-player roll is random, so play reports who won,
 * and the expected texts are built from that result.
 */
package com.sellavex.ultracoinflip.gui.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellavex.ultracoinflip.PluginHarness;
import com.sellavex.ultracoinflip.data.CoinFlipGame.CurrencyType;
import com.sellavex.ultracoinflip.data.CoinFlipLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class SettingsHistoryLeaderboardTest extends PluginHarness {

    /** host's 1,000 game joined by joiner, rolled and logged; true when the host won. */
    private boolean play(StandInPlayer host, StandInPlayer joiner) throws Exception {
        createGame(host, true);
        server.command(joiner.getName(), "/coinflip");
        click(joiner, host.getName() + " - 1,000");
        List<String> rows = List.of();
        // Polls up to 20 times, 10 ticks apart, and stops at the first log row. If no row ever
        // appears, get(0) on the empty list throws and the test fails.
        for (int i = 0; i < 20 && rows.isEmpty(); i++) {
            server.waitTicks(10); // the roll, then the log writer may hold the row a moment
            rows = logRows();
        }
        // The host counts as the winner only when the first row begins with the host's name
        // followed by a comma.
        return rows.get(0).startsWith(host.getName() + ",");
    }

    /** Name, then lore lines, of the item in the player's open chest. */
    private List<String> item(StandInPlayer player, int slot) {
        ItemMeta meta = player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta();
        List<String> lines = new ArrayList<>(List.of(strip(meta.getDisplayName())));
        // Missing lore leaves just the stripped name in the list.
        if (meta.getLore() != null) meta.getLore().forEach(l -> lines.add(strip(l)));
        return lines;
    }

    @Test
    void settingToggledInTheChestIsObeyedAndKeptAcrossRestart() throws Exception {
        start();
        StandInPlayer alice = player("alice", 50);
        createGame(alice, true); // 1,000 with 50 on the balance: refused
        assertTrue(received(alice).contains("chat: [CoinFlip] You do not have 1,000 Coins."), received(alice));
        assertTrue(received(alice).contains("sound: minecraft:entity.villager.no"));
        server.command("alice", "/coinflip");
        click(alice, "CoinFlip Settings");
        // Both toggles are switched off here, and the restart below checks that they were kept.
        click(alice, "Error messages: ON");
        click(alice, "Sounds: ON");

        restart();
        alice = player("alice", 50);
        server.command("alice", "/coinflip");
        click(alice, "CoinFlip Settings");
        // Slots 19 to 21 hold the three toggles. Game created messages was never clicked, so it
        // must still read ON.
        assertEquals(List.of("Sounds: OFF", "Click to toggle."), item(alice, 19));
        assertEquals(List.of("Error messages: OFF", "Click to toggle."), item(alice, 20));
        assertEquals(List.of("Game created messages: ON", "Click to toggle."), item(alice, 21));
        // Drops the output of the first refusal, so the check below only sees this second attempt,
        // which is still refused.
        alice.clearReceived();
        createGame(alice, true);
        // With error messages and sounds off, the refused game must send no chat line at all and
        // no refusal sound.
        assertFalse(received(alice).contains("chat:") || received(alice).contains("villager.no"), received(alice));
    }

    @Test
    void historyShowsGamesNewestFirstWithStats() throws Exception {
        // A win chance of 100 makes the house game a sure win for alice, which the history
        // assertion expects.
        start("house.win-chance", 100.0);
        StandInPlayer alice = player("alice", 5000);
        boolean won = play(alice, player("bob", 5000));
        server.sync(() -> plugin.getHouseCoinFlipManager().playGame(alice, CurrencyType.COINSENGINE, "coins", 500));
        // Flushes pending log writes so that the history screen can read the house game.
        plugin.getTransactionLogger().flush();

        server.command("alice", "/coinflip");
        click(alice, "Your CoinFlip History");
        server.waitTicks(5);
        // Newest first: the house game was played last, so it sits in slot 10, ahead of the
        // earlier game against bob.
        assertEquals("WIN - 500 Coins vs The House", item(alice, 10).get(0));
        assertEquals((won ? "WIN" : "LOSE") + " - 1,000 Coins vs bob", item(alice, 11).get(0));
        // Worked case: if alice beat bob, she has 2 wins, 0 losses, 100.0%, and a streak of 2.
        // Otherwise she has 1 win, 1 loss, 50.0%, and a streak of 1, from the later house win.
        assertEquals(List.of("Your Statistics", "Wins: " + (won ? 2 : 1), "Losses: " + (won ? 0 : 1),
                "Win rate: " + (won ? "100.0" : "50.0") + "%", "Win streak: " + (won ? 2 : 1), "Games: 2"), item(alice, 4));
        click(alice, "Back to Main Menu");
        assertTrue(server.show("alice").startsWith("UltraCoinFlip [Page 1]"), server.show("alice"));
    }

    @Test
    void leaderboardRanksWinsAndProfitPerCurrency() throws Exception {
        // Turns on a second CoinsEngine currency so that Change Currency has somewhere to go.
        start("currencies.coinsengine.gems.enabled", true, "currencies.coinsengine.gems.display-name", "Gems",
                "currencies.coinsengine.gems.unit", "Gems", "currencies.coinsengine.gems.min-bid", 1);
        StandInPlayer alice = player("alice", 5000);
        server.command("alice", "/coinflip");
        click(alice, "Leaderboard");
        server.waitTicks(5);
        // Before any game is logged, slot 22 shows the empty-board placeholder.
        assertEquals(List.of("No data yet", "No player data available"), item(alice, 22));

        String winner = play(alice, player("bob", 5000)) ? "alice" : "bob";
        UUID carol = UUID.randomUUID();
        UUID dave = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // Three coin rows and one gems row, all won by carol. The expected boards count all three
        // coin rows as wins, but only the two player rows (100 + 100 = 200) as profit. The house
        // row is left out of profit, and the gems row only shows after switching currency.
        for (Object[] row : new Object[][] {{"coins", 100.0, "PLAYER"}, {"coins", 100.0, "PLAYER"},
                {"coins", 5000.0, "HOUSE"}, {"gems", 50.0, "PLAYER"}}) {
            plugin.getDatabaseManager().insertLog(new CoinFlipLog(carol, "carol", dave, "dave", 100, (double) row[1],
                    CurrencyType.COINSENGINE, (String) row[0], CoinFlipLog.GameType.valueOf((String) row[2]), UUID.randomUUID(), now));
        }
        server.command("alice", "/coinflip");
        click(alice, "Leaderboard");
        server.waitTicks(5);
        assertEquals(List.of("#1 carol", "Number of Wins: 3"), item(alice, 10));
        assertEquals(List.of("#2 " + winner, "Number of Wins: 1"), item(alice, 11));
        click(alice, "Change Filter");
        server.waitTicks(5);
        assertEquals(List.of("#1 " + winner, "Most Profit: 900 Coins"), item(alice, 10));
        assertEquals(List.of("#2 carol", "Most Profit: 200 Coins"), item(alice, 11));
        // Only two players have coin data, so slot 12 is left blank.
        assertEquals(" ", item(alice, 12).get(0));
        click(alice, "Change Currency");
        server.waitTicks(5);
        assertEquals(List.of("#1 carol", "Most Profit: 50 Gems"), item(alice, 10));
        // Three more clicks from Most Profit land on Number of Wins again, so the filter cycle has
        // four steps.
        for (int i = 0; i < 3; i++) {
            click(alice, "Change Filter");
            server.waitTicks(5); // the board reloads off the main thread
        }
        assertEquals("Showing: Number of Wins", item(alice, 47).get(1));
    }
}
