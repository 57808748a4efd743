package com.sellavex.ultracoinflip.refund;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

/**
 * Keeps a join and a refund of the same game from running at once, and counts running refunds.
 */
public class RefundLimiter {
    /** Set while every game is refunded at shutdown; no game can be joined then. */
    @Getter
    @Setter
    private volatile boolean globalLocked;
    private final AtomicInteger activeRefunds = new AtomicInteger();
    private final Set<UUID> processing = ConcurrentHashMap.newKeySet();

    public int getActiveRefundCount() {
        return activeRefunds.get();
    }

    public int getGamesProcessingCount() {
        return processing.size();
    }

    /** False when the game is already being joined or refunded, or while globally locked. */
    public boolean tryStartProcessing(UUID gameId) {
        return !globalLocked && processing.add(gameId);
    }

    public void finishProcessing(UUID gameId) {
        processing.remove(gameId);
    }

    public void refundStarted() {
        activeRefunds.incrementAndGet();
    }

    public void refundFinished() {
        activeRefunds.decrementAndGet();
    }
}
