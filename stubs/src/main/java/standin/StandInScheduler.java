// Stand-in for the server's scheduling: a 20 tick/s main thread and an async pool behind the Bukkit and Paper scheduler interfaces.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {
    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> mainThread = daemon(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(r, "Async worker"));
    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long tick;

    StandInScheduler() {
        main.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Runs every due task; repeating ones are set for their next tick. */
    private void tick() {
        long now = ++tick;
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            Task t = it.next();
            if (t.cancelled) {
                it.remove();
                continue;
            }
            if (t.next > now) continue;
            if (t.period > 0) t.next = now + t.period; else it.remove();
            if (t.async) async.execute(t::run); else t.run();
        }
    }

    final class Task implements BukkitTask, ScheduledTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Consumer<? super Task> body;
        private final boolean async;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        Task(Plugin plugin, Consumer<? super Task> body, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
            this.next = tick + Math.max(1, delay);
        }

        void run() {
            if (cancelled) return;
            try {
                body.accept(this);
            } catch (Throwable e) {
                System.out.println("[Server] WARN Task #" + id + " of " + (plugin == null ? "the server" : plugin.getName()) + " failed: " + e);
                e.printStackTrace(System.out);
            }
        }

        @Override public void cancel() { cancelled = true; }
    }

    private Task schedule(Plugin plugin, Consumer<? super Task> body, boolean async, long delay, long period) {
        Task task = new Task(plugin, body, async, delay, period);
        tasks.add(task);
        return task;
    }

    private Task now(Plugin plugin, Consumer<? super Task> body) {
        Task task = new Task(plugin, body, true, 0, 0);
        async.execute(task::run);
        return task;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return schedule(p, t -> r.run(), false, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return schedule(p, t -> r.run(), false, delay, 0); }
    /**
     * A period of 0 or below becomes 1 here. CraftBukkit also turns 0 into 1, but it runs a task
     * with a negative period only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return schedule(p, t -> r.run(), false, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return now(p, t -> r.run()); }

    @Override public ScheduledTask run(Plugin p, Consumer<ScheduledTask> c) { return schedule(p, c, false, 0, 0); }
    @Override public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> c, long delay) { return schedule(p, c, false, delay, 0); }
    @Override public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> c, long delay, long period) { return schedule(p, c, false, delay, Math.max(1, period)); }
    @Override public ScheduledTask runNow(Plugin p, Consumer<ScheduledTask> c) { return now(p, c); }

    /** A player's entity scheduler: on the main thread while the player is online, else the retired callback runs once. */
    EntityScheduler forEntity(Player player) {
        return new EntityScheduler() {
            private Consumer<Task> follow(Consumer<ScheduledTask> task, Runnable retired) {
                return t -> {
                    if (player.isOnline()) {
                        task.accept(t);
                    } else {
                        t.cancel();
                        if (retired != null) retired.run();
                    }
                };
            }

            @Override
            public ScheduledTask run(Plugin p, Consumer<ScheduledTask> task, Runnable retired) {
                // Paper returns null without scheduling when the entity is already removed. Here
                // the task is queued anyway; at its tick an offline player makes it cancel itself
                // and run the retired callback.
                return schedule(p, follow(task, retired), false, 0, 0);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
                return schedule(p, follow(task, retired), false, delay, Math.max(1, period));
            }
        };
    }

    /** Runs the action on the main thread (at once when already there) and returns its result. */
    <T> T call(Callable<T> action) {
        try {
            return Thread.currentThread() == mainThread ? action.call() : main.submit(action).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Blocks until that many ticks have run. */
    void waitTicks(int ticks) {
        CountDownLatch done = new CountDownLatch(1);
        schedule(null, t -> done.countDown(), false, ticks, 0);
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void shutdown() {
        main.shutdown();
        async.shutdown();
        try {
            main.awaitTermination(5, TimeUnit.SECONDS);
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
