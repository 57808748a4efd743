package com.sellavex.ultracoinflip.util;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks through Paper's region schedulers on Folia and through the Bukkit scheduler
 * everywhere else. Folia rejects delays below one tick, so delays are raised to at least 1 there.
 */
public final class FoliaScheduler {

    private static final boolean FOLIA = detectFolia();

    private FoliaScheduler() {
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    /** Runs on the entity's region (Folia) or the main thread; a null entity uses the global region. */
    public static void runTask(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA && entity != null) {
            entity.getScheduler().run(plugin, t -> task.run(), null);
        } else {
            runTask(plugin, task);
        }
    }

    public static void runTask(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public static void runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    public static void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1, delayTicks));
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }

    /** Server-wide work such as console commands: the global region on Folia, else the main thread. */
    public static void runGlobal(Plugin plugin, Runnable task) {
        runTask(plugin, task);
    }

    /**
     * Repeating task bound to the entity (global region when null). The returned handle is only
     * meant for {@link #cancelTask}.
     */
    public static Object runTaskTimer(Plugin plugin, Entity entity, Runnable task, long delay, long period) {
        if (!FOLIA) {
            return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
        }
        if (entity != null) {
            return entity.getScheduler().runAtFixedRate(plugin, t -> task.run(), null, Math.max(1, delay), Math.max(1, period));
        }
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), Math.max(1, delay), Math.max(1, period));
    }

    public static void cancelTask(Plugin plugin, Object handle) {
        if (handle instanceof BukkitTask) {
            ((BukkitTask) handle).cancel();
        } else if (handle instanceof ScheduledTask) {
            ((ScheduledTask) handle).cancel();
        }
    }
}
