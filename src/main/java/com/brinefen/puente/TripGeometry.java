/*
 * Tests a position against a route's geometry. `inside` checks an inclusive latitude/longitude
 * rectangle. `corridor` reports whether the point lies within `corridorWidthMeters` of any segment
 * of the route's path.
 */
package com.brinefen.puente;

import org.json.JSONArray;
import org.json.JSONObject;

final class TripGeometry {

    /**
     * `optDouble` gives NaN for a missing key, and every comparison with NaN is false, so a
     * missing edge makes the result false.
     */
    static boolean inside(double lat, double lon, JSONObject b) {
        return lat >= b.optDouble("south") && lat <= b.optDouble("north") &&
            lon >= b.optDouble("west") && lon <= b.optDouble("east");
    }

    static boolean corridor(double lat, double lon, JSONObject config) {
        JSONArray path = config.optJSONArray("path");
        // Local flat projection: 111,195 m per degree, with longitude scaled by the cosine of the
        // point's latitude. The point becomes the origin.
        double scale = Math.cos(Math.PI * lat / 180);
        for (int i = 1; i < path.length(); i++) {
            JSONArray start = path.optJSONArray(i - 1);
            JSONArray end = path.optJSONArray(i);
            double sx = (start.optDouble(1) - lon) * 111_195 * scale;
            double sy = (start.optDouble(0) - lat) * 111_195;
            double ex = (end.optDouble(1) - lon) * 111_195 * scale;
            double ey = (end.optDouble(0) - lat) * 111_195;
            double dx = ex - sx, dy = ey - sy, length = dx * dx + dy * dy;
            // `t` places the origin's projection on the segment, clamped to [0,1]; a zero-length
            // segment uses its start. Example: from (-100,0) to (100,0) gives t = 0.5 and distance
            // 0.
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(sx * dx + sy * dy) / length));
            if (Math.hypot(sx + t * dx, sy + t * dy) <= config.optDouble("corridorWidthMeters")) return true;
        }
        // Also reached when the path has fewer than two points.
        return false;
    }
}
