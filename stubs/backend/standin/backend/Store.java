// Stand-in for the app's PHP backend, which cannot be had here: its in-memory data (loaded from seed.json)
// and the small helpers every answer uses (the {"success","message","product"} envelope, distances, numbers).
package standin.backend;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.*;

final class Store {
    static final class User { String id, fname, lname, email, pwd, phone, deviceid, facebookid; }
    static final class Driver { String id, name, phone, vehicle, car, image, busy; double lat, lng; }
    static final class Promo { String code, msg, desc, benefits; double percent, flat; LocalDate expires; int limit; Map<String, Integer> uses = new HashMap<>(); }
    static final class Place { String name, vicinity; double lat, lng; }
    static final class Card { String autoid, userId, brand, alias, name, cardno, expdate, cvc, saved; }
    static final class Order { String id, userId, brand = "", amount = "", payId = ""; boolean store, paid, booked, pageSeen; Card card; }
    static final class Booking {
        String ref, userId, cartype, bktype, promo; Map<String, String> f; int status; // 0,1,3,4,5; 9 ended; -1 cancelled
        Driver driver; Double pLat, pLng, dLat, dLng; long t4, t5; Map<String, Object> totals;
    }

    final Random rnd = new Random();
    final List<User> users = new ArrayList<>();
    final List<Driver> drivers = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    final Map<String, Promo> promos = new LinkedHashMap<>();
    final List<Map<String, Object>> carTypes = new ArrayList<>();
    final Map<String, Map<String, double[]>> fares = new HashMap<>();
    final Map<String, List<String[]>> payMethods = new LinkedHashMap<>(); // method -> {cardtype, image}
    final Map<String, String> codes = new HashMap<>();
    final Set<String> verified = new HashSet<>();
    final List<Booking> bookings = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Card> cards = new ArrayList<>();
    final List<String[]> outbox = new ArrayList<>(), care = new ArrayList<>();
    String smsAccount, smsPassword;
    int latestVersion, next = 1000;
    final byte[] picture = read("picture.png"); // the one placeholder for every picture address
    double nearbyKm, speedKmh;

    @SuppressWarnings("unchecked")
    static Map<String, Object> m(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked")
    static List<Object> l(Object o) { return (List<Object>) o; }
    static String t(Map<String, Object> m, String k) { return str(m.get(k)); }
    static double n(Map<String, Object> m, String k) { return num(m.get(k)); }

    Store() throws Exception {
        Map<String, Object> s = m(Json.parse(new String(read("seed.json"), StandardCharsets.UTF_8)));
        smsAccount = t(m(s.get("sms")), "account");
        smsPassword = t(m(s.get("sms")), "password");
        latestVersion = (int) n(s, "latestVersionCode");
        nearbyKm = n(s, "nearbyKm");
        speedKmh = n(s, "speedKmh");
        for (Object o : l(s.get("carTypes"))) carTypes.add(m(o));
        for (Map.Entry<String, Object> e : m(s.get("fares")).entrySet()) {
            Map<String, double[]> byType = new HashMap<>();
            for (Map.Entry<String, Object> f : m(e.getValue()).entrySet())
                byType.put(f.getKey(), new double[]{n(m(f.getValue()), "minfare"), n(m(f.getValue()), "perkm")});
            fares.put(e.getKey(), byType);
        }
        for (Object o : l(s.get("payMethods"))) {
            List<String[]> cs = new ArrayList<>();
            for (Object c : l(m(o).get("cards"))) cs.add(new String[]{t(m(c), "type"), t(m(c), "image")});
            payMethods.put(t(m(o), "name"), cs);
        }
        for (Object o : l(s.get("drivers"))) {
            Map<String, Object> x = m(o);
            Driver d = new Driver();
            d.id = t(x, "id"); d.name = t(x, "name"); d.phone = t(x, "phone"); d.vehicle = t(x, "vehicle");
            d.car = t(x, "car"); d.image = t(x, "image"); d.lat = n(x, "lat"); d.lng = n(x, "lng");
            drivers.add(d);
        }
        for (Object o : l(s.get("places"))) {
            Place p = new Place();
            p.name = t(m(o), "name"); p.vicinity = t(m(o), "vicinity"); p.lat = n(m(o), "lat"); p.lng = n(m(o), "lng");
            places.add(p);
        }
        for (Object o : l(s.get("users"))) {
            Map<String, Object> x = m(o);
            User u = new User();
            u.id = t(x, "id"); u.fname = t(x, "fname"); u.lname = t(x, "lname"); u.email = t(x, "email");
            u.pwd = t(x, "pwd"); u.phone = t(x, "phone"); u.deviceid = t(x, "deviceid"); u.facebookid = t(x, "facebookid");
            users.add(u);
        }
        for (Object o : l(s.get("promos"))) {
            Map<String, Object> x = m(o);
            Promo p = new Promo();
            p.code = t(x, "code"); p.msg = t(x, "msg"); p.desc = t(x, "desc"); p.benefits = t(x, "benefits");
            p.percent = n(x, "percent"); p.flat = n(x, "flat"); p.expires = LocalDate.parse(t(x, "expires")); p.limit = (int) n(x, "limit");
            if (x.get("uses") != null) for (Map.Entry<String, Object> e : m(x.get("uses")).entrySet()) p.uses.put(e.getKey(), (int) num(e.getValue()));
            promos.put(p.code.toUpperCase(Locale.ROOT), p);
        }
    }

    /** seed.json or picture.png, from the class path or else the project's stubs/backend. */
    private static byte[] read(String name) throws Exception {
        InputStream in = Store.class.getResourceAsStream(name);
        if (in != null) try (in) { return in.readAllBytes(); }
        List<File> tries = new ArrayList<>();
        if (name.equals("seed.json") && System.getProperty("standin.seed") != null) tries.add(new File(System.getProperty("standin.seed")));
        String rel = "stubs/backend/standin/backend/" + name;
        tries.add(new File(rel));
        try {
            File f = new File(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; f != null; f = f.getParentFile()) tries.add(new File(f, rel));
        } catch (Exception ignored) { }
        for (File f : tries) if (f.isFile()) return Files.readAllBytes(f.toPath());
        throw new IllegalStateException(name + " not found (seed.json: set -Dstandin.seed=...)");
    }

    static String str(Object o) { return o == null ? "" : o instanceof Double && (Double) o % 1 == 0 ? String.valueOf(((Double) o).longValue()) : o.toString(); }
    static double num(Object o) { return o == null ? 0 : o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString()); }

