package com.sellavex.ultracoinflip.database;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.data.CoinFlipLog;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Queues game log rows and writes them off the main thread once a second. */
public class TransactionLogger {

    private final SellaVex plugin;
    private final Queue<CoinFlipLog> queue = new ConcurrentLinkedQueue<>();

    public TransactionLogger(SellaVex plugin) {
        this.plugin = plugin;
    }

    /** Every 20 ticks an async task drains the queue; the server cancels the timer on disable. */
    public void start() {
        FoliaScheduler.runTaskTimer(plugin, null,
                () -> {
                    if (!queue.isEmpty()) FoliaScheduler.runTaskAsynchronously(plugin, this::flush);
                }, 20L, 20L);
    }

    public void log(CoinFlipLog log) {
        queue.add(log);
    }

    public int getPendingCount() {
        return queue.size();
    }

    /**
     * Writes everything queued on the calling thread; each row is taken by exactly one writer, and a
     * flush waits for one already running, so the rows queued before it are written when it returns.
     */
    public synchronized void flush() {
        CoinFlipLog log;
        while ((log = queue.poll()) != null) {
            plugin.getDatabaseManager().insertLog(log);
        }
    }
}
