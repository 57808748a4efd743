/*
 * Exercises the /coinflip subcommands through a simulated server. It covers stats for a player who
 * has gone offline and for an unknown name, and the op-only audit screen whose lore follows open,
 * rolling and player counts. It also covers usage replies built from the editable language file,
 * and the update check against a local HTTP endpoint. Each test starts the plugin and adds players
 * with a coins balance. It then drives them by chat commands and menu clicks, and reads back chat
 * lines, rendered menus or plugin state.
 */
package com.sellavex.ultracoinflip.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellavex.ultracoinflip.PluginHarness;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CoinFlipCommandTest extends PluginHarness {

    /**
     * Reads the lore of the item in one slot of the viewer's open top inventory and joins its
     * lines with " | ", so one assertion can match a multi-line item. An empty slot or an item
     * without lore throws, which fails the test.
     */
    private String lore(StandInPlayer player, int slot) {
        return strip(String.join(" | ", player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getLore()));
    }

    @Test
    void statsOfAnOfflinePlayerAndOfAnUnknownName() throws Exception {
        start();
        StandInPlayer alice = player("alice", 5000);
        createGame(alice, true);
        StandInPlayer carol = player("carol", 5000);
        server.command("carol", "/coinflip");
        click(carol, "alice - 1,000");
        List<String> rows = List.of();
        // The wait is capped at 20 rounds of 10 ticks, 200 ticks in all, and ends at the first
        // non-empty read. If no row ever arrives, rows.get(0) below fails the test.
        for (int i = 0; i < 20 && rows.isEmpty(); i++) {
            server.waitTicks(10); // the roll, then the log writer may hold the row a moment
            rows = logRows();
        }
        // The winner is random, so it is read from the first column of the log row, which holds
        // the winner's name.
        boolean carolWon = rows.get(0).startsWith("carol,");
        // Carol leaves before the lookup, so her stats must come from stored data rather than an
        // online player.
        server.quit("carol");

        server.command("alice", "/coinflip stats carol");
        server.waitTicks(5);
        assertTrue(server.show("alice").startsWith("UltraCoinFlip [carol]"), server.show("alice"));
        // With one game played the rate is all or nothing. If carol won, the line reads "Wins: 1 |
        // Losses: 0 | Win rate: 100.0%".
        assertEquals("Wins: " + (carolWon ? 1 : 0) + " | Losses: " + (carolWon ? 0 : 1) + " | Win rate: "
                + (carolWon ? "100.0" : "0.0") + "%", lore(alice, 1));
        server.command("alice", "/coinflip stats nobody");
        assertTrue(received(alice).endsWith("chat: [CoinFlip] Player nobody was not found."), received(alice));
        click(alice, "Back to Main Menu");
        assertTrue(server.show("alice").startsWith("UltraCoinFlip [Page 1]"));
    }

    @Test
    void auditShowsLiveCountsForOpsOnly() throws Exception {
        start();
        StandInPlayer alice = player("alice", 5000);
        StandInPlayer bob = player("bob", 5000);
        // The audit command needs op, so only alice is made op; bob's refusal at the end checks
        // this.
        server.op("alice");
        createGame(alice, true);
        server.command("alice", "/coinflip audit");
        // Slots 10, 12, 14, 25 and 30 of the audit menu carry open games, rolling games, players,
        // rows waiting to be written and the PlaceholderAPI status.
        assertEquals("Open games: 1", lore(alice, 10));
        assertEquals("Rolling now: 0", lore(alice, 12));
        server.command("bob", "/coinflip");
        click(bob, "alice - 1,000");
        // Twenty-five ticks after bob joins, the game has left the open list but is still rolling.
        // The further 60 ticks below carry it past the roll's end.
        server.waitTicks(25);
        assertEquals("Open games: 0", lore(alice, 10));
        assertEquals("Rolling now: 1", lore(alice, 12));
        assertEquals("Players: 2", lore(alice, 14));
        assertEquals("Rows waiting to be written: 0", lore(alice, 25));
        assertTrue(lore(alice, 30).contains("PlaceholderAPI: Loaded (v1.0.0)"), lore(alice, 30));
        server.waitTicks(60);
        // The menu is not reopened, so these reads show the open audit screen updating its counts
        // in place. Players drops to 0 although both players stay online.
        assertEquals("Rolling now: 0", lore(alice, 12));
        assertEquals("Players: 0", lore(alice, 14));

        server.command("bob", "/coinflip audit");
        assertTrue(received(bob).endsWith("chat: [CoinFlip] You do not have permission to do that."), received(bob));
    }

    @Test
    void wrongSyntaxAnswersUsageLinesTranslatedByTheLanguageFile() throws Exception {
        start();
        StandInPlayer alice = player("alice", 0);
        server.command("alice", "/coinflip bogus");
        // An unknown subcommand answers with all three usage lines, in this order.
        assertEquals(List.of("chat: [CoinFlip] Usage: /coinflip", "chat: [CoinFlip] Usage: /coinflip stats [player]",
                "chat: [CoinFlip] Usage: /coinflip invite <player>"), alice.getReceived());
        File file = new File(plugin.getDataFolder(), "lang/en.yml");
        YamlConfiguration lang = YamlConfiguration.loadConfiguration(file);
        // The prefix and the player placeholder word are changed in the language file on disk, and
        // the restart reloads it.
        lang.set("syntax.usage-prefix", "&eAufruf:");
        lang.set("syntax.placeholder.player", "Spieler");
        lang.save(file);
        restart();
        alice = player("alice", 0);
        // Two arguments are too many for stats, so only its usage line comes back. It uses the new
        // prefix, with its &e colour code gone, and [Spieler] in place of [player].
        server.command("alice", "/coinflip stats a b");
        assertEquals(List.of("chat: [CoinFlip] Aufruf: /coinflip stats [Spieler]"), alice.getReceived());
    }

    @Test
    void updateCheckComparesTheServedReleaseWithTheRunningVersion() throws Exception {
        // A one-element array lets the handler lambda read a tag that the test changes later.
        String[] tag = {"v1.0.1"};
        // One permit is released per request served, so the test can wait until each check has
        // reached the server.
        Semaphore served = new Semaphore(0);
        // Port 0 lets the system choose a free port, which getAddress reports for the config
        // below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/repos/owner/repo/releases/latest", exchange -> {
            String etag = "\"" + tag[0] + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            // The ETag is the quoted tag. A request that sends it back in If-None-Match gets 304
            // with -1, meaning no body.
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                served.release();
                return;
            }
            byte[] body = ("{\"tag_name\":\"" + tag[0] + "\",\"name\":\"Release\",\"draft\":false,\"prerelease\":false}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            served.release();
        });
        http.start();
        try {
            start("update-checker.enabled", true, "update-checker.repository", "owner/repo",
                    "update-checker.api-url", "http://127.0.0.1:" + http.getAddress().getPort());
            StandInPlayer alice = player("alice", 0);
            server.op("alice");
            assertTrue(served.tryAcquire(10, TimeUnit.SECONDS));
            server.waitTicks(5);
            assertTrue(plugin.isUpdateAvailable());
            server.command("alice", "/coinflip audit");
            assertTrue(lore(alice, 19).endsWith("Latest: v1.0.0 (Update available!)"), lore(alice, 19));

            // The release is unchanged: the server answers 304 to the cached ETag.
            restart();
            // A 304 carries no release, yet the earlier verdict must survive it, so
            // isUpdateAvailable stays true.
            assertTrue(served.tryAcquire(10, TimeUnit.SECONDS));
            server.waitTicks(5);
            assertTrue(plugin.isUpdateAvailable());

            // The new tag changes the ETag, so this check gets a full 200 body. Serving 1.0 counts
            // as nothing newer, which turns the flag false.
            tag[0] = "1.0";
            restart();
            alice = player("alice", 0);
            server.op("alice");
            assertTrue(served.tryAcquire(10, TimeUnit.SECONDS));
            server.waitTicks(5);
            assertFalse(plugin.isUpdateAvailable());
            server.command("alice", "/coinflip audit");
            assertTrue(lore(alice, 19).endsWith("Latest: v1.0.0 (Up to date)"), lore(alice, 19));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            http.stop(0);
        }
    }
}
