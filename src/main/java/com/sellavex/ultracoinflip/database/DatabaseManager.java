/*
 * Stores coin flip results and per-player boolean settings in a SQL database chosen by config:
 * either an SQLite file in the plugin data folder or a MySQL/MariaDB server reached through the
 * MariaDB JDBC URL. init must run first, because it fills the connection fields and creates both
 * tables. Every later method opens its own short-lived connection through getConnection and closes
 * it with try-with-resources. SQL errors are logged as warnings instead of thrown, so a failed
 * read gives an empty result and a failed write does nothing. close only stops new connections
 * from being opened; it does not wait for ones already in use.
 */
package com.sellavex.ultracoinflip.database;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.data.CoinFlipGame;
import com.sellavex.ultracoinflip.data.CoinFlipLog;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The plugin's database: SQLite (a file in the data folder, the default) or MySQL/MariaDB, from
 * config {@code database.*}. Every {@link #getConnection()} opens a new connection that the
 * caller closes. Owns the {@code coinflip_logs} and {@code player_settings} tables.
 */
public class DatabaseManager {

    /**
     * One shared Gson instance serves both loadSettings and saveSettings; settings are stored as a
     * JSON object mapping a setting name to a boolean.
     */
    private static final Gson GSON = new Gson();

    private final SellaVex plugin;
    /** SQLITE, MYSQL or MARIADB. */
    @Getter
    private String type;
    private String url;
    private String user;
    private String password;
    /**
     * Volatile so that a close on the disabling thread is seen by async writers that call
     * getConnection afterwards.
     */
    private volatile boolean closed;

    public DatabaseManager(SellaVex plugin) {
        this.plugin = plugin;
    }

    public void init() {
        ConfigurationSection cfg = plugin.getConfig();
        // Case and surrounding spaces are ignored, so " mysql " selects MySQL. Any value other
        // than MYSQL or MARIADB, including a typo, falls back to SQLite.
        String configured = cfg.getString("database.type", "SQLITE").trim().toUpperCase(Locale.ROOT);
        boolean mysql = configured.equals("MYSQL") || configured.equals("MARIADB");
        type = mysql ? configured : "SQLITE";
        if (mysql) {
            url = "jdbc:mariadb://" + cfg.getString("database.mysql.host", "localhost") + ":"
                    + cfg.getInt("database.mysql.port", 3306) + "/" + cfg.getString("database.mysql.database", "coinflip");
            user = cfg.getString("database.mysql.username", "root");
            password = cfg.getString("database.mysql.password", "");
        } else {
            // The file name is resolved against the plugin data folder, so the default becomes
            // <data folder>/database.db. user and password stay null for SQLite.
            url = "jdbc:sqlite:" + new File(plugin.getDataFolder(), cfg.getString("database.sqlite.file", "database.db")).getPath();
        }
        // The first connection doubles as the connection check. A failure here is logged as severe
        // but init still returns with the URL set, so later calls try again and log their own
        // warnings.
        try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
            if (mysql) {
                // Both schemas hold the same columns in each dialect's types. The auto-increment
                // id gives an insertion order that getLogs uses as a tie-breaker.
                st.execute("CREATE TABLE IF NOT EXISTS coinflip_logs (id BIGINT PRIMARY KEY AUTO_INCREMENT, "
                        + "winner_uuid VARCHAR(36), winner_name VARCHAR(64), loser_uuid VARCHAR(36), loser_name VARCHAR(64), "
                        + "amount DOUBLE NOT NULL, winner_amount DOUBLE NOT NULL, currency_type VARCHAR(32), currency_id VARCHAR(64), "
                        + "game_type VARCHAR(16), game_id VARCHAR(36), timestamp BIGINT NOT NULL)");
                st.execute("CREATE TABLE IF NOT EXISTS player_settings (uuid VARCHAR(36) PRIMARY KEY, settings TEXT NOT NULL)");
            } else {
                st.execute("CREATE TABLE IF NOT EXISTS coinflip_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "winner_uuid TEXT, winner_name TEXT, loser_uuid TEXT, loser_name TEXT, "
                        + "amount REAL NOT NULL, winner_amount REAL NOT NULL, currency_type TEXT, currency_id TEXT, "
                        + "game_type TEXT, game_id TEXT, timestamp INTEGER NOT NULL)");
                st.execute("CREATE TABLE IF NOT EXISTS player_settings (uuid TEXT PRIMARY KEY, settings TEXT NOT NULL)");
            }
            plugin.getLogger().info("Database connected (" + type + ")");
        } catch (SQLException e) {
            plugin.getLogger().severe("Database connection failed (" + type + "): " + e.getMessage());
        }
    }

    /** A new connection; the caller closes it. Refused after {@link #close()}. */
    public Connection getConnection() throws SQLException {
        // Checked before opening, so work queued after plugin disable fails at once with an
        // SQLException, which the methods below log as a warning.
        if (closed) throw new SQLException("Database is closed");
        return DriverManager.getConnection(url, user, password);
    }

    /** Stops handing out connections (plugin disable). */
    public void close() {
        closed = true;
    }

    public void insertLog(CoinFlipLog log) {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO coinflip_logs (winner_uuid, winner_name, loser_uuid, loser_name, amount, winner_amount, "
                        + "currency_type, currency_id, game_type, game_id, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // UUIDs and enums are written as their toString text and may be NULL; getLogs turns
            // them back with UUID.fromString and valueOf.
            ps.setString(1, str(log.getWinnerUUID()));
            ps.setString(2, log.getWinnerName());
            ps.setString(3, str(log.getLoserUUID()));
            ps.setString(4, log.getLoserName());
            ps.setDouble(5, log.getAmount());
            ps.setDouble(6, log.getWinnerAmount());
            ps.setString(7, str(log.getCurrencyType()));
            ps.setString(8, log.getCurrencyId());
            ps.setString(9, str(log.getGameType()));
            ps.setString(10, str(log.getGameId()));
            // The timestamp is epoch milliseconds, which CoinFlipHistoryGUI reads back through
            // Instant.ofEpochMilli.
            ps.setLong(11, log.getTimestamp());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to write coin flip log: " + e.getMessage());
        }
    }

    /** The player's games (as winner or loser), newest first. */
    public List<CoinFlipLog> getLogs(UUID player, int limit) {
        List<CoinFlipLog> logs = new ArrayList<>();
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM coinflip_logs WHERE winner_uuid = ? OR loser_uuid = ? ORDER BY timestamp DESC, id DESC LIMIT ?")) {
            ps.setString(1, player.toString());
            ps.setString(2, player.toString());
            ps.setInt(3, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String currencyType = rs.getString("currency_type");
                    String gameType = rs.getString("game_type");
                    logs.add(new CoinFlipLog(uuid(rs.getString("winner_uuid")), rs.getString("winner_name"),
                            uuid(rs.getString("loser_uuid")), rs.getString("loser_name"),
                            rs.getDouble("amount"), rs.getDouble("winner_amount"),
                            currencyType == null ? null : CoinFlipGame.CurrencyType.valueOf(currencyType),
                            rs.getString("currency_id"),
                            gameType == null ? CoinFlipLog.GameType.PLAYER : CoinFlipLog.GameType.valueOf(gameType),
                            uuid(rs.getString("game_id")), rs.getLong("timestamp")));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to read coin flip logs: " + e.getMessage());
        }
        return logs;
    }

    public List<LeaderboardEntry> getLeaderboard(String filter, CoinFlipGame.CurrencyType currencyType,
                                                 String currencyId, long sinceMillis, int limit) {
        try (Connection conn = getConnection()) {
            // The connection closes as soon as query returns, so LeaderboardQueries must read its
            // rows into the list before returning. Any SQLException gives an empty leaderboard.
            return LeaderboardQueries.query(conn, filter, currencyType, currencyId, sinceMillis, limit);
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to read leaderboard: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /** The stored settings of a player; empty when none are stored. */
    public Map<String, Boolean> loadSettings(UUID player) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT settings FROM player_settings WHERE uuid = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Map<String, Boolean> settings = GSON.fromJson(rs.getString("settings"),
                            new TypeToken<HashMap<String, Boolean>>() { }.getType());
                    // A stored JSON null decodes to null and falls through to a new HashMap, so
                    // callers get a map they can change.
                    if (settings != null) return settings;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load settings of " + player + ": " + e.getMessage());
        }
        return new HashMap<>();
    }

    /**
     * REPLACE removes any row with the same uuid key and inserts the new one, so saving overwrites
     * the whole map rather than merging. A null map is stored as the JSON text null, which
     * loadSettings reads back as empty.
     */
    public void saveSettings(UUID player, Map<String, Boolean> settings) {
        // REPLACE INTO is understood by both SQLite and MySQL/MariaDB.
        updateSettings("REPLACE INTO player_settings (uuid, settings) VALUES (?, ?)", player, GSON.toJson(settings));
    }

    public void deleteSettings(UUID player) {
        // DELETE has a single placeholder, so passing null json makes updateSettings bind only the
        // uuid.
        updateSettings("DELETE FROM player_settings WHERE uuid = ?", player, null);
    }

    /**
     * Shared by save and delete. Parameter 1 is always the uuid, and parameter 2 is bound only
     * when json is given, so the SQL must have exactly that many placeholders. Failures use the
     * "save" wording even for deletes.
     */
    private void updateSettings(String sql, UUID player, String json) {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, player.toString());
            if (json != null) ps.setString(2, json);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save settings of " + player + ": " + e.getMessage());
        }
    }

    /**
     * Null stays null, so nullable columns stay NULL rather than holding the text "null".
     */
    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * The inverse of str for UUID columns: NULL gives null.
     */
    private static UUID uuid(String value) {
        return value == null ? null : UUID.fromString(value);
    }

    /**
     * One leaderboard row: the player's UUID and name and the value the query ranked them by.
     */
    @Getter
    @RequiredArgsConstructor
    public static class LeaderboardEntry {
        private final UUID uuid;
        private final String playerName;
        private final double value;
    }
}
