/*
 * Runs coin flips between two players, from the listing to the payout. createGame takes the host's
 * stake and lists the game in `games`. joinGame takes the challenger's stake, moves the game to
 * `rolling`, adds both players to `inTransaction` and schedules settle. settle flips the coin,
 * pays the winner the pot less tax, logs the result, records earnings limits and fires WIN and
 * LOSE. Cancels, quits and server stop pass through RefundLimiter so that a join and a refund of
 * one game cannot both proceed, and endRoll makes sure only one of settle or refundAllGames pays
 * out a roll. The package-private helpers are shared with HouseCoinFlipManager.
 */
package com.sellavex.ultracoinflip.data;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.currency.CurrencyHandler;
import com.sellavex.ultracoinflip.currency.CurrencyManager;
import com.sellavex.ultracoinflip.currency.CurrencySettings;
import com.sellavex.ultracoinflip.event.GameEventContext;
import com.sellavex.ultracoinflip.event.GameEventType;
import com.sellavex.ultracoinflip.refund.RefundLimiter;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Games between players: an open game is listed until someone joins it, then it rolls for
 * `game.roll-ticks` and a fair flip settles it. The stakes leave the balances on create and join.
 */
@RequiredArgsConstructor
public class CoinFlipManager implements Listener {

    private final SellaVex plugin;
    /** Open games, oldest first. */
    private final Map<UUID, CoinFlipGame> games = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Joined games that have not settled yet, keyed by game id. Whoever removes an entry first,
     * through endRoll, is the one that pays it out.
     */
    private final Map<UUID, Roll> rolling = new ConcurrentHashMap<>();
    /** Players whose game is rolling. */
    private final Set<UUID> inTransaction = ConcurrentHashMap.newKeySet();
    /** Host to the epoch millis when their refund cooldown ends. */
    private final Map<UUID, Long> refundCooldowns = new ConcurrentHashMap<>();

    /** A joined game and its challenger, until it settles. */
    private record Roll(CoinFlipGame game, UUID challengerUuid, String challengerName) {}

    /**
     * Runs canBet before the withdraw, and lists the game only after the withdraw succeeds, so a
     * refused or failed bet leaves nothing to refund; each refusal messages the host and returns
     * false.
     */
    public boolean createGame(Player host, CoinFlipGame.CurrencyType type, String currencyId,
                              double amount, boolean heads, boolean isPrivate) {
        // Built first because canBet adds min or max to this map for its error messages.
        Map<String, String> ph = placeholders(type, currencyId, amount);
        if (!canBet(host, type, currencyId, amount, ph)) return false;
        if (!handler(type, currencyId).withdraw(host, amount)) return error(host, "game.not-enough-money", ph);
        // The primitive heads autoboxes into headsChoice, so a game between players always has a
        // non-null side, which settle compares against.
        CoinFlipGame game = new CoinFlipGame(host.getUniqueId(), host.getName(), amount, type, currencyId, heads, isPrivate);
        games.put(game.getGameId(), game);
        ph.put("player", host.getName());
        ph.put("side", sideName(heads));
        send(host, "message-game-created", "game.created", ph);
        sound(host, "game.create");
        // A CREATED event has no opponent or challenger yet; its amounts are what the pot would be
        // once settled.
        fire(GameEventType.CREATED, context(game, host.getUniqueId(), null, null, heads).build(), game);
        return true;
    }

    public boolean joinGame(Player player, UUID gameId) {
        CoinFlipGame game = games.get(gameId);
        if (game == null) return error(player, "game.not-available", new HashMap<>());
        Map<String, String> ph = placeholders(game.getCurrencyType(), game.getCurrencyId(), game.getAmount());
        if (game.getHostUuid().equals(player.getUniqueId())) return error(player, "game.cannot-join-own", ph);
        if (!canBet(player, game.getCurrencyType(), game.getCurrencyId(), game.getAmount(), ph)) return false;
        RefundLimiter limiter = plugin.getRefundLimiter();
        // When the limiter refuses, because this game id is already being processed, the player is
        // told the game is not available.
        if (!limiter.tryStartProcessing(gameId)) return error(player, "game.not-available", ph);
        Roll roll = new Roll(game, player.getUniqueId(), player.getName());
        try {
            // Checked again now that no refund of this game can run alongside.
            if (!games.containsKey(gameId)) return error(player, "game.not-available", ph);
            // If the challenger's withdraw fails, the game stays listed and untouched.
            if (!handler(game.getCurrencyType(), game.getCurrencyId()).withdraw(player, game.getAmount())) {
                return error(player, "game.not-enough-money", ph);
            }
            // Done inside the limiter: the game leaves `games` before it enters `rolling`, so a
            // refund started after this finds no open game. Marking both players makes canBet
            // refuse them another bet until endRoll.
            games.remove(gameId);
            rolling.put(gameId, roll);
            inTransaction.add(game.getHostUuid());
            inTransaction.add(player.getUniqueId());
        } finally {
            // In finally, so that each early return above still releases the game id.
            limiter.finishProcessing(gameId);
        }
        fire(GameEventType.START, context(game, player.getUniqueId(), game.getHostUuid(), player.getUniqueId(),
                game.getHeadsChoice()).build(), game);
        tell(game.getHost(), "game.rolling", null, "game.roll", player.getName(), ph);
        tell(player, "game.rolling", null, "game.roll", game.getHostName(), ph);
        // The Roll itself is captured, not the id; with the default 60 ticks the flip lands about
        // three seconds later at 20 ticks per second.
        FoliaScheduler.runTaskLater(plugin, () -> settle(roll), plugin.getConfig().getLong("game.roll-ticks", 60));
        return true;
    }

