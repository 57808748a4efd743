/*
 * Starts the plugin with the shipped config and checks that it enables and creates its config,
 * GUI, language and database files. It also checks that three tables exist in the SQLite database.
 * Finally, /coinflip must open the main list chest without changing the player's balance.
 */
package com.sellavex.ultracoinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class SellaVexStartTest extends PluginHarness {

    @Test
    void enablesWithItsFilesAndTablesAndOpensTheList() throws Exception {
        start();
        assertTrue(plugin.isEnabled());
        File folder = plugin.getDataFolder();
        for (String name : new String[] {"config.yml", "gui.yml", "lang/en.yml", "database.db"}) {
            assertTrue(new File(folder, name).isFile(), name);
        }
        Set<String> tables = new TreeSet<>();
        // The query reads table names from SQLite's sqlite_master catalogue, and containsAll lets
        // extra tables pass.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (rs.next()) tables.add(rs.getString(1));
        }
        assertTrue(tables.containsAll(Set.of("coinflip_logs", "player_settings", "earnings_log")), tables.toString());

        server.command(player("alice", 5000).getName(), "/coinflip");
        String chest = server.show("alice");
        assertTrue(chest.contains("Create CoinFlip") && chest.contains("Leaderboard"), chest);
        // Opening the list must leave the 5000 coins credited before the join untouched.
        assertEquals(5000, server.bal("alice", "coins"));
    }
}
