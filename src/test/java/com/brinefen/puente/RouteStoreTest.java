/*
 * Tests RouteStore's catalog rules against the bundled route and against catalogs served on the
 * puente.routesUrl property by a local HTTP server. Each failure is checked as the exception
 * message, a short code, and catalog age is set by writing a firstUse time into the puente_routes
 * preferences. The static helpers are also used by MainActivityTest.
 */
package com.brinefen.puente;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RouteServer;

@RunWith(RobolectricTestRunner.class)
public class RouteStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /**
     * Any Exception type passes; only its message must equal the code.
     */
    static void fails(String code, ThrowingRunnable call) { assertEquals(code, assertThrows(Exception.class, call).getMessage()); }

    /**
     * commit writes synchronously, so the next listing already sees the new age.
     */
    static void firstUse(Context context, long at) { context.getSharedPreferences("puente_routes", Context.MODE_PRIVATE).edit().putLong("firstUse", at).commit(); }

    /** Serves body as the catalog through the stand-in and points RouteStore.refresh at it. */
    static HttpServer serve(String body, String path) throws Exception {
        Path file = Files.createTempFile("routes", ".json"); Files.writeString(file, body); file.toFile().deleteOnExit();
        // Port 0 lets the system pick a free port, read back for the URL; path lets a test aim
        // refresh at an address the server answers with 404.
        HttpServer server = RouteServer.start(file, 0); System.setProperty("puente.routesUrl", "http://127.0.0.1:" + server.getAddress().getPort() + path); return server;
    }

    /** The bundled route and a copy under another id that lists only the ready lane. */
    static String twoRoutes(Context context) throws Exception {
        // The second entry gets its own id so the catalog holds no duplicate ids, and it lists
        // ready as its only lane.
        JSONObject second = RouteStore.legacy(context).put("id", "route-zaragoza-ready-v2").put("lanes", new JSONArray().put("ready"));
        return new JSONObject().put("formatVersion", 1).put("routes", new JSONArray().put(RouteStore.legacy(context)).put(second)).toString();
    }

    /**
     * Clearing the property sends later tests back to the default URL; tests that start several
     * servers stop the earlier ones themselves.
     */
    @After public void stop() { if (server != null) server.stop(0); System.clearProperty("puente.routesUrl"); }

    @Test public void freshInstallListsBundledRouteUntilItAges() throws Exception {
        JSONObject catalog = RouteStore.listing(context);
        assertEquals("bundled", catalog.getString("source")); assertFalse(catalog.getBoolean("stale"));
        assertEquals(RouteStore.legacy(context).getString("name"), catalog.getJSONArray("routes").getJSONObject(0).getString("name"));
        // A first use older than MAX_AGE by 1000 ms and one 120,000 ms in the future both count as
        // stale.
        firstUse(context, System.currentTimeMillis() - RouteStore.MAX_AGE - 1000); assertTrue(RouteStore.listing(context).getBoolean("stale"));
        firstUse(context, System.currentTimeMillis() + 120_000); assertTrue(RouteStore.listing(context).getBoolean("stale"));
    }

    @Test public void resolveReturnsBundledRouteOrItsCode() throws Exception {
        // Checks in turn a known id and lane, a lane the route does not list (invalid_lane), an
        // unknown id (route_unavailable), and a known route after aging (routes_expired).
        assertEquals("zaragoza-north-v1", RouteStore.resolve(context, "zaragoza-north-v1", "standard").getString("id"));
        fails("invalid_lane", () -> RouteStore.resolve(context, "zaragoza-north-v1", "bus"));
        fails("route_unavailable", () -> RouteStore.resolve(context, "route-other-v1", "standard"));
        firstUse(context, System.currentTimeMillis() - RouteStore.MAX_AGE - 1000);
        fails("routes_expired", () -> RouteStore.resolve(context, "zaragoza-north-v1", "standard"));
    }

    @Test public void validateTakesBundledRouteAndRejectsBrokenRules() throws Exception {
        RouteStore.validate(RouteStore.legacy(context));
        fails("invalid_direction", () -> RouteStore.validate(RouteStore.legacy(context).put("direction", "east")));
        // A corridor width of 10 is rejected as broken geometry for this route.
        fails("invalid_route_geometry", () -> RouteStore.validate(RouteStore.legacy(context).put("corridorWidthMeters", 10)));
        // south equal to north gives a box with no height.
        fails("invalid_bounds", () -> RouteStore.validate(RouteStore.legacy(context).put("exitGate", new JSONObject("{south:31.67,north:31.67,west:-106.34,east:-106.33}"))));
        // startMinute equal to endMinute leaves an empty window.
        fails("invalid_schedule", () -> RouteStore.validate(RouteStore.legacy(context).put("schedule", new JSONObject("{timezone:'America/Denver',startMinute:600,endMinute:600,days:[1]}"))));
    }

    @Test public void scheduledWindowIsDenverDayStartInclusiveEndExclusive() throws Exception {
        // Monday 18:00 to 23:00 in Denver is Tuesday 01:00 to 06:00 UTC.
        JSONObject evening = new JSONObject("{schedule:{startMinute:1080,endMinute:1380,days:[1]}}");
        // 1080 and 1380 minutes are 18:00 and 23:00; the window start matches, the end instant
        // does not, and the same clock time one day earlier fails because that weekday is not in
        // days. The schedule names no timezone, and the test expects Denver time anyway.
        assertTrue(RouteStore.scheduled(evening, Instant.parse("2026-12-15T01:00:00Z").toEpochMilli()));
        assertFalse(RouteStore.scheduled(evening, Instant.parse("2026-12-15T06:00:00Z").toEpochMilli()));
        assertFalse(RouteStore.scheduled(evening, Instant.parse("2026-12-14T01:00:00Z").toEpochMilli()));
    }

    @Test public void refreshReplacesBundledCatalogWithServedRoutes() throws Exception {
        server = serve(twoRoutes(context), "/api/routes");
        // After a successful refresh the source is downloaded, and resolve accepts sentri for the
        // bundled route and ready for the new id.
        assertEquals("downloaded", RouteStore.refresh(context).getString("source"));
        assertEquals("zaragoza-north-v1", RouteStore.resolve(context, "zaragoza-north-v1", "sentri").getString("id"));
        assertEquals("route-zaragoza-ready-v2", RouteStore.resolve(context, "route-zaragoza-ready-v2", "ready").getString("id"));
    }

    @Test public void refreshFailureKeepsPreviousCatalog() throws Exception {
        JSONObject twice = new JSONObject().put("formatVersion", 1).put("routes", new JSONArray().put(RouteStore.legacy(context)).put(RouteStore.legacy(context)));
        // Each bad catalog gets a fresh server, and the earlier one is stopped here because @After
        // stops only the last.
        server = serve(twice.toString(), "/api/routes"); fails("duplicate_route", () -> RouteStore.refresh(context)); server.stop(0);
        server = serve(twice.put("formatVersion", 2).toString(), "/api/routes"); fails("unsupported_routes", () -> RouteStore.refresh(context)); server.stop(0);
        server = serve(twoRoutes(context), "/api/other"); fails("route_sync_failed", () -> RouteStore.refresh(context)); server.stop(0);
        // 1 << 20 is 1,048,576, so a body one byte over that size is rejected as too large.
        server = serve(" ".repeat((1 << 20) + 1), "/api/routes"); fails("route_response_too_large", () -> RouteStore.refresh(context));
        // After four failed refreshes the listing still comes from the bundled catalog.
        assertEquals("bundled", RouteStore.listing(context).getString("source"));
    }
}