    /** Flips the coin and pays the winner the pot less tax; skipped when the roll was refunded meanwhile. */
    private void settle(Roll roll) {
        // False when refundAllGames already ended this roll and returned both stakes, so the pot
        // is never paid twice.
        if (!endRoll(roll)) return;
        CoinFlipGame game = roll.game();
        boolean heads = ThreadLocalRandom.current().nextBoolean();
        // The host wins when the flip matches their side: host chose heads (true) and the flip is
        // true, so the host wins.
        boolean hostWins = heads == game.getHeadsChoice();
        UUID winnerUuid = hostWins ? game.getHostUuid() : roll.challengerUuid();
        UUID loserUuid = hostWins ? roll.challengerUuid() : game.getHostUuid();
        String winnerName = hostWins ? game.getHostName() : roll.challengerName();
        String loserName = hostWins ? roll.challengerName() : game.getHostName();
        Player winner = online(winnerUuid);
        Player loser = online(loserUuid);
        double stake = game.getAmount();
        double tax = tax(game);
        // Worked example: stake 100 with 5 percent tax gives tax 200 * 5 / 100 = 10 and a payout
        // of 190.
        double payout = stake * 2 - tax;
        Map<String, String> ph = placeholders(game.getCurrencyType(), game.getCurrencyId(), stake);
        ph.put("winner", winnerName);
        ph.put("loser", loserName);
        ph.put("winnings", plugin.getGuiHelper().formatAmount(payout, game.getCurrencyId()));
        ph.put("tax", plugin.getGuiHelper().formatAmount(tax, game.getCurrencyId()));
        ph.put("side", sideName(heads));
        // An offline winner or a failed deposit returns each stake, voids any earnings records for
        // the game and skips the log; send ignores whichever player is offline.
        if (winner == null || !handler(game.getCurrencyType(), game.getCurrencyId()).deposit(winner, payout)) {
            giveBack(game, winner, winnerName);
            giveBack(game, loser, loserName);
            plugin.getEarningsLimitManager().voidByGameId(game.getGameId());
            send(winner, "message-error", "game.payout-failed", ph);
            send(loser, "message-error", "game.payout-failed", ph);
            return;
        }
        // The logged winner amount is payout minus stake, 90 in the example above.
        plugin.getTransactionLogger().log(new CoinFlipLog(winnerUuid, winnerName, loserUuid, loserName, stake,
                payout - stake, game.getCurrencyType(), game.getCurrencyId(), CoinFlipLog.GameType.PLAYER,
                game.getGameId(), System.currentTimeMillis()));
        EarningsLimitManager limits = plugin.getEarningsLimitManager();
        limits.recordWin(winnerUuid, game.getCurrencyType(), game.getCurrencyId(), payout, stake, game.getGameId());
        limits.recordLoss(loserUuid, game.getCurrencyType(), game.getCurrencyId(), stake, game.getGameId());
        // Both events carry the same pot values; result swaps opponent for each side.
        fire(GameEventType.WIN, result(game, winnerUuid, winnerUuid, loserUuid, roll.challengerUuid(), heads), game);
        fire(GameEventType.LOSE, result(game, loserUuid, winnerUuid, loserUuid, roll.challengerUuid(), heads), game);
        tell(winner, "game.win", "game.win-title", "game.win", loserName, ph);
        tell(loser, "game.lose", "game.lose-title", "game.lose", winnerName, ph);
    }

