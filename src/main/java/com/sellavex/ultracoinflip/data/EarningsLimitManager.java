package com.sellavex.ultracoinflip.data;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.api.event.CoinFlipEarningsLimitReachedEvent;
import com.sellavex.ultracoinflip.api.limit.EarningsLimitInfo;
import com.sellavex.ultracoinflip.api.limit.LimitPeriod;
import com.sellavex.ultracoinflip.api.limit.LimitType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Earnings-limit system.
 *
 * <p>Plugin operators configure per-currency caps for
 * {@link LimitType#MAX_WIN max-win},
 * {@link LimitType#MAX_LOSS max-loss},
 * {@link LimitType#MAX_NET_PROFIT max-net-profit}, and
 * {@link LimitType#MAX_VOLUME max-volume}. This manager owns every
 * SQL touch on the {@code earnings_log} table.</p>
 *
 * <h3>Write path</h3>
 *
 * {@link #record(UUID, String, double, double, UUID)} inserts one
 * row per game outcome. {@link #voidByGameId(UUID)} flips
 * {@code voided = 1} on every row associated with a game; the
 * read queries skip voided rows.
 *
 * <h3>Read path</h3>
 *
 * {@link #getUsed(UUID, String, LimitType)} returns the player's
 * consumed allotment for the current period window.
 *
 * {@link #snapshot(UUID, String, LimitType)} composes the cap and
 * used values into an {@link EarningsLimitInfo} value object.
 *
 * {@link #shouldBlock(Player, CoinFlipGame.CurrencyType, String)}
 * returns {@code true} once any enabled cap has been reached.
 *
 * <h3>Schema</h3>
 *
 * The {@code earnings_log} table is created by {@link #initSchema()}
 * with the same shape on MySQL/MariaDB and SQLite.
 *
 * @see EarningsLimitInfo
 * @see LimitType
 * @see LimitPeriod
 */
public final class EarningsLimitManager {

    private final SellaVex plugin;

    public EarningsLimitManager(SellaVex plugin) {
        this.plugin = plugin;
    }

    // ─── Schema ──────────────────────────────────────────────────

    /**
     * Create the {@code earnings_log} table + supporting indexes if
     * absent. Safe to call on every startup.
     */
    public void initSchema() {
        // Without a database manager no table is created, and every other method returns early on
        // the same check.
        if (plugin.getDatabaseManager() == null) return;
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             Statement stmt = conn.createStatement()) {

            // Any product name containing "mysql" or "mariadb" gets the MySQL DDL. Every other
            // database gets the SQLite form.
            boolean mysql = isMysql(conn);

            // The index column order (player, currency, time, voided) matches the
            // equality-then-range order of getUsed's WHERE clause.
            if (mysql) {
                stmt.execute(
                    "CREATE TABLE IF NOT EXISTS earnings_log (" +
                    "id BIGINT PRIMARY KEY AUTO_INCREMENT, " +
                    "player_uuid VARCHAR(36) NOT NULL, " +
                    "currency_id VARCHAR(64) NOT NULL, " +
                    "amount DOUBLE NOT NULL, " +
                    "bet_amount DOUBLE NOT NULL, " +
                    "game_id VARCHAR(36), " +
                    "voided TINYINT(1) NOT NULL DEFAULT 0, " +
                    "timestamp BIGINT NOT NULL, " +
                    "INDEX idx_earnings_player_time (player_uuid, currency_id, timestamp, voided), " +
                    "INDEX idx_earnings_game (game_id)" +
                    ")"
                );
            } else {
                stmt.execute(
                    "CREATE TABLE IF NOT EXISTS earnings_log (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "player_uuid TEXT NOT NULL, " +
                    "currency_id TEXT NOT NULL, " +
                    "amount REAL NOT NULL, " +
                    "bet_amount REAL NOT NULL, " +
                    "game_id TEXT, " +
                    "voided INTEGER NOT NULL DEFAULT 0, " +
                    "timestamp INTEGER NOT NULL" +
                    ")"
                );
                // SQLite has no inline INDEX clause in CREATE TABLE, so indexes are created
                // separately. IF NOT EXISTS keeps repeat startups harmless.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_earnings_player_time ON earnings_log(player_uuid, currency_id, timestamp, voided)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_earnings_game ON earnings_log(game_id)");
            }
        } catch (Exception e) {
            // Failure is only logged. Later reads and writes then fail per call and fall back to
            // their own defaults.
            plugin.getLogger().warning("Failed to create earnings_log table: " + e.getMessage());
        }
    }

    // ─── Write path ──────────────────────────────────────────────

    /**
     * Record a single game outcome for the provided player.
     *
     * <p>{@code amount} is signed (positive for wins, negative for
     * losses) and {@code bet} is stored in the volume column.</p>
     *
     * <p>{@code gameId} is optional (pass {@code null}); binding it
     * lets {@link #voidByGameId(UUID)} void the rows later.</p>
     *
     * <p>Threshold warnings are checked after the insert attempt,
     * even if the insert failed.</p>
     */
    public void record(UUID player, String currencyId, double amount, double bet, UUID gameId) {
        // While the feature is off nothing is stored, so turning it on later starts every player
        // from zero.
        if (!isFeatureEnabled()) return;
        if (plugin.getDatabaseManager() == null) return;

        // Stored as epoch millis from the same clock currentWindow uses, so a row written now
        // falls inside the current window.
        long now = System.currentTimeMillis();
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO earnings_log (player_uuid, currency_id, amount, bet_amount, game_id, voided, timestamp) " +
                 "VALUES (?, ?, ?, ?, ?, 0, ?)")) {
            ps.setString(1, player.toString());
            ps.setString(2, currencyId);
            ps.setDouble(3, amount);
            ps.setDouble(4, bet);
            // A null game ID is stored as SQL NULL, which "game_id = ?" never matches.
            ps.setString(5, gameId == null ? null : gameId.toString());
            ps.setLong(6, now);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to record earnings_log row: " + e.getMessage());
        }

        // Runs after the insert so getUsed already includes this outcome. The warning logic
        // derives the earlier reading by subtracting this outcome's delta.
        notifyThresholdsIfCrossed(player, currencyId, amount, bet);
    }

    // ─── Threshold warnings ──────────────────────────────────────

    /**
     * Fires one-shot threshold warnings when {@code player}'s usage
     * on {@code currencyId} has just crossed into a new
     * {@code threshold-warnings.percentages} band. The BEFORE-write
     * reading is the AFTER-write reading minus the per-type delta of
     * this outcome; if the two sit on opposite sides of a configured
     * band edge, the player crossed the edge this turn.
     *
     * <p>No-op when {@code earnings-limit.threshold-warnings.enabled}
     * is false, when the player is not online, or when the cap for a
     * given type is zero or less.</p>
     *
     * <p>Percentages are read from the config on every invocation
     * (default 50, 75, 90).</p>
     */
    private void notifyThresholdsIfCrossed(UUID playerUuid, String currencyId, double amount, double bet) {
        // Offline players get no warning, and the crossing is not remembered or replayed later.
        Player online = Bukkit.getPlayer(playerUuid);
        if (online == null || !online.isOnline()) return;

        ConfigurationSection root = plugin.getConfig().getConfigurationSection("earnings-limit");
        if (root == null) return;
        ConfigurationSection warn = root.getConfigurationSection("threshold-warnings");
        if (warn == null || !warn.getBoolean("enabled", false)) return;

        // Sorted ascending so the descending loop below checks the highest band first.
        List<Integer> thresholds = warn.getIntegerList("percentages");
        // A missing or empty list falls back to 50, 75, 90.
        if (thresholds.isEmpty()) thresholds = Arrays.asList(50, 75, 90);
        Collections.sort(thresholds);

        // One affected bucket per limit type. A win increments MAX_WIN
        // and MAX_NET_PROFIT but NOT MAX_LOSS; a loss increments
        // MAX_LOSS and reduces MAX_NET_PROFIT; MAX_VOLUME always moves.
        for (LimitType type : LimitType.values()) {
            if (!isTypeEnabled(currencyId, type)) continue;

            // This is the online overload, so permission-group overrides apply. A cap of zero or
            // less counts as no limit.
            double cap = getCap(online, currencyId, type);
            if (cap <= 0) continue;

            double usedAfter = getUsed(playerUuid, currencyId, type);
            double delta;
            switch (type) {
                case MAX_WIN:        delta = (amount > 0) ? amount : 0.0; break;
                case MAX_LOSS:       delta = (amount < 0) ? -amount : 0.0; break;
                // A loss gives a negative delta, so usedBefore exceeds usedAfter and no band can
                // be crossed upward.
                case MAX_NET_PROFIT: delta = amount; break;
                case MAX_VOLUME:     delta = bet; break;
                default:             continue;
            }
            // Example: cap 1000 with bands 50/75/90 gives edges 500/750/900. With usedBefore 700
            // and usedAfter 920, only the 90% warning is sent.
            double usedBefore = usedAfter - delta;

            for (int i = thresholds.size() - 1; i >= 0; i--) {
                int pct = thresholds.get(i);
                // Floating division: 75 becomes 0.75, so a cap of 200 gives an edge of 150.0.
                double tValue = cap * (pct / 100.0);
                // Warn only on below -> at-or-above transitions.
                if (usedBefore < tValue && usedAfter >= tValue) {
                    sendThresholdWarning(online, currencyId, type, pct, usedAfter, cap);
                    break; // skip smaller bands already implicitly crossed
                }
            }
        }
    }

    private void sendThresholdWarning(Player target, String currencyId, LimitType type, int percent, double used, double cap) {
        String prefix = plugin.getPrefix();
        String template = plugin.getMessage("command.earnings-limit-warn");
        // A missing or empty template silences the warning entirely, including the sound.
        if (template == null || template.isEmpty()) return;
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("percent", String.valueOf(percent));
        placeholders.put("type", typeKey(type));
        placeholders.put("currency", currencyId);
        placeholders.put("used", formatAmount(used));
        placeholders.put("cap", formatAmount(cap));
        plugin.getAdventureHelperWrapper().sendMessage(target, prefix + template, placeholders);

        // Optional sound configured under threshold-warnings.sound.
        ConfigurationSection warn = plugin.getConfig().getConfigurationSection("earnings-limit.threshold-warnings");
        if (warn != null) {
            // An empty sound key means no sound is played.
            String soundKey = warn.getString("sound", "");
            if (soundKey != null && !soundKey.isEmpty() && plugin.getSoundHelper() != null) {
                plugin.getSoundHelper().playSound(target, soundKey);
            }
        }
    }

    /**
     * Example: 1500.0 -> "1500", 12.5 -> "12.50", Infinity -> "Infinity". Locale.ROOT keeps "." as
     * the decimal separator whatever the server locale.
     */
    private static String formatAmount(double v) {
        // Whole numbers without decimals, everything else with two
        // decimals; no grouping or currency-specific formatting.
        if (v == Math.floor(v) && !Double.isInfinite(v)) {
            return String.valueOf((long) v);
        }
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Auto-tuning helper.
     *
     * <p>Groups the non-voided rows of the last {@code days} days
     * into per-player daily win and loss totals and suggests caps
     * from the median of each (median rather than mean, so outliers
     * do not drag the suggestion), multiplied by
     * {@code multiplier}.</p>
     *
     * @param currencyId the currency bucket
     * @param days how many days to sample
     * @param multiplier applied to median daily totals
     * @return AutoTuneResult with suggested max-win and max-loss
     *         values rounded to whole units
     */
    public AutoTuneResult suggestCaps(String currencyId, int days, double multiplier) {
        // No database or a non-positive day count gives an all-zero result, which hasEnoughData
        // reports as insufficient.
        if (plugin.getDatabaseManager() == null || days <= 0) {
            return new AutoTuneResult(0, 0, 0);
        }

        long now = System.currentTimeMillis();
        // 24L promotes the product to long so large day counts do not overflow int. For example,
        // 30 days is 2,592,000,000 ms, beyond int range.
        long startWindow = now - (days * 24L * 60L * 60L * 1000L);
        long dayMs = 24L * 60L * 60L * 1000L;
        Map<String, double[]> dailyTotals = new HashMap<>();

        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT player_uuid, amount, timestamp FROM earnings_log " +
                 "WHERE currency_id = ? AND timestamp >= ? AND voided = 0")) {
            ps.setString(1, currencyId);
            ps.setLong(2, startWindow);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String playerId = rs.getString("player_uuid");
                    double amount = rs.getDouble("amount");
                    long ts = rs.getLong("timestamp");
                    // Day buckets are whole UTC days since the epoch, not the reset-timezone days
                    // that currentWindow uses.
                    long dayKey = ts / dayMs;
                    // There is one bucket per player per day, keyed "uuid:day".
                    String mapKey = playerId + ":" + dayKey;
                    double[] totals = dailyTotals.get(mapKey);
                    if (totals == null) {
                        totals = new double[2]; // [0]=wins, [1]=losses
                        dailyTotals.put(mapKey, totals);
                    }
                    if (amount > 0) {
                        totals[0] += amount;
                    } else {
                        totals[1] += -amount; // positive
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("auto-tune query failed: " + e.getMessage());
            return new AutoTuneResult(0, 0, 0);
        }

        List<Double> wins = new ArrayList<>();
        List<Double> losses = new ArrayList<>();
        for (double[] totals : dailyTotals.values()) {
            // A day with no wins or no losses is left out of that median rather than counted as
            // zero.
            if (totals[0] > 0) wins.add(totals[0]);
            if (totals[1] > 0) losses.add(totals[1]);
        }

        double medianWin = median(wins);
        double medianLoss = median(losses);

        // Math.round rounds half up to a whole unit. For example, median 250 × 1.5 = 375, and 12.5
        // becomes 13.
        double suggestedWin = Math.round(medianWin * multiplier);
        double suggestedLoss = Math.round(medianLoss * multiplier);

        // sampleSize counts player-day buckets, not rows or distinct players.
        return new AutoTuneResult(suggestedWin, suggestedLoss, dailyTotals.size());
    }

    private static double median(List<Double> values) {
        if (values.isEmpty()) return 0;
        // Sorts the caller's list in place.
        Collections.sort(values);
        int n = values.size();
        // An even count averages the middle two: [10, 20, 30, 40] gives 25.
        return (n % 2 == 0)
            ? (values.get(n / 2 - 1) + values.get(n / 2)) / 2.0
            : values.get(n / 2);
    }

    /**
     * Result bag for {@link #suggestCaps(String, int, double)}.
     */
    public static final class AutoTuneResult {
        public final double suggestedMaxWin;
        public final double suggestedMaxLoss;
        public final int sampleSize;

        public AutoTuneResult(double suggestedMaxWin, double suggestedMaxLoss, int sampleSize) {
            this.suggestedMaxWin = suggestedMaxWin;
            this.suggestedMaxLoss = suggestedMaxLoss;
            this.sampleSize = sampleSize;
        }

        /**
         * Requires at least five player-day buckets.
         */
        public boolean hasEnoughData() { return sampleSize >= 5; }
    }

    /**
     * Convenience: record a player's WIN. {@code payout} less the
     * returned {@code bet} is stored as the signed amount and
     * {@code bet} as the volume.
     */
    public void recordWin(UUID winner, CoinFlipGame.CurrencyType currencyType, String currencyId, double payout, double bet, UUID gameId) {
        // The gain over the stake is the signed amount and the stake is the volume. For example,
        // bet 100 paying 190 stores amount 90 and bet_amount 100.
        record(winner, currencyKey(currencyType, currencyId), payout - bet, bet, gameId);
    }

    /** Convenience: record a player's LOSS (stake lost). */
    public void recordLoss(UUID loser, CoinFlipGame.CurrencyType currencyType, String currencyId, double bet, UUID gameId) {
        // Bet 100 is stored as amount -100 with bet_amount 100, so volume counts the stake on both
        // sides.
        record(loser, currencyKey(currencyType, currencyId), -bet, bet, gameId);
    }

    /**
     * Maps a currency type to the key stored in {@code earnings_log}
     * and used for the per-currency config lookup. MONEY maps to
     * {@code "vault"}; CoinsEngine and placeholder currencies use the
     * supplied {@code currencyId} when present.
     */
    public static String currencyKey(CoinFlipGame.CurrencyType type, String currencyId) {
        // The returned key must match a section name under earnings-limit.per-currency for any cap
        // to apply.
        if (type == null) return currencyId == null ? "unknown" : currencyId;
        switch (type) {
            case MONEY: return "vault";
            case PLAYERPOINTS: return "playerpoints";
            case TOKENMANAGER: return "tokenmanager";
            case BEASTTOKENS: return "beasttokens";
            case COINSENGINE:
            // Without a currencyId these fall back to the lowercased enum name, so all such
            // currencies share one bucket.
            case PLACEHOLDER: return currencyId == null ? type.name().toLowerCase(Locale.ROOT) : currencyId;
            default: return type.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Flip {@code voided = 1} for every row bound to the supplied
     * game ID. Rows written without a game ID cannot be voided here.
     */
    public void voidByGameId(UUID gameId) {
        // Voided rows drop out of every sum at once, covering both sides of a game when both were
        // recorded with this ID. Warnings already sent are not withdrawn.
        if (gameId == null) return;
        if (plugin.getDatabaseManager() == null) return;
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "UPDATE earnings_log SET voided = 1 WHERE game_id = ?")) {
            ps.setString(1, gameId.toString());
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to void earnings_log rows for game "
                + gameId + ": " + e.getMessage());
        }
    }

    // ─── Read path ──────────────────────────────────────────────

    /**
     * Current-period used-amount for the supplied player + currency
     * + limit type. Returns {@code 0.0} when the feature is
     * disabled so callers that forget to gate on
     * {@link #isFeatureEnabled()} see a sensible fallback.
     */
    public double getUsed(UUID player, String currencyId, LimitType type) {
        if (!isFeatureEnabled()) return 0.0;
        if (plugin.getDatabaseManager() == null) return 0.0;

        // The window is half-open: rows at start count, rows at end do not.
        long[] window = currentWindow();
        long start = window[0];
        long end = window[1];

        String filter;
        switch (type) {
            case MAX_WIN:        filter = "amount > 0"; break;
            case MAX_LOSS:       filter = "amount < 0"; break;
            // Net profit sums all signed amounts, so it can be negative after losses.
            case MAX_NET_PROFIT: filter = null; break;
            case MAX_VOLUME:     filter = null; break;
            default:             return 0.0;
        }

        // Only fixed column and filter strings are concatenated into the SQL. Player, currency and
        // times are bound parameters.
        String column = (type == LimitType.MAX_VOLUME) ? "bet_amount" : "amount";
        // COALESCE turns the sum over no matching rows into 0 instead of NULL.
        String sql = "SELECT COALESCE(SUM(" + column + "), 0) AS total " +
                     "FROM earnings_log " +
                     "WHERE player_uuid = ? AND currency_id = ? " +
                     "AND timestamp >= ? AND timestamp < ? " +
                     "AND voided = 0" +
                     (filter != null ? " AND " + filter : "");

        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, player.toString());
            ps.setString(2, currencyId);
            ps.setLong(3, start);
            ps.setLong(4, end);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    double total = rs.getDouble("total");
                    // MAX_LOSS is expressed as a positive magnitude in the
                    // allotment; the query returns a negative SUM for loss
                    // rows so we flip the sign before returning.
                    if (type == LimitType.MAX_LOSS) total = -total;
                    return total;
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to sum earnings_log for " + player + ": " + e.getMessage());
        }
        // A failed query reads as zero usage, and shouldBlock then lets the flip through.
        return 0.0;
    }

    @Override
    public String toString() {
        // Reads the config on every call.
        return "EarningsLimitManager{enabled=" + isFeatureEnabled() + ", period=" + getPeriod() + "}";
    }

    /** Build an {@link EarningsLimitInfo} value object. */
    public Optional<EarningsLimitInfo> snapshot(UUID player, String currencyId, LimitType type) {
        // With the feature off there is no snapshot at all. A disabled type yields a snapshot
        // flagged disabled, with zero cap and zero usage.
        if (!isFeatureEnabled()) return Optional.empty();
        if (!isTypeEnabled(currencyId, type)) {
            return Optional.of(new EarningsLimitInfo(
                player, currencyId, type, getPeriod(), false, 0.0, 0.0, currentWindow()[1]));
        }

        // This is the UUID overload, so offline players get only the default cap.
        double cap = getCap(player, currencyId, type);
        double used = getUsed(player, currencyId, type);
        return Optional.of(new EarningsLimitInfo(
            player, currencyId, type, getPeriod(), true, cap, used, currentWindow()[1]));
    }

    /**
     * Returns {@code true} when the player has hit any configured
     * cap for the supplied currency type.
     *
     * <p>Fires {@link CoinFlipEarningsLimitReachedEvent} when a cap
     * is reached so other plugins can react.</p>
     */
    public boolean shouldBlock(Player player, CoinFlipGame.CurrencyType currencyType, String currencyId) {
        return shouldBlock(player, currencyKey(currencyType, currencyId));
    }

    /** Overload taking the already-resolved currency key. */
    public boolean shouldBlock(Player player, String currencyId) {
        if (!isFeatureEnabled() || player == null) return false;

        // Check each limit type independently -- reaching any one
        // blocks the flip. The event fires on the FIRST breach so
        // downstream plugins get a single notification per cancel.
        for (LimitType type : LimitType.values()) {
            // Types are checked in LimitType declaration order, so the event names only the first
            // type reached.
            if (!isTypeEnabled(currencyId, type)) continue;
            double cap = getCap(player, currencyId, type);
            if (cap <= 0) continue;
            double used = getUsed(player.getUniqueId(), currencyId, type);
            // Reaching the cap exactly already blocks.
            if (used >= cap) {
                Bukkit.getPluginManager().callEvent(new CoinFlipEarningsLimitReachedEvent(
                    player.getUniqueId(), currencyId, type, getPeriod(), cap, used));
                return true;
            }
        }
        return false;
    }

    // ─── Config resolution ──────────────────────────────────────

    private boolean isFeatureEnabled() {
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("earnings-limit");
        return root != null && root.getBoolean("enabled", false);
    }

    private LimitPeriod getPeriod() {
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("earnings-limit");
        if (root == null) return LimitPeriod.CALENDAR_DAILY;
        // "rolling-24h" becomes ROLLING_24H. Any unknown value silently falls back to
        // calendar-daily.
        String raw = root.getString("period", "calendar-daily");
        try {
            return LimitPeriod.valueOf(raw.replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return LimitPeriod.CALENDAR_DAILY;
        }
    }

    private boolean isTypeEnabled(String currencyId, LimitType type) {
        ConfigurationSection typeSection = typeSection(currencyId, type);
        return typeSection != null && typeSection.getBoolean("enabled", false);
    }

    private double getCap(Player player, String currencyId, LimitType type) {
        ConfigurationSection typeSection = typeSection(currencyId, type);
        if (typeSection == null) return 0.0;

        // Permission-group overrides raise the default -- the
        // largest cap among the matching permissions wins.
        double cap = typeSection.getDouble("default", 0.0);
        ConfigurationSection groups = typeSection.getConfigurationSection("groups");
        if (groups != null && player != null) {
            // Deep keys rebuild dotted permission nodes that YAML stores as nested sections. For
            // example, "coinflip.vip" nested as coinflip -> vip is read back as "coinflip.vip".
            for (String permission : groups.getKeys(true)) {
                if (groups.isConfigurationSection(permission)) continue; // only leaf values
                if (!player.hasPermission(permission)) continue;
                // A non-numeric value falls back to the current cap and so changes nothing.
                double groupCap = groups.getDouble(permission, cap);
                cap = Math.max(cap, groupCap);
            }
        }
        return cap;
    }

    /** UUID overload. For offline players permission groups are skipped -- the default is used. */
    private double getCap(UUID playerUuid, String currencyId, LimitType type) {
        Player p = Bukkit.getPlayer(playerUuid);
        if (p != null) return getCap(p, currencyId, type);
        ConfigurationSection typeSection = typeSection(currencyId, type);
        return typeSection == null ? 0.0 : typeSection.getDouble("default", 0.0);
    }

    private ConfigurationSection typeSection(String currencyId, LimitType type) {
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("earnings-limit");
        if (root == null) return null;
        ConfigurationSection per = root.getConfigurationSection("per-currency");
        if (per == null) return null;
        ConfigurationSection currency = per.getConfigurationSection(currencyId);
        if (currency == null) return null;
        // The path is
        // earnings-limit.per-currency.<currency>.<max-win|max-loss|max-net-profit|max-volume>.
        return currency.getConfigurationSection(typeKey(type));
    }

    private static String typeKey(LimitType type) {
        switch (type) {
            case MAX_WIN:        return "max-win";
            case MAX_LOSS:       return "max-loss";
            case MAX_NET_PROFIT: return "max-net-profit";
            case MAX_VOLUME:     return "max-volume";
            default:
                // Only reached if LimitType holds a constant beyond these four.
                throw new IllegalArgumentException(type.name());
        }
    }

    // ─── Period computation ─────────────────────────────────────

    /**
     * Return the {@code [start, end)} half-open window (in epoch
     * millis) for the manager's configured {@link LimitPeriod}. All
     * calendar-mode windows are computed in the timezone declared
     * by {@code earnings-limit.reset-timezone} (default: the system
     * timezone).
     */
    public long[] currentWindow() {
        long now = System.currentTimeMillis();
        ZoneId zone = resolveZone();
        switch (getPeriod()) {
            case CALENDAR_DAILY: {
                // atStartOfDay(zone) takes the first valid instant when a DST change skips
                // midnight, and plusDays(1) keeps local midnight, so one day can span 23 or 25
                // hours.
                ZonedDateTime startOfDay = LocalDate.now(zone).atStartOfDay(zone);
                long start = startOfDay.toInstant().toEpochMilli();
                long end = startOfDay.plusDays(1).toInstant().toEpochMilli();
                return new long[] {start, end};
            }
            case CALENDAR_WEEKLY: {
                // with(MONDAY) stays inside the Monday-to-Sunday week, so a Sunday maps back six
                // days to that week's Monday.
                ZonedDateTime startOfWeek = LocalDate.now(zone)
                    .with(DayOfWeek.MONDAY).atStartOfDay(zone);
                long start = startOfWeek.toInstant().toEpochMilli();
                long end = startOfWeek.plusWeeks(1).toInstant().toEpochMilli();
                return new long[] {start, end};
            }
            case CALENDAR_MONTHLY: {
                ZonedDateTime startOfMonth = LocalDate.now(zone)
                    .withDayOfMonth(1).atStartOfDay(zone);
                long start = startOfMonth.toInstant().toEpochMilli();
                long end = startOfMonth.plusMonths(1).toInstant().toEpochMilli();
                return new long[] {start, end};
            }
            case ROLLING_24H:
                // 86,400,000 ms is 24 hours. The end is now+1 so a row stamped in this same
                // millisecond still passes "timestamp < end".
                return new long[] {now - 86_400_000L, now + 1L};
            case ROLLING_7D:
                // 604,800,000 ms is 7 days.
                return new long[] {now - 604_800_000L, now + 1L};
            default:
                // Any other period counts every row since the epoch.
                return new long[] {0L, now + 1L};
        }
    }

    private ZoneId resolveZone() {
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("earnings-limit");
        if (root == null) return ZoneId.systemDefault();
        String raw = root.getString("reset-timezone", "");
        // Invalid zone IDs fall back silently to the system zone.
        if (raw == null || raw.isEmpty()) return ZoneId.systemDefault();
        try {
            return ZoneId.of(raw);
        } catch (Exception e) {
            return ZoneId.systemDefault();
        }
    }

    private static boolean isMysql(Connection conn) throws SQLException {
        String product = conn.getMetaData().getDatabaseProductName();
        return product != null && (product.toLowerCase(Locale.ROOT).contains("mysql")
            || product.toLowerCase(Locale.ROOT).contains("mariadb"));
    }
}
