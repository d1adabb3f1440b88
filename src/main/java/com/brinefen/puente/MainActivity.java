/*
 * Shows the route catalog, starts a recording session for the chosen route and lane, and follows
 * GPS fixes while a session exists. The session is kept in TripStore rather than in the activity,
 * so each fix, each redraw and each creation reads it again, and a session that outlives
 * recreation resumes updates from onCreate. show refills the routes array and the spinner from one
 * listing, which keeps spinner positions and array indexes aligned for start.
 */
package com.brinefen.puente;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the route catalog, starts and stops a recording session, and marks the gates that the
 * session's GPS fixes pass.
 */
public final class MainActivity extends Activity implements LocationListener {

    /**
     * Checked in this order on each fix; each name must be a session key holding a box, and the
     * first fix inside it is stored under the name plus At.
     */
    private static final String[] GATES = {"queueGate", "bridgeGate", "exitGate"};
    /**
     * start indexes this by the routes spinner position, so it must be replaced together with that
     * spinner's adapter.
     */
    private JSONArray routes = new JSONArray();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); setContentView(R.layout.main);
        // The network never runs on the UI thread; a failed refresh keeps the previous catalog.
        findViewById(R.id.refresh).setOnClickListener(v -> new Thread(() -> { String error = null; try { RouteStore.refresh(this); } catch (Exception e) { error = e.getMessage(); } String shown = error; runOnUiThread(() -> show(shown)); }).start());
        findViewById(R.id.start).setOnClickListener(v -> start());
        // The session is cleared before updates are removed, so a fix already queued finds no
        // session and returns early.
        findViewById(R.id.stop).setOnClickListener(v -> { TripStore.clear(this); locations().removeUpdates(this); show(null); });
        show(null); if (TripStore.read(this) != null) follow();
    }

    /**
     * Only the listener is removed; the session stays stored for the next instance to pick up.
     */
    @Override protected void onDestroy() { locations().removeUpdates(this); super.onDestroy(); }

    private LocationManager locations() { return (LocationManager) getSystemService(LOCATION_SERVICE); }

    private void status(String text) { ((TextView) findViewById(R.id.status)).setText(text); }

    /** Shows the catalog, and the error in place of its summary when there is one. */
    private void show(String error) {
        try {
            JSONObject catalog = RouteStore.listing(this); routes = catalog.getJSONArray("routes");
            ArrayList<String> names = new ArrayList<>(); for (int i = 0; i < routes.length(); i++) names.add(routes.getJSONObject(i).getString("name"));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner) findViewById(R.id.routes)).setAdapter(adapter);
            JSONObject trip = TripStore.read(this);
            // Gives text such as "bundled, current" or "downloaded, stale; trip: name (ready)"; an
            // error passed in replaces the whole line.
            status(error != null ? error : catalog.getString("source") + (catalog.getBoolean("stale") ? ", stale" : ", current") + (trip == null ? "" : "; trip: " + trip.optString("name") + " (" + trip.optString("lane") + ")"));
        } catch (Exception e) { status(e.getMessage()); }
    }

    private void start() {
        try {
            String lane = (String) ((Spinner) findViewById(R.id.lanes)).getSelectedItem();
            String id = routes.getJSONObject(((Spinner) findViewById(R.id.routes)).getSelectedItemPosition()).getString("id");
            // A failing resolve, such as routes_expired on a stale catalog, throws before save, so
            // no session is stored and the code becomes the status. createdAt is what later lets a
            // read drop the session once it ages.
            TripStore.save(this, RouteStore.resolve(this, id, lane).put("lane", lane).put("createdAt", System.currentTimeMillis()).put("token", TripStore.token(this)));
            show(null); follow();
        } catch (Exception e) { status(e.getMessage()); }
    }

    private void follow() {
        // Request code 1 is answered in onRequestPermissionsResult; granted, updates come from GPS
        // every 1000 ms with no minimum distance.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        else locations().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    /**
     * Resumes only if a session still exists, since stop may have cleared it while the permission
     * dialog was open.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && TripStore.read(this) != null) follow(); }

    @Override public void onLocationChanged(Location fix) {
        JSONObject session = TripStore.read(this); if (session == null) return;
        double lat = fix.getLatitude(), lon = fix.getLongitude(); StringBuilder passed = new StringBuilder();
        try {
            for (String gate : GATES) {
                // A stamp is written once, from the fix's own time, and later fixes inside the
                // same gate leave it alone.
                if (!session.has(gate + "At") && TripGeometry.inside(lat, lon, session.getJSONObject(gate))) session.put(gate + "At", fix.getTime());
                if (session.has(gate + "At")) passed.append(' ').append(gate);
            }
            // Saved only after every gate is checked; a missing gate box throws first and no stamp
            // from this fix is kept.
            TripStore.save(this, session);
            // On route needs both the bounds box and the corridor around the path.
            boolean on = TripGeometry.inside(lat, lon, session.getJSONObject("bounds")) && TripGeometry.corridor(lat, lon, session);
            status((on ? "on route" : "off route") + "; passed:" + (passed.length() == 0 ? " none" : passed));
        } catch (Exception e) { status(e.getMessage()); }
    }

    // Devices before API 30 call these without default bodies.
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
}