    /** Ends a roll once; false when it already ended. */
    private boolean endRoll(Roll roll) {
        // The remove on the concurrent map is atomic, so only one caller gets the roll back and
        // clears the transaction marks.
        if (rolling.remove(roll.game().getGameId()) == null) return false;
        inTransaction.remove(roll.game().getHostUuid());
        inTransaction.remove(roll.challengerUuid());
        return true;
    }

    public CoinFlipGame getGameById(UUID gameId) {
        return games.get(gameId);
    }

    /** The host cancels an open game: refund, CANCELLED event, cooldown. */
    public boolean refundGame(Player player, UUID gameId) {
        CoinFlipGame game = games.get(gameId);
        RefundLimiter limiter = plugin.getRefundLimiter();
        // Only the host may cancel, and the refusal sends no message.
        if (game == null || !game.getHostUuid().equals(player.getUniqueId()) || !limiter.tryStartProcessing(gameId)) {
            return false;
        }
        try {
            // Checked again under the limiter, since a join may have taken the game meanwhile; a
            // failed deposit also returns false and leaves the game listed.
            if (!games.containsKey(gameId) || !refund(game, player)) return false;
        } finally {
            limiter.finishProcessing(gameId);
        }
        // Cooldown ends at now plus refund.cooldown-seconds; the default 10 puts it 10000 ms
        // ahead.
        refundCooldowns.put(player.getUniqueId(),
                System.currentTimeMillis() + plugin.getConfig().getLong("refund.cooldown-seconds", 10) * 1000);
        return true;
    }

    /** Returns the host's stake and removes the game; false (the game stays) when the deposit fails. */
    private boolean refund(CoinFlipGame game, Player host) {
        RefundLimiter limiter = plugin.getRefundLimiter();
        // Counts the refund as active while it runs, so isRefundInProgress reports true.
        limiter.refundStarted();
        try {
            // An offline (null) host makes giveBack fail, and the game stays listed.
            if (!giveBack(game, host, game.getHostName())) return false;
            games.remove(game.getGameId());
            fire(GameEventType.CANCELLED, context(game, game.getHostUuid(), null, null, game.getHeadsChoice())
                    .player(host).build(), game);
            return true;
        } finally {
            limiter.refundFinished();
        }
    }

    /** Deposits one stake back; logs a warning when the player is offline or the deposit fails. */
    boolean giveBack(CoinFlipGame game, Player player, String name) {
        // The deposit needs the player online; a null player goes straight to the warning.
        if (player != null && handler(game.getCurrencyType(), game.getCurrencyId()).deposit(player, game.getAmount())) {
            return true;
        }
        plugin.getLogger().warning("Could not return " + game.getAmount() + " " + game.getCurrencyId() + " to "
                + name + " (game " + game.getGameId() + ")");
        return false;
    }

    public boolean isOnRefundCooldown(UUID uuid) {
        return getRemainingCooldown(uuid) > 0;
    }

