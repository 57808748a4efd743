/*
 * Fetches the newest published release from a GitHub-style REST API and turns it into a
 * ReleaseInfo with a parsed severity and optional minimum recommended version. check runs
 * fetchLatest on an async task, which sends a conditional GET using the ETag and release JSON
 * loaded from update-cache.json by the constructor. A 200 with an ETag replaces both the volatile
 * fields and the file, while a 304 re-parses the stored JSON. compareVersions is a standalone
 * static helper for comparing the returned version against another.
 */
package com.sellavex.ultracoinflip.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Async GitHub Releases update checker.
 * <p>
 * Calls {@code /repos/{owner}/{repo}/releases/latest} on a background thread,
 * dispatches the parsed result to a callback, and persists an ETag so repeat
 * calls can get {@code 304 Not Modified} and avoid burning the
 * unauthenticated rate limit.
 */
public final class GitHubReleaseChecker {

    /**
     * parseSeverity always picks one of these, falling back to MINOR when the release name carries
     * no recognised bracket tag.
     */
    public enum Severity { CRITICAL, IMPORTANT, MINOR, PATCH }

    /**
     * Immutable result of one check; tagName, name, htmlUrl and minRecommended may be null, and
     * publishedAtEpochMillis is 0 when the date was missing or unparseable.
     */
    public static final class ReleaseInfo {
        public final String tagName;
        public final String name;
        public final String htmlUrl;
        public final long publishedAtEpochMillis;
        public final Severity severity;
        public final String minRecommended; // null if not announced

        public ReleaseInfo(String tagName, String name, String htmlUrl,
                           long publishedAtEpochMillis, Severity severity,
                           String minRecommended) {
            this.tagName = tagName;
            this.name = name;
            this.htmlUrl = htmlUrl;
            this.publishedAtEpochMillis = publishedAtEpochMillis;
            this.severity = severity;
            this.minRecommended = minRecommended;
        }

        /**
         * Only a single lowercase 'v' is removed; a null tag stays null.
         */
        public String getVersion() {
            // Strip leading 'v' from tags like "v2.7.0"
            return tagName != null && tagName.startsWith("v") ? tagName.substring(1) : tagName;
        }

        /**
         * Integer division truncates to whole days: a release published 36 hours ago gives
         * 129,600,000 / 86,400,000 = 1. An unknown date (0) reports 0 days.
         */
        public long daysSincePublish() {
            if (publishedAtEpochMillis <= 0) return 0L;
            return (System.currentTimeMillis() - publishedAtEpochMillis) / 86_400_000L;
        }
    }

