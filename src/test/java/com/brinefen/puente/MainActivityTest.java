/*
 * Drives MainActivity under Robolectric through a full trip, a start refused on a stale catalog,
 * and a refresh from a local HTTP server. Fixes go through the shadow LocationManager, and the
 * main looper is idled after each so the listener has run before the status text is checked.
 */
package com.brinefen.puente;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Granting before each test lets follow register for updates at once instead of asking.
     */
    @Before public void grant() { shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); }

    private static String status(MainActivity activity) { return ((TextView) activity.findViewById(R.id.status)).getText().toString(); }

    private void fix(double lat, double lon, long time) {
        // Elapsed realtime is the millisecond time times 1,000,000, so a time of 1,000,000 ms
        // gives 10^12 ns.
        Location fix = new Location(LocationManager.GPS_PROVIDER); fix.setLatitude(lat); fix.setLongitude(lon); fix.setTime(time); fix.setElapsedRealtimeNanos(time * 1_000_000);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix); shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first fix lies in the queue gate, so queueGateAt equals its time of 1,000,000; the
     * second is off route, yet queueGate stays passed. After recreate the stored session still
     * shows lane ready, and stop removes it.
     */
    @Test public void tripRecordsGatesAndOutlivesTheActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup(); MainActivity activity = controller.get();
        assertEquals(RouteStore.legacy(app).getString("name"), ((Spinner) activity.findViewById(R.id.routes)).getSelectedItem());
        assertEquals("bundled, current", status(activity));
        ((Spinner) activity.findViewById(R.id.lanes)).setSelection(1); activity.findViewById(R.id.start).performClick();
        JSONObject session = TripStore.read(app);
        // Lane position 1 reads back as ready; the token is 64 lowercase hex characters.
        assertEquals("ready", session.getString("lane")); assertTrue(session.getString("token").matches("[0-9a-f]{64}"));
        fix(31.6655, -106.3338, 1_000_000);
        assertEquals(1_000_000, TripStore.read(app).getLong("queueGateAt")); assertEquals("on route; passed: queueGate", status(activity));
        fix(31.70, -106.30, 1_005_000); assertTrue(status(activity).startsWith("off route"));
        activity = controller.recreate().get();
        assertNotNull(TripStore.read(app)); assertTrue(status(activity).endsWith("(ready)"));
        activity.findViewById(R.id.stop).performClick(); assertNull(TripStore.read(app));
    }

    @Test public void startOnStaleCatalogShowsItsCode() {
        // A first use 1000 ms beyond MAX_AGE makes the bundled catalog stale before the activity
        // starts.
        RouteStoreTest.firstUse(app, System.currentTimeMillis() - RouteStore.MAX_AGE - 1000);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.start).performClick();
        assertEquals("routes_expired", status(activity)); assertNull(TripStore.read(app));
    }

    @Test public void refreshShowsServedCatalog() throws Exception {
        HttpServer server = RouteStoreTest.serve(RouteStoreTest.twoRoutes(app), "/api/routes");
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            activity.findViewById(R.id.refresh).performClick();
            // Polls up to 100 times at 50 ms, about 5 s, idling the main looper so the result that
            // the refresh thread posts is applied.
            for (int i = 0; i < 100 && !status(activity).startsWith("downloaded"); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
            assertEquals("downloaded, current", status(activity)); assertEquals(2, ((Spinner) activity.findViewById(R.id.routes)).getCount());
        } finally { server.stop(0); System.clearProperty("puente.routesUrl"); }
    }
}
