// Stand-in for Google's Places web service (nearby and text search) and Directions web service, which cannot be
// had here: answers in Google's JSON shape from the seeded places, and routes computed between the two points.
package standin.backend;

import standin.backend.Store.Place;

import java.util.*;

final class Maps {
    private Maps() { }

    static String handle(Store s, String path, Map<String, String> p) {
        switch (path) {
            case "/maps/api/place/nearbysearch/json": return places(s, p, false);
            case "/maps/api/place/textsearch/json": return places(s, p, true);
            case "/maps/api/directions/json": return directions(s, p);
            default: return null;
        }
    }

    private static String places(Store s, Map<String, String> p, boolean search) {
        double[] at = Store.latLng(p.get("location"));
        String q = p.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        // Google's nearby search rejects a request that has neither a radius nor rankby=distance,
        // but this one takes 1500 metres when no radius is given.
        Double radius = Store.dbl(p.getOrDefault("radius", "1500"));
        if (search ? q.isEmpty() : at == null || radius == null) return status("INVALID_REQUEST", "results", List.of());
        List<Place> hits = new ArrayList<>();
        for (Place pl : s.places) {
            // Text search here keeps only the places whose name contains the query, ignoring case,
            // whereas Google's text search also matches addresses and place types.
            if (search ? pl.name.toLowerCase(Locale.ROOT).contains(q)
                    : Store.km(at[0], at[1], pl.lat, pl.lng) * 1000 <= radius) hits.add(pl);
        }
        // Hits come nearest first whenever a location is given, whereas Google ranks nearby
        // results by prominence unless rankby=distance is asked for.
        if (at != null) hits.sort(Comparator.comparingDouble(pl -> Store.km(at[0], at[1], pl.lat, pl.lng)));
        List<Object> results = new ArrayList<>();
        for (Place pl : hits) {
            Map<String, Object> r = Store.row("name", pl.name, "vicinity", pl.vicinity);
            if (search) r.put("formatted_address", pl.vicinity);
            r.put("geometry", Map.of("location", point(pl.lat, pl.lng)));
            results.add(r);
        }
        return status(results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    private static String directions(Store s, Map<String, String> p) {
        double[] o = Store.latLng(p.get("origin")), d = Store.latLng(p.get("destination"));
        if (o == null || d == null) return status("INVALID_REQUEST", "routes", List.of());
        // A street-grid route: along the meridian to the destination's latitude, then along the parallel.
        double[][] corners = {o, {d[0], o[1]}, d};
        List<Object> steps = new ArrayList<>();
        double totalKm = 0;
        for (int i = 0; i < 2; i++) {
            double[] a = corners[i], b = corners[i + 1];
            double km = Store.km(a[0], a[1], b[0], b[1]);
            if (km < 0.001 && !(i == 1 && steps.isEmpty())) continue;
            int n = Math.max(1, Math.min(20, (int) Math.ceil(km / 0.1)));
            List<double[]> pts = new ArrayList<>();
            for (int k = 0; k <= n; k++) pts.add(new double[]{a[0] + (b[0] - a[0]) * k / n, a[1] + (b[1] - a[1]) * k / n});
            Map<String, Object> st = new LinkedHashMap<>();
            st.put("distance", distance(km));
            st.put("duration", duration(s, km));
            st.put("polyline", Map.of("points", encode(pts)));
            steps.add(st);
            totalKm += km;
        }
        Map<String, Object> leg = new LinkedHashMap<>();
        leg.put("distance", distance(totalKm));
        leg.put("duration", duration(s, totalKm));
        leg.put("start_location", point(o[0], o[1]));
        leg.put("end_location", point(d[0], d[1]));
        leg.put("steps", steps);
        return status("OK", "routes", List.of(Map.of("legs", List.of(leg))));
    }

    private static Map<String, Object> point(double lat, double lng) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("lat", lat);
        m.put("lng", lng);
        return m;
    }

    private static Map<String, Object> distance(double km) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("text", km < 1 ? Math.round(km * 1000) + " m" : Store.fmt(Math.round(km * 10) / 10.0) + " km");
        m.put("value", Math.round(km * 1000));
        return m;
    }

    private static Map<String, Object> duration(Store s, double km) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("text", s.minutes(km));
        m.put("value", Math.round(km / s.speedKmh * 3600));
        return m;
    }

    private static String status(String status, String key, List<Object> items) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, items);
        m.put("status", status);
        return Json.write(m);
    }

    /** Google's encoded-polyline format (1e5 precision, zig-zag, 5-bit chunks + 63). */
    static String encode(List<double[]> pts) {
        StringBuilder b = new StringBuilder();
        long pLat = 0, pLng = 0;
        for (double[] pt : pts) {
            long lat = Math.round(pt[0] * 1e5), lng = Math.round(pt[1] * 1e5);
            chunk(lat - pLat, b);
            chunk(lng - pLng, b);
            pLat = lat;
            pLng = lng;
        }
        return b.toString();
    }

    private static void chunk(long v, StringBuilder b) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }
}
