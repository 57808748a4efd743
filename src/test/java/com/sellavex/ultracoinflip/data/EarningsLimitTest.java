/*
 * Checks per-player earnings limits. A player who has lost up to the cap is refused new games in
 * that currency, while another currency, or a player with a higher-tier limit permission, is not.
 * A warning comes once when a usage threshold is crossed, and snapshots report cap, usage and
 * period end. Cap suggestions wait for enough player-days, and the same rules hold on MariaDB.
 * House games with a fixed win chance make every outcome certain, so losses and wins can be booked
 * on demand.
 */
package com.sellavex.ultracoinflip.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellavex.ultracoinflip.PluginHarness;
import com.sellavex.ultracoinflip.api.event.CoinFlipEarningsLimitReachedEvent;
import com.sellavex.ultracoinflip.api.limit.EarningsLimitInfo;
import com.sellavex.ultracoinflip.api.limit.LimitType;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class EarningsLimitTest extends PluginHarness {

    /**
     * Every game in these tests goes through the CoinsEngine currency type.
     */
    private static final CoinFlipGame.CurrencyType EE = CoinFlipGame.CurrencyType.COINSENGINE;

    /**
     * Starts with limits on and a house chance of 0, so every house game loses, plus an untaxed
     * gems currency. Key/value pairs in more are appended after these defaults.
     */
    private void startLimited(Object... more) throws Exception {
        List<Object> overrides = new ArrayList<>(List.of(
                "earnings-limit.enabled", true,
                "house.win-chance", 0.0,
                "currencies.coinsengine.gems.enabled", true,
                "currencies.coinsengine.gems.display-name", "Gems",
                "currencies.coinsengine.gems.unit", "Gems",
                "currencies.coinsengine.gems.min-bid", 1,
                "currencies.coinsengine.gems.max-bid", 0,
                "currencies.coinsengine.gems.tax", 0.0));
        overrides.addAll(List.of(more));
        start(overrides.toArray());
    }

    @Test
    void lossAtTheCapBlocksThatCurrencyAndFiresTheEvent() throws Exception {
        startLimited();
        List<CoinFlipEarningsLimitReachedEvent> events = new ArrayList<>();
        // Collects each limit-reached event so the test can count them and check their fields.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(CoinFlipEarningsLimitReachedEvent event) {
                events.add(event);
            }
        }, plugin);
        StandInPlayer alice = player("alice", 5000);
        server.eco("alice", "gems", 5000);
        StandInPlayer bob = player("bob", 5000);
        // The vip limit permission gives bob a cap that one 1,000 loss does not reach, as his
        // later create shows.
        server.perm("bob", "ultracoinflip.limit.vip", true);
        HouseCoinFlipManager house = plugin.getHouseCoinFlipManager();

        // Each 1,000 house game is a loss. For alice that fills the 1,000 loss cap seen in the
        // snapshot test.
        assertTrue(server.sync(() -> house.playGame(alice, EE, "coins", 1000)));
        assertTrue(server.sync(() -> house.playGame(bob, EE, "coins", 1000)));
        // Clearing the chat lets the check below see only the reply to the refused create.
        alice.clearReceived();

        assertFalse(server.sync(() -> plugin.getCoinFlipManager().createGame(alice, EE, "coins", 500, true, false)));
        // The refused create takes no stake: 5,000 minus the 1,000 loss leaves 4,000.
        assertEquals(4000, server.bal("alice", "coins"));
        assertTrue(received(alice).contains("limit"), received(alice));
        assertEquals(1, events.size());
        assertEquals(LimitType.MAX_LOSS, events.get(0).getType());
        assertEquals(alice.getUniqueId(), events.get(0).getPlayer());
        // Gems keep their own tally, so alice can still bet them.
        assertTrue(server.sync(() -> plugin.getCoinFlipManager().createGame(alice, EE, "gems", 500, true, false)));
        assertTrue(server.sync(() -> plugin.getCoinFlipManager().createGame(bob, EE, "coins", 500, true, false)), received(bob));
    }

    @Test
    void crossingAThresholdWarnsOnce() throws Exception {
        startLimited();
        StandInPlayer alice = player("alice", 5000);
        HouseCoinFlipManager house = plugin.getHouseCoinFlipManager();

        // The first loss, 800 of the 1,000 cap, crosses 75%. The second brings the total to 850,
        // or 85%, and exactly one warning is expected.
        server.sync(() -> house.playGame(alice, EE, "coins", 800));
        server.sync(() -> house.playGame(alice, EE, "coins", 50));
        List<String> warnings = alice.getReceived().stream().filter(line -> line.contains("% of")).toList();
        assertEquals(1, warnings.size(), received(alice));
        assertTrue(warnings.get(0).contains("75"), warnings.get(0));
    }

    @Test
    void snapshotGivesCapUsedAndPeriodEnd() throws Exception {
        // Also turns on a 2,000 max-win cap for coins, so the MAX_WIN snapshot below has a cap to
        // report.
        startLimited("earnings-limit.per-currency.coins.max-win.enabled", true,
                "earnings-limit.per-currency.coins.max-win.default", 2000);
        StandInPlayer alice = player("alice", 5000);
        server.sync(() -> plugin.getHouseCoinFlipManager().playGame(alice, EE, "coins", 300));

        EarningsLimitInfo info = plugin.getEarningsLimitManager()
                .snapshot(alice.getUniqueId(), "coins", LimitType.MAX_LOSS).orElseThrow();
        assertEquals(1000, info.getCap());
        assertEquals(300, info.getUsed());
        // The period end matches the second element of currentWindow.
        assertEquals(plugin.getEarningsLimitManager().currentWindow()[1], info.getPeriodEndMillis());

        // A win of 1000 pays 1900 after the 5% tax; only the 900 gained counts, not the stake.
        server.sync(() -> {
            // Setting the chance inside sync makes the next house game a win without a restart.
            plugin.getConfig().set("house.win-chance", 100.0);
            return plugin.getHouseCoinFlipManager().playGame(alice, EE, "coins", 1000);
        });
        assertEquals(900, plugin.getEarningsLimitManager()
                .snapshot(alice.getUniqueId(), "coins", LimitType.MAX_WIN).orElseThrow().getUsed());
    }

    @Test
    void suggestCapsTakesTheMedianOncePlayerDaysSuffice() throws Exception {
        startLimited();
        EarningsLimitManager limits = plugin.getEarningsLimitManager();
        // Four random players, each with a negative and a positive value of the same size (100 to
        // 400). Over 7 days with a factor of 1.5, that is not yet enough data.
        for (int i = 1; i <= 4; i++) limits.record(UUID.randomUUID(), "coins", -100 * i, 100 * i, null);
        assertFalse(limits.suggestCaps("coins", 7, 1.5).hasEnoughData());

        // A fifth player makes enough data. The losses 100 to 500 have a median of 300, and 300 ×
        // 1.5 = 450.
        limits.record(UUID.randomUUID(), "coins", -500, 500, null);
        EarningsLimitManager.AutoTuneResult result = limits.suggestCaps("coins", 7, 1.5);
        assertTrue(result.hasEnoughData());
        assertEquals(450, result.suggestedMaxLoss);
    }

    @Test
    void limitsWorkOnMariaDb() throws Exception {
        String hostPort = System.getenv("UCF_TEST_MARIADB");
        // Without UCF_TEST_MARIADB in host:port form, the assumption skips this test instead of
        // failing it.
        Assumptions.assumeTrue(hostPort != null, "UCF_TEST_MARIADB not set");
        String[] parts = hostPort.split(":");
        startLimited("database.type", "MARIADB", "database.mysql.host", parts[0],
                "database.mysql.port", Integer.parseInt(parts[1]), "database.mysql.database", "coinflip_test",
                "database.mysql.username", "coinflip", "database.mysql.password", "coinflip");
        // The database keeps rows across runs, so both tables are emptied first.
        try (Connection conn = plugin.getDatabaseManager().getConnection(); Statement st = conn.createStatement()) {
            st.execute("DELETE FROM earnings_log");
            st.execute("DELETE FROM coinflip_logs");
        }
        StandInPlayer alice = player("alice", 5000);

        assertTrue(server.sync(() -> plugin.getHouseCoinFlipManager().playGame(alice, EE, "coins", 1000)));
        assertFalse(server.sync(() -> plugin.getCoinFlipManager().createGame(alice, EE, "coins", 500, true, false)));
        // Only the house loss is logged: the refused create adds no row.
        assertEquals(1, logRows().size());
        assertTrue(logRows().get(0).endsWith(",coins,HOUSE"), logRows().toString());
    }
}