    String newId() { return String.valueOf(++next); }

    User user(String id) { for (User u : users) if (u.id.equals(id)) return u; return null; }
    User userByEmail(String e) { for (User u : users) if (u.email.equalsIgnoreCase(e.trim())) return u; return null; }
    User userByPhone(String p) { for (User u : users) if (!p.isEmpty() && u.phone.equals(p.trim())) return u; return null; }
    Booking booking(String ref) { for (Booking b : bookings) if (b.ref.equals(ref)) return b; return null; }
    Promo promo(String code) { return code == null ? null : promos.get(code.trim().toUpperCase(Locale.ROOT)); }
    boolean expired(Promo p) { return p.expires.isBefore(LocalDate.now()); }
    int uses(Promo p, String userId) { return p.uses.getOrDefault(userId, 0); }
    /** The promo if it can still be used by that user, else null. */
    Promo usable(String code, String userId) {
        Promo p = promo(code);
        return p == null || expired(p) || uses(p, userId) >= p.limit ? null : p;
    }
    static double discounted(Promo p, double fare) { return Math.max(0, p.flat > 0 ? fare - p.flat : fare * (100 - p.percent) / 100); }

    /** The last card the user saved, or null. */
    Card lastCard(String userId) { Card c = null; for (Card k : cards) if (k.userId.equals(userId)) c = k; return c; }

    // ---- answers ----
    static Map<String, Object> row(String... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }
    static String answer(String success, String message, List<Map<String, Object>> product) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", success);
        m.put("message", message);
        if (product != null) m.put("product", product);
        return Json.write(m);
    }
    static String fail(String message) { return answer("0", message, null); }
    static String one(String success, String message, Map<String, Object> r) { return answer(success, message, List.of(r)); }
    static String list(List<Map<String, Object>> rows, String message, String none) { return rows.isEmpty() ? fail(none) : answer("1", message, rows); }

    // ---- geometry and numbers ----
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.PI / 180, dLat = (lat2 - lat1) * r, dLng = (lng2 - lng1) * r;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
    static Double dbl(String s) {
        try { double d = Double.parseDouble(s.trim()); return Double.isNaN(d) || Double.isInfinite(d) ? null : d; } catch (Exception e) { return null; }
    }
    /** "lat,lng" as two numbers, or null. */
    static double[] latLng(String s) {
        String[] p = s == null ? new String[0] : s.split(",");
        if (p.length != 2 || dbl(p[0]) == null || dbl(p[1]) == null) return null;
        return new double[]{dbl(p[0]), dbl(p[1])};
    }
    static String fmt(double d) { return new BigDecimal(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }
    /**
     * Google writes one minute as "1 min" and long trips in hours ("1 hour 30 mins"), but this
     * always gives plural minutes of at least one, so a zero-length route reads "1 mins" and 90
     * minutes reads "90 mins".
     */
    String minutes(double km) { return Math.max(1, Math.round(km / speedKmh * 60)) + " mins"; }
    static boolean blank(String s) { return s == null || s.trim().isEmpty() || s.trim().equalsIgnoreCase("null"); }
}
