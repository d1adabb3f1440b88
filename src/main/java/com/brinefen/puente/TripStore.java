/*
 * Persists one recording session and a device token in their own preferences file; every method is
 * synchronized on the class. `read` returns null when there is no session, when it cannot be
 * parsed, or when it is older than the route maximum age, and it deletes the expired one. The
 * token is created on first request and reused afterwards.
 */
package com.brinefen.puente;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

import org.json.JSONObject;

final class TripStore {

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("puente_recording", Context.MODE_PRIVATE);
    }

    static synchronized JSONObject read(Context c) {
        try {
            String raw = prefs(c).getString("session", null); if (raw == null) return null;
            JSONObject session = new JSONObject(raw);
            // A missing `createdAt` reads as 0, so the age is huge and the session is cleared.
            // `clear` takes the same reentrant lock.
            if (System.currentTimeMillis() - session.optLong("createdAt") > RouteStore.MAX_AGE) { clear(c); return null; }
            return session;
        } catch (Exception e) { return null; }
    }

    static synchronized void save(Context c, JSONObject session) { prefs(c).edit().putString("session", session.toString()).commit(); }
    static synchronized void clear(Context c) { prefs(c).edit().remove("session").commit(); }

    static synchronized String token(Context c) {
        String token = prefs(c).getString("token", null);
        if (token != null) return token;
        // 32 random bytes become 64 lowercase hex characters.
        byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
        // Masking with 0xff keeps negative bytes to two digits; for example, byte -1 becomes "ff".
        StringBuilder out = new StringBuilder(); for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        token = out.toString(); prefs(c).edit().putString("token", token).commit(); return token;
    }
}
