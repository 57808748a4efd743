package com.sellavex.ultracoinflip.util;

import com.sellavex.ultracoinflip.SellaVex;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Single source of truth for converting a player's name into an OfflinePlayer
 * across the whole plugin.
 *
 * Resolution order (best-effort, never blocks the main thread):
 *   1. Online player (Bukkit.getPlayerExact)
 *   2. Cached UUID in {@link #cache} (positive TTL 24h / negative TTL 5min)
 *   3. {@code Bukkit.getOfflinePlayerIfCached(String)} when the server still
 *      has the name; cached for 24h.
 *   4. Async {@link Bukkit#getOfflinePlayer(String)} on an async thread;
 *      cached for 24h on success, 5min on failure.
 *   5. Returns null if not yet cached. Caller should prompt the user to retry.
 */
public class OfflinePlayerResolver {

    private static final long POSITIVE_TTL_MS = TimeUnit.HOURS.toMillis(24);
    private static final long NEGATIVE_TTL_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * When reached, expired entries are purged first; if the cache is still full, it is cleared
     * entirely.
     */
    private static final int MAX_ENTRIES = 500;

    /** lowercase name -> entry. Negative = entries with uuid == null. */
    private static final ConcurrentMap<String, CachedUuid> cache = new ConcurrentHashMap<>();
    /** Names with an in-flight async lookup, to avoid duplicate dispatches. */
    private static final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    // Resolved once at first use; null when the server API does not expose
    // Bukkit#getOfflinePlayerIfCached.
    private static volatile Method ifCachedMethod;
    /**
     * Written after ifCachedMethod under the lock. Because it is volatile, a reader that sees true
     * also sees the method.
     */
    private static volatile boolean ifCachedLookedUp;

    /**
     * expiresAt is an absolute wall-clock time; the entry is valid while now <= expiresAt.
     */
    private static final class CachedUuid {
        final UUID uuid;       // null = negative cache
        final long expiresAt;

        CachedUuid(UUID uuid, long expiresAt) {
            this.uuid = uuid;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Best-effort, main-thread-safe resolve. Returns null if the player is not
     * online, not in the local cache AND Paper does not surface them in its
     * UUID cache. Triggers an async resolve so the next click can succeed.
     *
     * @param name input name (any case)
     * @param plugin owning plugin used to schedule the async lookup; may be null
     *               but in that case skips the async dispatch
     */
    public static OfflinePlayer resolve(String name, SellaVex plugin) {
        // Blank names return null without any lookup or cache entry.
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String trimmed = name.trim();

        // 1. Online.
        Player online = Bukkit.getPlayerExact(trimmed);
        if (online != null) {
            return online;
        }

        // Locale.ROOT keeps the lowercase key the same regardless of the server's default locale.
        String key = trimmed.toLowerCase(Locale.ROOT);

        // 2. Cache (positive or negative; TTL checked).
        CachedUuid entry = cache.get(key);
        if (entry != null) {
            if (System.currentTimeMillis() <= entry.expiresAt) {
                // A live negative entry returns null without dispatching again, so a failed name
                // is not looked up for 5 minutes.
                return entry.uuid != null ? Bukkit.getOfflinePlayer(entry.uuid) : null;
            }
            cache.remove(key);
        }

        // 3. Paper UUID cache (sync, non-blocking).
        OfflinePlayer cached = fromPaperCache(trimmed);
        if (cached != null) {
            store(key, cached.getUniqueId(), POSITIVE_TTL_MS);
            return cached;
        }

        // 4. Trigger async resolve so the user can retry shortly.
        resolveAsync(key, trimmed, plugin);
        return null;
    }

    /**
     * Synchronous resolve that may mutate the offline-player UUID cache.
     * <b>Command-only</b>: callers must be on a thread allowed to run sync
     * player lookups (the command executor thread qualifies, GUI listeners on
     * the regional thread under Folia do NOT). Results populate the same
     * cache that {@link #resolve(String, SellaVex)} reads from.
     */
    public static OfflinePlayer resolveForCommand(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String trimmed = name.trim();

        Player online = Bukkit.getPlayerExact(trimmed);
        if (online != null) {
            return online;
        }

        String key = trimmed.toLowerCase(Locale.ROOT);
        CachedUuid entry = cache.get(key);
        // Negative entries are ignored here, so a command always retries a name that the async
        // lookup failed on.
        if (entry != null && System.currentTimeMillis() <= entry.expiresAt && entry.uuid != null) {
            return Bukkit.getOfflinePlayer(entry.uuid);
        }

        OfflinePlayer cached = fromPaperCache(trimmed);
        if (cached != null) {
            store(key, cached.getUniqueId(), POSITIVE_TTL_MS);
            return cached;
        }

        // Sync command-thread fallback. May block briefly on Mojang lookups.
        OfflinePlayer resolved = Bukkit.getOfflinePlayer(trimmed);
        // As in resolveAsync, only a player who has played here or is online is cached.
        if (resolved != null && resolved.getUniqueId() != null && (resolved.hasPlayedBefore() || resolved.isOnline())) {
            store(key, resolved.getUniqueId(), POSITIVE_TTL_MS);
        }
        return resolved;
    }

    /**
     * Try Paper's UUID cache via reflection so this works on servers whether
     * or not they expose Bukkit.getOfflinePlayerIfCached.
     */
    private static OfflinePlayer fromPaperCache(String name) {
        // Whichever thread arrives first performs the reflective lookup, exactly once.
        if (!ifCachedLookedUp) {
            // Double-checked one-time reflective lookup.
            synchronized (OfflinePlayerResolver.class) {
                if (!ifCachedLookedUp) {
                    try {
                        ifCachedMethod = Bukkit.class.getMethod("getOfflinePlayerIfCached", String.class);
                    } catch (Throwable ignored) {
                        ifCachedMethod = null;
                    }
                    ifCachedLookedUp = true;
                }
            }
        }
        Method method = ifCachedMethod;
        if (method == null) {
            return null;
        }
        try {
            // Static method, so the receiver is null.
            return (OfflinePlayer) method.invoke(null, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void resolveAsync(String key, String name, SellaVex plugin) {
        if (plugin == null) {
            return;
        }
        // add returns false while a lookup for this key is pending. The key is removed in finally,
        // so a failure does not block later dispatches.
        if (!inFlight.add(key)) {
            return;
        }
        FoliaScheduler.runTaskAsynchronously(plugin, () -> {
            try {
                OfflinePlayer resolved = Bukkit.getOfflinePlayer(name);
                UUID uuid = resolved != null ? resolved.getUniqueId() : null;

                // Only a player who has played here or is online is cached positively; a name
                // lookup always carries the name, so that is no evidence. Otherwise the key is
                // negatively cached for 5 minutes.
                boolean known = resolved != null && (resolved.hasPlayedBefore() || resolved.isOnline());
                store(key, known ? uuid : null, known ? POSITIVE_TTL_MS : NEGATIVE_TTL_MS);
            } catch (Throwable t) {
                store(key, null, NEGATIVE_TTL_MS);
            } finally {
                inFlight.remove(key);
            }
        });
    }

    private static void store(String key, UUID uuid, long ttl) {
        if (cache.size() >= MAX_ENTRIES) {
            // Cheap eviction: drop expired entries first; if still full, wipe.
            purgeExpired();
            if (cache.size() >= MAX_ENTRIES) {
                cache.clear();
            }
        }
        cache.put(key, new CachedUuid(uuid, System.currentTimeMillis() + ttl));
    }

    private static void purgeExpired() {
        long now = System.currentTimeMillis();
        // Strictly less than now, matching the <= validity check used when reading entries.
        cache.entrySet().removeIf(e -> e.getValue().expiresAt < now);
    }
}
