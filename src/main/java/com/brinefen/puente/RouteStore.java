/*
 * Keeps a route catalog in a private preferences file and hands out single routes from it.
 * `listing` returns the cached downloaded catalog; if there is none, it builds a one-route catalog
 * from a bundled asset, dated by the first-use time. Either way it marks the catalog stale once it
 * is too old or dated in the future. `refresh` downloads a catalog, checks every route with
 * `validate`, stores it and returns it through `listing`. `resolve` takes a route from a fresh
 * catalog, checks it again, checks the requested lane and the schedule window, and returns a copy.
 * All access to the preferences is serialized on the class lock.
 */
package com.brinefen.puente;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class RouteStore {

    /**
     * Seven days: 7*24*60*60*1000 = 604,800,000 ms. TripStore also uses it to expire sessions.
     */
    static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("puente_routes", Context.MODE_PRIVATE);
    }

    /**
     * Parses the bundled asset, capped at 64,000 bytes. It then overwrites the metadata keys with
     * fixed values, including all three lanes and a null schedule, which `scheduled` treats as
     * always open.
     */
    static JSONObject legacy(Context c) throws Exception {
        try (InputStream in = c.getAssets().open("zaragoza-north-v1.json")) {
            return new JSONObject(read(in, 64000))
                .put("name", "Zaragoza northbound \u00b7 Av. Ej\u00e9rcito Nacional")
                .put("routeId", "route-zaragoza-north")
                .put("version", 1)
                .put("formatVersion", 1)
                .put("mode", "driving")
                .put("lanes", new JSONArray().put("standard").put("ready").put("sentri"))
                .put("schedule", JSONObject.NULL);
        }
    }

    /**
     * Copies in 4096-byte chunks and throws before writing any chunk that would take the total
     * past `limit`, so exactly `limit` bytes is still accepted. The bytes are decoded as UTF-8.
     */
    private static String read(InputStream in, int limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) != -1) { if (out.size() + n > limit) throw new IOException("route_response_too_large"); out.write(buf, 0, n); }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A new object is parsed on each call, so the added fields `apiVersion`, `stale` and
     * `maxAgeMs` never reach the stored string.
     */
    static synchronized JSONObject listing(Context c) throws Exception {
        JSONObject catalog; SharedPreferences p = prefs(c);
        String cached = p.getString("catalog", null);
        if (cached != null) catalog = new JSONObject(cached);
        else {
            // The first-use time is written once and reused, so the bundled fallback goes stale
            // seven days after first use and stays stale until a download is cached. If the commit
            // fails, nothing is returned.
            long first = p.getLong("firstUse", 0);
            if (first == 0) { first = System.currentTimeMillis(); if (!p.edit().putLong("firstUse", first).commit()) throw new IOException("cache_failed"); }
            catalog = new JSONObject().put("routes", new JSONArray().put(legacy(c))).put("fetchedAt", first).put("source", "bundled");
        }
        // Stale when older than MAX_AGE or dated more than 60,000 ms ahead. For example, fetched 8
        // days ago gives 691,200,000 > 604,800,000, so stale.
        long age = System.currentTimeMillis() - catalog.getLong("fetchedAt");
        return catalog.put("apiVersion", 2).put("stale", age > MAX_AGE || age < -60_000).put("maxAgeMs", MAX_AGE);
    }

    /**
     * The network work runs without the lock; only the cache write at the end is locked. The URL
     * can be overridden through the `puente.routesUrl` system property.
     */
    static JSONObject refresh(Context c) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("puente.routesUrl", "https://bridge-sync.example/api/routes")).openConnection();
        // Redirects are not followed, so a 3xx status fails the check for exactly 200 below.
        connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("route_sync_failed");
            // The body is capped at 1 << 20 = 1,048,576 bytes.
            JSONObject data; try (InputStream in = connection.getInputStream()) { data = new JSONObject(read(in, 1 << 20)); }
            if (data.getInt("formatVersion") != 1) throw new IOException("unsupported_routes");
            // Any failing or duplicate-id route rejects the whole download and leaves the previous
            // cache untouched.
            JSONArray routes = data.getJSONArray("routes"); if (routes.length() > 31) throw new IOException("too_many_routes");
            HashSet<String> ids = new HashSet<>();
            for (int i = 0; i < routes.length(); i++) { JSONObject r = routes.getJSONObject(i); validate(r); if (!ids.add(r.getString("id"))) throw new IOException("duplicate_route"); }
            JSONObject catalog = new JSONObject().put("routes", routes).put("fetchedAt", System.currentTimeMillis()).put("source", "downloaded");
            // Uses the same class lock as the synchronized `listing` and `resolve`, so they never
            // see a half-finished write.
            synchronized (RouteStore.class) { if (!prefs(c).edit().putString("catalog", catalog.toString()).commit()) throw new IOException("cache_failed"); }
            return listing(c);
        } finally { connection.disconnect(); }
    }

    /**
     * Bounds are inclusive; NaN and infinities always fail. Every failure uses the same message.
     */
    private static void range(double n, double min, double max) throws Exception { if (Double.isNaN(n) || Double.isInfinite(n) || n < min || n > max) throw new IOException("invalid_route_geometry"); }

    /**
     * Each edge must lie in the same latitude and longitude box that path points are held to. A
     * rectangle with zero or negative width or height is rejected.
     */
    private static void bounds(JSONObject b) throws Exception {
        range(b.getDouble("south"), 31, 33); range(b.getDouble("north"), 31, 33); range(b.getDouble("west"), -107.5, -105); range(b.getDouble("east"), -107.5, -105);
        if (b.getDouble("south") >= b.getDouble("north") || b.getDouble("west") >= b.getDouble("east")) throw new IOException("invalid_bounds");
    }

    /**
     * Throws on the first rule that fails. A missing key or a wrong type throws from the org.json
     * getters. Ids are one fixed id or `route-` plus 3 to 70 characters plus `-v` and a number
     * without a leading zero, for example `route-east-v12`.
     */
    static void validate(JSONObject r) throws Exception {
        if (r.getInt("formatVersion") != 1 || !"driving".equals(r.getString("mode")) || !r.getString("id").matches("zaragoza-north-v1|route-[a-z0-9-]{3,70}-v[1-9][0-9]*")) throw new IOException("unsupported_route");
        if (!r.getString("direction").matches("north|south")) throw new IOException("invalid_direction");
        // Trip durations lie between 2 minutes and 8 hours (28,800,000 ms). Gaps lie between 10 s
        // and 3 minutes.
        range(r.getDouble("corridorWidthMeters"), 15, 150); range(r.getDouble("maxAccuracyMeters"), 5, 60); range(r.getDouble("maxTripMs"), 120_000, 8 * 60 * 60 * 1000.0); range(r.getDouble("minTripMs"), 120_000, 8 * 60 * 60 * 1000.0); range(r.getDouble("maxGapMs"), 10_000, 180_000);
        // Each point is `[latitude, longitude]`, with 2 to 400 points.
        JSONArray path = r.getJSONArray("path"); if (path.length() < 2 || path.length() > 400) throw new IOException("invalid_path");
        for (int i = 0; i < path.length(); i++) { JSONArray p = path.getJSONArray(i); if (p.length() != 2) throw new IOException("invalid_point"); range(p.getDouble(0), 31, 33); range(p.getDouble(1), -107.5, -105); }
        for (String key : new String[]{"bounds", "queueGate", "bridgeGate", "exitGate"}) bounds(r.getJSONObject(key));
        JSONArray lanes = r.getJSONArray("lanes"); if (lanes.length() < 1 || lanes.length() > 3) throw new IOException("invalid_lanes");
        for (int i = 0; i < lanes.length(); i++) if (!lanes.getString(i).matches("standard|ready|sentri")) throw new IOException("invalid_lane");
        if (!r.isNull("schedule")) {
            JSONObject s = r.getJSONObject("schedule");
            if (!"America/Denver".equals(s.getString("timezone"))) throw new IOException("invalid_timezone");
            // Minutes since midnight, with the end exclusive. Requiring start < end means a window
            // cannot wrap past midnight; for example, 360–1320 is 06:00–22:00.
            int start = s.getInt("startMinute"), end = s.getInt("endMinute"); range(start, 0, 1439); range(end, 1, 1440); if (start >= end) throw new IOException("invalid_schedule");
            JSONArray days = s.getJSONArray("days"); if (days.length() < 1 || days.length() > 7) throw new IOException("invalid_days");
            // Days are numbered 0–6, which matches the Sunday = 0 numbering in `scheduled`.
            for (int i = 0; i < days.length(); i++) range(days.getInt(i), 0, 6);
        }
    }

    /**
     * `DAY_OF_WEEK` runs from 1 (Sunday) to 7, so subtracting 1 gives 0–6. For example, Monday at
     * 21:59 gives day 1 and minute 1319, which is inside 360–1320; at 22:00 the minute is 1320,
     * which is outside. Duplicate days do no harm.
     */
    static boolean scheduled(JSONObject r, long now) throws Exception {
        if (r.isNull("schedule")) return true;
        JSONObject s = r.getJSONObject("schedule"); Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Denver")); c.setTimeInMillis(now);
        int day = c.get(Calendar.DAY_OF_WEEK) - 1, minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        JSONArray days = s.getJSONArray("days"); boolean match = false; for (int i = 0; i < days.length(); i++) if (days.getInt(i) == day) match = true;
        return match && minute >= s.getInt("startMinute") && minute < s.getInt("endMinute");
    }

    /**
     * A stale catalog is refused before any lookup. The first route with a matching id is checked
     * again with `validate`, which also covers the bundled route that `refresh` never checked. The
     * returned copy is made by a string round trip, so a caller's edits do not touch the catalog.
     */
    static synchronized JSONObject resolve(Context c, String id, String lane) throws Exception {
        JSONObject catalog = listing(c); if (catalog.getBoolean("stale")) throw new IOException("routes_expired"); JSONArray routes = catalog.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            JSONObject r = routes.getJSONObject(i); if (!id.equals(r.getString("id"))) continue; validate(r);
            boolean laneAllowed = false; JSONArray lanes = r.getJSONArray("lanes"); for (int j = 0; j < lanes.length(); j++) if (lane.equals(lanes.getString(j))) laneAllowed = true;
            if (!laneAllowed) throw new IOException("invalid_lane"); if (!scheduled(r, System.currentTimeMillis())) throw new IOException("outside_schedule"); return new JSONObject(r.toString());
        }
        // Reached when no route in the catalog has this id.
        throw new IOException("route_unavailable");
    }
}