    /** Seconds left, rounded up; 0 when none. */
    public int getRemainingCooldown(UUID uuid) {
        // With no entry the default 0 gives a negative result and so 0. With 2500 ms left,
        // ceil(2.5) gives 3.
        long left = refundCooldowns.getOrDefault(uuid, 0L) - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) Math.ceil(left / 1000.0);
    }

    public PlayerStats getStats(UUID uuid) {
        // Reads every log of the player; PlayerStats.fromLogs treats the list as newest first when
        // it counts the streak.
        return PlayerStats.fromLogs(uuid, plugin.getDatabaseManager().getLogs(uuid, Integer.MAX_VALUE));
    }

    public boolean isInviteEnabled() {
        return plugin.getConfig().getBoolean("invites.enabled", true);
    }

    public int getActiveGameCount() {
        return games.size();
    }

    public int getRollingGameCount() {
        return rolling.size();
    }

    public int getPlayersInTransactionCount() {
        return inTransaction.size();
    }

    public boolean isInTransaction(UUID uuid) {
        return inTransaction.contains(uuid);
    }

    public boolean isRefundInProgress() {
        RefundLimiter limiter = plugin.getRefundLimiter();
        // True while the server-stop pass holds the global lock or while any single refund is
        // counted.
        return limiter.isGlobalLocked() || limiter.getActiveRefundCount() > 0;
    }

    /** Open games, oldest first; a private one only for its host and invited players. */
    public List<CoinFlipGame> getVisibleGames(Player viewer) {
        return openGames().stream().filter(g -> g.isVisibleTo(viewer.getUniqueId())).collect(Collectors.toList());
    }

    /** Invites the target to every open private game of the host; returns how many. */
    public int invitePlayer(Player host, Player target) {
        // Re-inviting the same player counts each game again, since the count does not depend on
        // the set's add result.
        int count = 0;
        for (CoinFlipGame game : openGames()) {
            if (game.isPrivateGame() && game.getHostUuid().equals(host.getUniqueId())) {
                game.getInvitedPlayers().add(target.getUniqueId());
                count++;
            }
        }
        return count;
    }

    /** Server stop: refunds open games and both stakes of rolling games, without cooldowns. */
    public void refundAllGames() {
        RefundLimiter limiter = plugin.getRefundLimiter();
        // Held for the whole pass and released in finally, even if a refund throws.
        limiter.setGlobalLocked(true);
        try {
            // Open games of offline hosts fail to refund and stay listed, with a warning logged.
            for (CoinFlipGame game : openGames()) refund(game, game.getHost());
            for (Roll roll : new ArrayList<>(rolling.values())) {
                // Ending the roll first means a settle task that fires later finds nothing and
                // skips the payout.
                if (!endRoll(roll)) continue;
                giveBack(roll.game(), roll.game().getHost(), roll.game().getHostName());
                giveBack(roll.game(), online(roll.challengerUuid()), roll.challengerName());
            }
        } finally {
            limiter.setGlobalLocked(false);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        for (CoinFlipGame game : openGames()) {
            if (game.getHostUuid().equals(player.getUniqueId())) refund(game, player);
        }
    }

    /**
     * A snapshot copy, taken under the synchronized map's lock, so callers can iterate or remove
     * games without holding it.
     */
    private List<CoinFlipGame> openGames() {
        return new ArrayList<>(games.values());
    }

    /** The checks before a stake is taken, shared with the house; tells the player why it refuses. */
    boolean canBet(Player player, CoinFlipGame.CurrencyType type, String currencyId, double amount,
                   Map<String, String> ph) {
        CurrencyManager currencies = plugin.getCurrencyManager();
        // Checked in this order: a rolling game, the currency restriction, min bid, max bid,
        // earnings limit, then balance; the first failure messages the player and returns false.
        if (isInTransaction(player.getUniqueId())) return error(player, "game.in-transaction", ph);
        String reason = currencies.getRestrictionReason(player, type, currencyId);
        if (reason != null) return error(player, "restriction.cannot-use-currency", ph, " " + reason);
        CurrencySettings settings = currencies.getCurrencySettings(type, currencyId);
        if (amount < settings.getMinBid()) {
            ph.put("min", plugin.getGuiHelper().formatAmount(settings.getMinBid(), currencyId));
            return error(player, "game.amount-too-low", ph);
        }
        // A max bid of 0 or less means no cap, so any amount above the min passes.
        if (settings.getMaxBid() > 0 && amount > settings.getMaxBid()) {
            ph.put("max", plugin.getGuiHelper().formatAmount(settings.getMaxBid(), currencyId));
            return error(player, "game.amount-too-high", ph);
        }
        if (plugin.getEarningsLimitManager().shouldBlock(player, type, currencyId)) {
            return error(player, "command.earnings-limit-reached", ph);
        }
        // Only a pre-check; callers still handle a failed withdraw.
        if (!handler(type, currencyId).hasBalance(player, amount)) return error(player, "game.not-enough-money", ph);
        return true;
    }

    CurrencyHandler handler(CoinFlipGame.CurrencyType type, String currencyId) {
        return plugin.getCurrencyManager().getHandler(type, currencyId);
    }

    /** The tax on the pot of two stakes. */
    double tax(CoinFlipGame game) {
        // The percent applies to the pot of both stakes: 100 at 5 percent gives 10.
        return game.getAmount() * 2 * taxPercent(game) / 100;
    }

    private double taxPercent(CoinFlipGame game) {
        return plugin.getCurrencyManager().getCurrencySettings(game.getCurrencyType(), game.getCurrencyId()).getTax();
    }

    /** <amount>, <symbol> and <currency> of a stake. */
    Map<String, String> placeholders(CoinFlipGame.CurrencyType type, String currencyId, double amount) {
        CurrencyManager currencies = plugin.getCurrencyManager();
        String unit = currencies.getUnit(type, currencyId);
        Map<String, String> ph = new HashMap<>();
        ph.put("amount", plugin.getGuiHelper().formatAmount(amount, currencyId));
        // The symbol carries its own leading space so messages can put it straight after the
        // amount; it is empty when the currency has no unit.
        ph.put("symbol", unit == null ? "" : " " + unit);
        ph.put("currency", Objects.toString(currencies.getDisplayName(type, currencyId), ""));
        return ph;
    }

    private String sideName(boolean heads) {
        return plugin.getMessage(heads ? "heads-tails.heads" : "heads-tails.tails");
    }

    /** Event context of a game; the amounts are those of a settled game (pot, tax, winnings). */
    GameEventContext.GameEventContextBuilder context(CoinFlipGame game, UUID player, UUID opponent,
                                                     UUID challenger, Boolean side) {
        String currencyId = game.getCurrencyId();
        String unit = plugin.getCurrencyManager().getUnit(game.getCurrencyType(), currencyId);
        double tax = tax(game);
        // Winnings, tax and losses are always the settled-game values, even for CREATED and START
        // events.
        return GameEventContext.builder()
                .player(online(player)).playerUuid(player)
                .opponent(online(opponent)).opponentUuid(opponent)
                .creator(game.getHost()).creatorUuid(game.getHostUuid())
                .challenger(online(challenger)).challengerUuid(challenger)
                .amountBet(game.getAmount()).totalPool(game.getAmount() * 2).winnings(game.getAmount() * 2 - tax)
                .tax(tax).taxPercent(taxPercent(game)).losses(game.getAmount())
                .currencyType(game.getCurrencyType()).currencyId(currencyId)
                .currencyDisplayName(plugin.getCurrencyManager().getDisplayName(game.getCurrencyType(), currencyId))
                .gameId(game.getGameId())
                .headType(side == null ? null : side ? "heads" : "tails")
                .formatter(new GameEventContext.CurrencyFormatter() {
                    @Override
                    public String format(double amount) {
                        return plugin.getGuiHelper().formatAmount(amount, currencyId);
                    }

                    @Override
                    public String formatWithSymbol(double amount) {
                        return format(amount) + " " + unit;
                    }
                });
    }

    /** WIN/LOSE context for one side; a null winner or loser is the house. */
    GameEventContext result(CoinFlipGame game, UUID player, UUID winner, UUID loser, UUID challenger, Boolean side) {
        // The opponent is the other side of the result; in a house game that is the null side. The
        // player must not be null.
        return context(game, player, player.equals(winner) ? loser : winner, challenger, side)
                .winner(online(winner)).winnerUuid(winner).loser(online(loser)).loserUuid(loser).build();
    }

    void fire(GameEventType type, GameEventContext context, CoinFlipGame game) {
        // The currency goes along so that triggered commands can differ per currency.
        plugin.getGameEventCommandManager().triggerEvent(type, context, game.getCurrencyType(), game.getCurrencyId());
    }

    private static Player online(UUID uuid) {
        return uuid == null ? null : Bukkit.getPlayer(uuid);
    }

    /** Result message, title and sound for one online player, each gated by their settings. */
    void tell(Player player, String messageKey, String titleKey, String soundKey, String opponent,
                Map<String, String> base) {
        // Offline players are skipped. The copy keeps the per-player keys out of the shared map
        // that settle passes for both players.
        if (player == null) return;
        Map<String, String> ph = new HashMap<>(base);
        ph.put("player", player.getName());
        ph.put("opponent", opponent);
        if (messageKey != null) send(player, "message-game-result", messageKey, ph);
        // A title is sent only when a key is given and the player's title setting is on.
        if (titleKey != null && enabled(player, "title-game-result")) {
            plugin.getAdventureHelperWrapper().sendTitle(player, plugin.getMessage(titleKey), "", ph);
        }
        sound(player, soundKey);
    }

    void send(Player player, String setting, String key, Map<String, String> ph) {
        // Null-safe, unlike error, so settle can pass an offline winner or loser.
        if (player != null && enabled(player, setting)) {
            plugin.getAdventureHelperWrapper().sendMessage(player, plugin.getPrefix() + plugin.getMessage(key), ph);
        }
    }

    private void sound(Player player, String key) {
        if (enabled(player, "notification-sound")) plugin.getSoundHelper().playSound(player, key);
    }

    private boolean enabled(Player player, String setting) {
        return plugin.getPlayerSettingsManager().isSettingEnabled(player, setting);
    }

    /** Tells the player why something was refused; always false. */
    boolean error(Player player, String key, Map<String, String> ph) {
        return error(player, key, ph, "");
    }

    private boolean error(Player player, String key, Map<String, String> ph, String suffix) {
        // The player must not be null. The error sound plays even when the message setting is off,
        // subject only to notification-sound. Returning false lets callers return the call
        // directly.
        if (enabled(player, "message-error")) {
            plugin.getAdventureHelperWrapper().sendMessage(player, plugin.getPrefix() + plugin.getMessage(key) + suffix, ph);
        }
        sound(player, "error.general");
        return false;
    }
}
