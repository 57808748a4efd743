/*
 * Reads ranked player leaderboards from the coinflip_logs table for five filter types: win count,
 * loss count, largest winner_amount in one win, largest amount in one loss, and net profit.
 * buildSql picks a SQL template per filter, and query binds parameters in the order the
 * placeholders appear, then maps each row to a leaderboard entry. isCurrencyScoped tells query
 * whether the currency placeholders exist, and the profit filter repeats the time and currency
 * binds for the second half of its union. Unknown filter types yield no SQL and an empty list.
 */
package com.sellavex.ultracoinflip.database;

import com.sellavex.ultracoinflip.data.CoinFlipGame;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Builds and executes the SQL behind each {@link DatabaseManager.LeaderboardEntry} filter type. */
final class LeaderboardQueries {

    /**
     * Keeps only player-versus-player rows, counting rows with a null game_type as well; every
     * fragment starts and ends with a space so it can be concatenated between clauses.
     */
    private static final String PLAYER_ONLY =
            " AND (game_type = 'PLAYER' OR game_type IS NULL) ";
    /** Filter rows to a single currency; a null id matches rows whose id is null. */
    private static final String CURRENCY =
            " AND currency_type = ? AND (currency_id = ? OR (currency_id IS NULL AND ? IS NULL)) ";

    private LeaderboardQueries() {}

    /**
     * Must match exactly the filters whose SQL includes CURRENCY, or query binds parameters at the
     * wrong indexes; WINS and LOSSES count across all currencies.
     */
    static boolean isCurrencyScoped(String filterType) {
        return "PROFIT".equals(filterType)
                || "LARGEST_WIN".equals(filterType)
                || "WORST_PROFIT".equals(filterType);
    }

    /**
     * Any other value, including null, returns null. Placeholder order is always since, then
     * currency type, id, id for scoped filters, then a second set for PROFIT, then limit.
     */
    static String buildSql(String filterType) {
        if ("WINS".equals(filterType)) {
            return "SELECT winner_uuid AS uuid, winner_name AS player_name, COUNT(*) AS v FROM coinflip_logs"
                    + " WHERE timestamp >= ?" + PLAYER_ONLY + "GROUP BY winner_uuid, winner_name ORDER BY v DESC LIMIT ?";
        }
        if ("LOSSES".equals(filterType)) {
            return "SELECT loser_uuid AS uuid, loser_name AS player_name, COUNT(*) AS v FROM coinflip_logs"
                    + " WHERE timestamp >= ?" + PLAYER_ONLY + "GROUP BY loser_uuid, loser_name ORDER BY v DESC LIMIT ?";
        }
        if ("LARGEST_WIN".equals(filterType)) {
            return "SELECT winner_uuid AS uuid, winner_name AS player_name, MAX(winner_amount) AS v FROM coinflip_logs"
                    + " WHERE timestamp >= ?" + CURRENCY + PLAYER_ONLY + "GROUP BY winner_uuid, winner_name ORDER BY v DESC LIMIT ?";
        }
        if ("WORST_PROFIT".equals(filterType)) {
            // Groups by loser and ranks them by the largest amount column among the games they
            // lost.
            return "SELECT loser_uuid AS uuid, loser_name AS player_name, MAX(amount) AS v FROM coinflip_logs"
                    + " WHERE timestamp >= ?" + CURRENCY + PLAYER_ONLY + "GROUP BY loser_uuid, loser_name ORDER BY v DESC LIMIT ?";
        }
        if ("PROFIT".equals(filterType)) {
            // The union gives each win a positive winner_amount row and each loss a negative
            // amount row, then sums per uuid. Example: one win of 150 and one loss of 100 give 150
            // + (-100) = 50; a total of 0 or less is dropped by HAVING. MAX picks one name when a
            // uuid has several names.
            return "SELECT t.uuid AS uuid, MAX(t.player_name) AS player_name, SUM(t.v) AS v FROM (" +
                    "SELECT winner_uuid AS uuid, winner_name AS player_name, winner_amount AS v FROM coinflip_logs " +
                    "WHERE timestamp >= ?" + CURRENCY + PLAYER_ONLY + "UNION ALL " +
                    "SELECT loser_uuid AS uuid, loser_name AS player_name, -amount AS v FROM coinflip_logs " +
                    "WHERE timestamp >= ?" + CURRENCY + PLAYER_ONLY +
                    ") t GROUP BY t.uuid HAVING SUM(t.v) > 0 ORDER BY v DESC LIMIT ?";
        }
        return null;
    }

    static List<DatabaseManager.LeaderboardEntry> query(Connection conn, String filterType,
                                                        CoinFlipGame.CurrencyType currencyType, String currencyId,
                                                        long sinceMillis, int limit) throws SQLException {
        List<DatabaseManager.LeaderboardEntry> entries = new ArrayList<>();
        String sql = buildSql(filterType);
        // Unknown filters return the empty list without preparing a statement.
        if (sql == null) return entries;

        boolean currencyScoped = isCurrencyScoped(filterType);
        boolean profit = "PROFIT".equals(filterType);
        String cType = currencyType != null ? currencyType.name() : null;

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            int i = 1;
            stmt.setLong(i++, sinceMillis);
            if (currencyScoped) {
                stmt.setString(i++, cType);
                // The id is bound twice, once for equality and once for the IS NULL test, so a
                // null id matches rows whose id is null.
                stmt.setString(i++, currencyId);
                stmt.setString(i++, currencyId);
            }
            // The second union branch has its own since and currency placeholders, bound in the
            // same order as the first.
            if (profit) {
                stmt.setLong(i++, sinceMillis);
                stmt.setString(i++, cType);
                stmt.setString(i++, currencyId);
                stmt.setString(i++, currencyId);
            }
            // Limit is always last: index 2 for WINS and LOSSES, 5 for LARGEST_WIN and
            // WORST_PROFIT, 9 for PROFIT.
            stmt.setInt(i, limit);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    try {
                        // Text that fails UUID parsing throws IllegalArgumentException and that
                        // row is skipped, so fewer than limit entries may come back.
                        UUID uuid = UUID.fromString(rs.getString("uuid"));
                        String name = rs.getString("player_name");
                        entries.add(new DatabaseManager.LeaderboardEntry(uuid, name, rs.getDouble("v")));
                    } catch (IllegalArgumentException ignored) { }
                }
            }
        }
        return entries;
    }
}