    /**
     * Each pattern is applied with find, so the bracket tag may appear anywhere in the name and in
     * any case, e.g. "2.7.1 [hotfix]" gives PATCH.
     */
    private static final Pattern CRITICAL_PATTERN = Pattern.compile("\\[(CRITICAL|URGENT)\\]", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMPORTANT_PATTERN = Pattern.compile("\\[(IMPORTANT|SECURITY)\\]", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATCH_PATTERN = Pattern.compile("\\[(PATCH|HOTFIX)\\]", Pattern.CASE_INSENSITIVE);
    /**
     * Captures only digits and dots, so "[min:2.6.0]" yields "2.6.0" and "[min:v2.6]" does not
     * match.
     */
    private static final Pattern MIN_RECOMMENDED_PATTERN = Pattern.compile("\\[min:([0-9.]+)\\]", Pattern.CASE_INSENSITIVE);
    private static final Pattern MIN_RECOMMENDED_BODY_PATTERN = Pattern.compile("<!--\\s*min-recommended:\\s*([0-9.]+)\\s*-->", Pattern.CASE_INSENSITIVE);

    private final JavaPlugin plugin;
    private final String repo;
    /** API base, from {@code update-checker.api-url}; the public GitHub API unless configured. */
    private final String apiUrl;
    private final File cacheFile;
    /**
     * Written by fetchLatest on the async thread and read by later checks, so volatile keeps the
     * newest pair visible across threads.
     */
    private volatile String cachedEtag;
    /** The release JSON that came with {@link #cachedEtag}; a 304 delivers it again. */
    private volatile String cachedBody;

    /**
     * The repo string is inserted verbatim into the path between /repos/ and /releases/latest.
     */
    public GitHubReleaseChecker(JavaPlugin plugin, String repo) {
        this.plugin = plugin;
        this.repo = repo;
        this.apiUrl = plugin.getConfig().getString("update-checker.api-url", "https://api.github.com");
        this.cacheFile = new File(plugin.getDataFolder(), "update-cache.json");
        this.cachedEtag = readFromCache("etag");
        this.cachedBody = readFromCache("body");
    }

    /**
     * Fire-and-forget async release check. The callback is invoked on the
     * async scheduler thread (NOT the server thread).
     */
    public void check(Consumer<ReleaseInfo> onResult) {
        // Network, HTTP or JSON failures, and exceptions thrown by the callback itself, are all
        // reduced to one info log line; a null result simply skips the callback.
        FoliaScheduler.runTaskAsynchronously(plugin, () -> {
            try {
                ReleaseInfo info = fetchLatest();
                if (info != null && onResult != null) {
                    onResult.accept(info);
                }
            } catch (Exception e) {
                plugin.getLogger().info("Update check skipped: " + e.getMessage());
            }
        });
    }

    private ReleaseInfo fetchLatest() throws Exception {
        URI uri = URI.create(apiUrl + "/repos/" + repo + "/releases/latest");
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/vnd.github+json");
            conn.setRequestProperty("User-Agent", "UltraCoinFlip-UpdateChecker");
            // Conditional request: a matching ETag yields 304, which delivers the cached release
            // again. Without a cached release no ETag is sent.
            if (cachedEtag != null && !cachedEtag.isEmpty() && cachedBody != null) {
                conn.setRequestProperty("If-None-Match", cachedEtag);
            }
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);

            // This call sends the request; the conditional header above is only added when both an
            // ETag and its body were cached, so a 304 always has JSON to re-parse.
            int code = conn.getResponseCode();
            if (code == 304) {
                // Unchanged since the cached response; deliver the cached release.
                return parseReleaseJson(cachedBody);
            }
            // Both codes are reported as rate limiting; every other non-200 status returns null
            // without logging.
            if (code == 403 || code == 429) {
                plugin.getLogger().info("GitHub update check rate-limited (HTTP " + code + ").");
                return null;
            }
            if (code != 200) {
                return null;
            }
            // The cache is updated only when the 200 response carries an ETag, so a response
            // without one leaves the previous pair in place.
            String etag = conn.getHeaderField("ETag");
            try (InputStream is = conn.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, which keeps the JSON equivalent because JSON
                    // strings cannot contain raw line breaks.
                    body.append(line);
                }
                if (etag != null) {
                    cachedEtag = etag;
                    cachedBody = body.toString();
                    writeToCache(etag, cachedBody);
                }
                return parseReleaseJson(body.toString());
            }
        } finally {
            conn.disconnect();
        }
    }

    private ReleaseInfo parseReleaseJson(String json) {
        // A non-object root yields null, which check treats as "no release".
        JsonElement root = new JsonParser().parse(json);
        if (!root.isJsonObject()) {
            return null;
        }
        JsonObject obj = root.getAsJsonObject();
        // Drafts and prereleases are never reported, including when a 304 re-delivers such a
        // cached release.
        if (obj.has("draft") && obj.get("draft").getAsBoolean()) {
            return null;
        }
        if (obj.has("prerelease") && obj.get("prerelease").getAsBoolean()) {
            return null;
        }
        String tag = optString(obj, "tag_name");
        String name = optString(obj, "name");
        String url = optString(obj, "html_url");
        String body = optString(obj, "body");
        long publishedAt = parseIsoMillis(optString(obj, "published_at"));

        // Only the name is scanned for severity; CRITICAL is tested first, so "[URGENT][SECURITY]"
        // gives CRITICAL.
        Severity severity = parseSeverity(name == null ? "" : name);
        String minRecommended = parseMinRecommended(name, body);
        return new ReleaseInfo(tag, name, url, publishedAt, severity, minRecommended);
    }

    private static Severity parseSeverity(String text) {
        if (CRITICAL_PATTERN.matcher(text).find()) return Severity.CRITICAL;
        if (IMPORTANT_PATTERN.matcher(text).find()) return Severity.IMPORTANT;
        if (PATCH_PATTERN.matcher(text).find()) return Severity.PATCH;
        return Severity.MINOR;
    }

    /**
     * A tag in the name wins over the body comment; a body containing "<!-- min-recommended: 2.5.0
     * -->" yields "2.5.0" only when the name has no [min:] tag.
     */
    private static String parseMinRecommended(String name, String body) {
        if (name != null) {
            Matcher m = MIN_RECOMMENDED_PATTERN.matcher(name);
            if (m.find()) return m.group(1);
        }
        if (body != null) {
            Matcher m = MIN_RECOMMENDED_BODY_PATTERN.matcher(body);
            if (m.find()) return m.group(1);
        }
        return null;
    }

    /**
     * Compare two semver-ish version strings. Returns negative if a &lt; b,
     * 0 if equal, positive if a &gt; b.
     */
    public static int compareVersions(String a, String b) {
        // Null counts as empty, and missing or non-numeric segments count as 0, so
        // compareVersions("v2.7.0-SNAPSHOT", "2.7") compares [2,7,0] with [2,7,0] and returns 0,
        // and "2.x" equals "2.0".
        if (a == null) a = "";
        if (b == null) b = "";
        a = stripSuffix(a);
        b = stripSuffix(b);
        String[] aa = a.isEmpty() ? new String[0] : a.split("\\.");
        String[] bb = b.isEmpty() ? new String[0] : b.split("\\.");
        int len = Math.max(aa.length, bb.length);
        for (int i = 0; i < len; i++) {
            int ai = i < aa.length ? safeInt(aa[i]) : 0;
            int bi = i < bb.length ? safeInt(bb[i]) : 0;
            if (ai != bi) return Integer.compare(ai, bi);
        }
        return 0;
    }

    private static String stripSuffix(String v) {
        // Strip leading 'v' and any "-suffix" (e.g. "2.7.0-SNAPSHOT" -> "2.7.0")
        if (v.startsWith("v")) v = v.substring(1);
        // The cut happens only when the dash is past position 0, so the text is trimmed at its
        // first such dash.
        int dash = v.indexOf('-');
        if (dash > 0) v = v.substring(0, dash);
        return v;
    }

    private static int safeInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static long parseIsoMillis(String iso) {
        if (iso == null || iso.isEmpty()) return 0L;
        try {
            return Instant.parse(iso).toEpochMilli();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static String optString(JsonObject obj, String key) {
        // A missing key or JSON null gives null; numbers and booleans come back as their string
        // form.
        if (!obj.has(key) || obj.get(key).isJsonNull()) return null;
        return obj.get(key).getAsString();
    }

    /**
     * Any failure, whether a missing file, unreadable JSON or an absent key, returns null, which
     * leaves the conditional header off on the next request.
     */
    private String readFromCache(String key) {
        if (!cacheFile.exists()) return null;
        try {
            String content = new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8);
            JsonElement root = new JsonParser().parse(content);
            if (!root.isJsonObject() || !root.getAsJsonObject().has(key)) return null;
            return root.getAsJsonObject().get(key).getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the whole file; readFromCache reads back the etag and body keys.
     */
    private void writeToCache(String etag, String body) {
        try {
            File parent = cacheFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            JsonObject obj = new JsonObject();
            obj.addProperty("etag", etag);
            obj.addProperty("body", body);
            obj.addProperty("updated_at", System.currentTimeMillis());
            // FileOutputStream truncates the file, so each successful 200 with an ETag fully
            // replaces the previous cache.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(cacheFile), StandardCharsets.UTF_8)) {
                w.write(obj.toString());
            }
        } catch (Exception e) {
            // Best-effort cache; we just won't get the 304 fast-path next time.
            plugin.getLogger().fine("Could not persist update-cache.json: " + e.getMessage());
        }
    }
}
