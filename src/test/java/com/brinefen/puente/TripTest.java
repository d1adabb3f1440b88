/*
 * Checks TripGeometry's box and corridor tests and TripStore's session expiry and token.
 */
package com.brinefen.puente;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void insideCountsEdgesAndNotMissingEdges() throws Exception {
        JSONObject box = new JSONObject("{south:31.66,north:31.67,west:-106.34,east:-106.33}");
        // Points on the south-west and north-east corners count as inside, and a box missing an
        // edge holds nothing.
        assertTrue(TripGeometry.inside(31.66, -106.34, box)); assertTrue(TripGeometry.inside(31.67, -106.33, box));
        assertFalse(TripGeometry.inside(31.6701, -106.335, box));
        box.remove("east"); assertFalse(TripGeometry.inside(31.665, -106.335, box));
    }

    @Test public void corridorHoldsFixesWithinWidthOfASegment() throws Exception {
        // At 31.675 N, 0.001 degree of longitude is about 94.6 m.
        JSONObject route = new JSONObject("{corridorWidthMeters:40,path:[[31.66,-106.34],[31.67,-106.34],[31.68,-106.34]]}");
        // At that latitude 0.0003 degree east is about 28 m and 0.0006 about 57 m, so the 40 m
        // width acts as distance from the path. A point 0.0005 degree north of the last point,
        // about 56 m, is outside.
        assertTrue(TripGeometry.corridor(31.675, -106.3397, route));
        assertFalse(TripGeometry.corridor(31.675, -106.3394, route));
        assertFalse(TripGeometry.corridor(31.6805, -106.34, route));
    }

    @Test public void readDropsExpiredSessionsAndTokenStays() throws Exception {
        TripStore.save(context, new JSONObject().put("createdAt", System.currentTimeMillis())); assertNotNull(TripStore.read(context));
        // An expired session reads as null and is also removed from puente_recording; one without
        // createdAt reads as null too.
        TripStore.save(context, new JSONObject().put("createdAt", System.currentTimeMillis() - RouteStore.MAX_AGE - 1000)); assertNull(TripStore.read(context));
        assertNull(context.getSharedPreferences("puente_recording", Context.MODE_PRIVATE).getString("session", null));
        TripStore.save(context, new JSONObject().put("name", "no time")); assertNull(TripStore.read(context));
        String token = TripStore.token(context);
        // The token is 64 lowercase hex characters and stays the same across calls.
        assertTrue(token.matches("[0-9a-f]{64}")); assertEquals(token, TripStore.token(context));
    }
}
