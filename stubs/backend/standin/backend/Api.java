// Stand-in for the app's PHP backend (api/<name>.php), which cannot be had here: accounts, fares, promo codes,
// bookings, rides and offers, each answer computed from the posted form fields and the in-memory data.
package standin.backend;

import standin.backend.Store.*;

import java.util.*;

final class Api {
    private Api() { }

    static final String[] TRACKING = {"Booking Confirmed", "Driver Accepted", "", "Driver On The Way", "Driver On spot", "Start Ride"};

    static String tracking(Booking b) { return b.status == 9 ? "End Ride" : b.status < 0 ? "Cancelled" : TRACKING[b.status]; }

    static String handle(Store s, String name, Map<String, String> p, String base) {
        String uid = p.getOrDefault("userid", "");
        switch (name) {
            case "signup_create_sms_verfication_code": {
                String mob = p.getOrDefault("mobileno", "").trim();
                if (mob.isEmpty()) return Store.fail("Please enter your mobile number");
                if (s.userByPhone(mob) != null) return Store.fail("This mobile number is already registered");
                String code = String.valueOf(1000 + s.rnd.nextInt(9000));
                s.codes.put(mob, code);
                s.verified.remove(mob);
                return Store.one("1", "Verification code created", Store.row("result", "Your verification code is " + code));
            }
            case "encode_sms": {
                String in = p.getOrDefault("input", "");
                if (in.isEmpty()) return Store.fail("Nothing to encode");
                return Store.one("1", "Encoded", Store.row("result", Gateways.encode(in)));
            }
            case "verify_code": {
                String mob = p.getOrDefault("mobileno", "").trim(), kept = s.codes.get(mob);
                if (kept == null || !kept.equals(p.getOrDefault("code", "").trim())) return Store.fail("SMS verification code mismatched");
                s.verified.add(mob);
                return Store.answer("1", "Mobile number verified", null);
            }
            case "rgisteration": {
                String email = p.getOrDefault("email", "").trim(), phone = p.getOrDefault("phone", "").trim();
                if (email.isEmpty()) return Store.fail("Please enter your email");
                if (s.userByEmail(email) != null) return Store.fail("This email is already registered");
                if (s.userByPhone(phone) != null) return Store.fail("This mobile number is already registered");
                if (!s.verified.contains(phone) || !p.getOrDefault("verifycode", "").trim().equals(s.codes.get(phone)))
                    return Store.fail("The mobile number is not verified");
                User u = new User();
                do u.id = String.valueOf(100000 + s.rnd.nextInt(900000)); while (s.user(u.id) != null);
                u.fname = p.getOrDefault("fname", ""); u.lname = p.getOrDefault("lname", ""); u.email = email;
                u.pwd = p.getOrDefault("pwd", ""); u.phone = phone; u.deviceid = p.getOrDefault("deviceid", "");
                u.facebookid = "2".equals(p.get("key")) ? p.getOrDefault("facebookid", "") : "";
                s.users.add(u);
                s.codes.remove(phone);
                s.verified.remove(phone);
                return Store.one("1", "Registered successfully", Store.row("fname", u.fname, "lname", u.lname, "email", u.email,
                        "pass", u.pwd, "phone", u.phone, "randamno", u.id, "status", "1", "deviceid", u.deviceid));
            }
            case "login": {
                User u = s.userByEmail(p.getOrDefault("email", ""));
                if (u == null || u.pwd.isEmpty() || !u.pwd.equals(p.get("pwd"))) return Store.fail("Invalid email or password");
                return Store.one("1", "Logged in", account(s, u, false));
            }
            case "fb_login": {
                String fb = p.getOrDefault("facebookid", "").trim();
                for (User u : s.users) if (!fb.isEmpty() && fb.equals(u.facebookid)) return Store.one("1", "Logged in", account(s, u, true));
                return Store.fail("No account is linked to this Facebook login, please sign up");
            }
            case "forgot_password": {
                User u = s.userByEmail(p.getOrDefault("email", ""));
                if (u == null) return Store.fail("This email is not registered");
                return Store.answer("1", "Your password has been sent to " + u.email, null);
            }
            case "show_nearest_drivers": {
                Double lat = Store.dbl(p.getOrDefault("latitude", "")), lng = Store.dbl(p.getOrDefault("longitude", ""));
                if (lat == null || lng == null) return Store.fail("Your location is unknown");
                List<Driver> near = new ArrayList<>();
                for (Driver d : s.drivers) if (d.busy == null && Store.km(lat, lng, d.lat, d.lng) <= s.nearbyKm) near.add(d);
                near.sort(Comparator.comparingDouble(d -> Store.km(lat, lng, d.lat, d.lng)));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Driver d : near) {
                    double km = Store.km(lat, lng, d.lat, d.lng);
                    rows.add(Store.row("driverid", d.id, "drivername", d.name, "latitude", String.valueOf(d.lat),
                            "longitude", String.valueOf(d.lng), "distance", Store.fmt(km) + " km", "duration", s.minutes(km)));
                }
                return Store.list(rows, "Drivers near you", "No drivers near you");
            }
            case "car_type": {
                String bt = p.getOrDefault("booking_type", "").trim();
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> c : s.carTypes) {
                    Map<String, double[]> f = s.fares.get(Store.str(c.get("letter")));
                    if (bt.isEmpty() || f != null && f.containsKey(bt))
                        rows.add(Store.row("cartype", Store.str(c.get("letter")), "carname", Store.str(c.get("name")), "carimage", base + c.get("picture")));
                }
                return Store.list(rows, "Car types", "No car types for this booking type");
            }
            case "get_fare": {
                double[] f = fare(s, p.getOrDefault("category", ""), p.getOrDefault("booking_type", ""));
                if (f == null) return Store.fail("No fare for this car type");
                return Store.one("1", "Fare", Store.row("minfare", Store.fmt(f[0]), "perkm", Store.fmt(f[1])));
            }
            case "check_discountfare": {
                Double fare = Store.dbl(p.getOrDefault("estfare", ""));
                if (fare == null || fare < 0) return Store.fail("Invalid fare");
                Promo pr = Store.blank(p.get("promocode")) ? null : s.usable(p.get("promocode"), uid);
                if (pr == null) return Store.answer("2", "No promo code applied", null);
                return Store.one("5", "Promo code " + pr.code + " applied", Store.row("disfare", Store.fmt(Store.discounted(pr, fare))));
            }
            case "check_valid_promocodes": {
                if (s.user(uid) == null) return Store.answer("6", "Please sign in or sign up", null);
                Promo pr = s.promo(p.get("procode"));
                if (pr == null) return Store.answer("5", "Invalid promo code", null);
                if (s.expired(pr)) return Store.answer("4", "This promo code has expired", null);
                if (s.uses(pr, uid) >= pr.limit) return Store.answer("3", "You have crossed your limits", null);
                return Store.answer("1", "Promo code applied", null);
            }
            case "pay_type": {
                String m = p.getOrDefault("paymethod", "").trim();
                List<Map<String, Object>> rows = new ArrayList<>();
                if (m.isEmpty()) {
                    for (String k : s.payMethods.keySet()) rows.add(Store.row("paymethod", k));
                    return Store.list(rows, "Pay methods", "No pay methods");
                }
                for (Map.Entry<String, List<String[]>> e : s.payMethods.entrySet())
                    if (e.getKey().equalsIgnoreCase(m)) for (String[] c : e.getValue()) rows.add(Store.row("paytype", c[0], "paytypeimg", base + c[1]));
                return Store.list(rows, "Card types", "No card types for " + m);
            }
            case "orderid": {
                if (s.user(uid) == null) return Store.fail("Please sign in");
                Order o = new Order();
                o.id = "OR" + s.newId();
                o.userId = uid;
                s.orders.put(o.id, o);
                return Store.one("1", "Order created", Store.row("orderid", o.id));
            }
            case "payorderid": {
                String ct = p.getOrDefault("cardtype", "").trim();
                Order found = null;
                for (Order o : s.orders.values())
                    if (o.userId.equals(uid) && o.paid && !o.booked && (ct.isEmpty() || o.brand.isEmpty() || o.brand.equalsIgnoreCase(ct))) found = o;
                if (found == null) return Store.fail("No payment was made");
                return Store.one("1", "Payment found", Store.row("orderid", found.id, "autoid", found.card == null ? "0" : found.card.autoid));
            }
            case "saved_cards": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Card c : s.cards)
                    if (c.userId.equals(uid)) rows.add(Store.row("brand", c.brand, "alias", c.alias, "name", c.name, "cvc", c.cvc,
                            "expdate", c.expdate, "cardno", c.cardno, "autoid", c.autoid));
                return Store.list(rows, "Saved cards", "No saved cards");
            }
            case "booking": return book(s, p);
            case "get_booked_ride_list_datas": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Booking b : s.bookings) {
                    if (!b.userId.equals(uid) || b.status < 0 || b.status == 9) continue;
                    Driver d = b.driver;
                    rows.add(Store.row("referanceid", b.ref, "picklocation", b.f.get("picklocation"), "droplocation", b.f.get("droplocation"),
                            "pickdate", b.f.get("pickdate"), "picktime", b.f.get("picktime"), "driverid", d == null ? "" : d.id,
                            "drivername", d == null ? "" : d.name, "phonenum", d == null ? "" : d.phone, "vehicleno", d == null ? "" : d.vehicle,
                            "bstatus", String.valueOf(b.status), "tracking", tracking(b), "picklatitude", b.f.get("picklatitude"),
                            "picklongtitude", b.f.get("picklongtitude"), "orderid", or(b.f.get("orderid")), "far", or(b.f.get("far")),
                            "image", d == null ? "null" : base + d.image));
                }
                return Store.list(rows, "Booked rides", "You have no booked rides");
            }
            case "cancel_ride": {
                Booking b = s.booking(p.getOrDefault("referanceid", "").trim());
                if (b == null || !b.userId.equals(uid)) return Store.fail("No such booking");
                if (b.status < 0 || b.status >= 5) return Store.fail("This ride can no longer be cancelled");
                b.status = -1;
                if (b.driver != null) b.driver.busy = null;
                return Store.answer("1", "Your ride has been cancelled", null);
            }
            case "track_ride": {
                Booking b = s.booking(p.getOrDefault("referanceid", "").trim());
                if (b == null || !uid.isEmpty() && !b.userId.equals(uid)) return Store.fail("No such booking");
                if (b.status < 0) return Store.fail("This booking was cancelled");
                Driver d = b.driver;
                if (d != null && (b.status == 1 || b.status == 3)) Gateways.move(d, b.pLat, b.pLng);
                if (d != null && b.status == 5 && b.dLat != null) Gateways.move(d, b.dLat, b.dLng);
                return Store.one("1", "Tracking", Store.row("tracking", tracking(b), "latitude", d == null ? "" : String.valueOf(d.lat),
                        "longitude", d == null ? "" : String.valueOf(d.lng)));
            }
            case "get_ride_history_list_datas": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Booking b : s.bookings) if (b.userId.equals(uid) && b.status == 9) rows.add(b.totals);
                return Store.list(rows, "Ride history", "You have no past rides");
            }
            case "applied_coupon": {
                Promo pr = s.promo(p.get("coupon"));
                if (pr == null) return Store.fail("No such coupon");
                return Store.one("1", "Coupon", Store.row("promo_message", pr.code + ": " + pr.msg + " - " + pr.desc));
            }
            case "get_offer_details": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Promo pr : s.promos.values())
                    if (!s.expired(pr)) rows.add(Store.row("procode", pr.code, "msg", pr.msg, "prodesc", pr.desc,
                            "usecount", String.valueOf(s.uses(pr, uid)), "totalcount", String.valueOf(pr.limit),
                            "expdate", pr.expires.toString(), "amt", Store.fmt(pr.flat > 0 ? pr.flat : pr.percent), "benifts", pr.benefits));
                return Store.list(rows, "Offers", "No offers right now");
            }
            case "customer_care": {
                String msg = p.getOrDefault("message2", "").trim();
                if (msg.isEmpty()) return Store.fail("The feedback message is empty");
                if (s.user(p.getOrDefault("userid2", "")) == null) return Store.fail("Please sign in to send feedback");
                s.care.add(new String[]{p.get("userid2"), p.getOrDefault("deviceid2", ""), msg});
                return Store.answer("1", "Thank you, customer care will contact you shortly", null);
            }
            case "check_version": {
                Double v = Store.dbl(p.getOrDefault("ver_code", ""));
                if (v == null || v < s.latestVersion) return Store.answer("1", "A new version (" + s.latestVersion + ") is available", null);
                return Store.answer("0", "You have the latest version", null);
            }
            default: return null;
        }
    }

    static String or(String v) { return v == null || v.isEmpty() ? "null" : v; }

    static double[] fare(Store s, String car, String bookingType) {
        Map<String, double[]> f = s.fares.get(car.trim());
        return f == null ? null : f.get(bookingType.trim().isEmpty() ? "now" : bookingType.trim());
    }

    private static Map<String, Object> account(Store s, User u, boolean withEmail) {
        Card c = s.lastCard(u.id);
        Map<String, Object> r = Store.row("randamno", u.id);
        if (withEmail) r.put("email", u.email);
        r.putAll(Store.row("fname", u.fname, "lname", u.lname, "phone", u.phone, "ctype", c == null ? "" : c.brand,
                "cnumber", c == null ? "" : c.cardno, "cvdate", c == null ? "" : c.saved, "cedate", c == null ? "" : c.expdate,
                "ccnumber", c == null ? "" : c.cvc));
        return r;
    }

    private static String book(Store s, Map<String, String> p) {
        String uid = p.getOrDefault("userid", "");
        if (s.user(uid) == null) return Store.fail("Please sign in to book a ride");
        Double pLat = Store.dbl(p.getOrDefault("picklatitude", "")), pLng = Store.dbl(p.getOrDefault("picklongtitude", ""));
        if (p.getOrDefault("picklocation", "").trim().isEmpty() || pLat == null || pLng == null) return Store.fail("Please choose a pickup location");
        String car = p.getOrDefault("cartype", "").trim();
        if (!s.fares.containsKey(car)) return Store.fail("Please choose a car type");
        String oid = p.getOrDefault("orderid", "").trim();
        Order o = Store.blank(oid) ? null : s.orders.get(oid);
        if (!Store.blank(oid) && (o == null || !o.userId.equals(uid) || o.booked)) return Store.fail("Unknown order " + oid);
        String auto = p.getOrDefault("autoid", "").trim();
        if (!Store.blank(auto) && !auto.equals("0") && !ownsCard(s, uid, auto)) return Store.fail("Unknown card");
        Booking b = new Booking();
        b.ref = "RF" + s.newId();
        b.userId = uid;
        b.f = new HashMap<>(p);
        b.cartype = car;
        b.bktype = p.getOrDefault("bktype", "now");
        b.pLat = pLat; b.pLng = pLng;
        b.dLat = Store.dbl(p.getOrDefault("droplatitude", "")); b.dLng = Store.dbl(p.getOrDefault("droplongtitude", ""));
        if (b.dLat == null || b.dLng == null) b.dLat = b.dLng = null;
        Promo pr = Store.blank(p.get("promo")) ? null : s.usable(p.get("promo"), uid);
        if (pr != null) { pr.uses.merge(uid, 1, Integer::sum); b.promo = pr.code; }
        if (o != null) o.booked = true;
        s.bookings.add(b);
        String msg = "Your booking " + b.ref + " is confirmed on " + p.getOrDefault("pickdate", "") + " " + p.getOrDefault("picktime", "");
        return Store.one("1", msg, Store.row("bstatus", "0", "referanceid", b.ref, "message", msg));
    }

    private static boolean ownsCard(Store s, String uid, String autoid) {
        for (Card c : s.cards) if (c.userId.equals(uid) && c.autoid.equals(autoid)) return true;
        return false;
    }

    /** Ends a ride: its totals from the fare table, the trip and the promo. */
    static void end(Store s, Booking b) {
        Double posted = Store.dbl(b.f.getOrDefault("distance", ""));
        double km = posted != null && posted > 0 ? posted : b.dLat == null ? 0 : Store.km(b.pLat, b.pLng, b.dLat, b.dLng);
        double[] f = fare(s, b.cartype, b.bktype);
        if (f == null) f = fare(s, b.cartype, "now");
        double total = f[0] + f[1] * km;
        Promo pr = s.promo(b.promo);
        double disc = pr == null ? total : Store.discounted(pr, total);
        long wait = b.t5 > b.t4 ? Math.round((b.t5 - b.t4) / 60000.0) : 0;
        b.status = 9;
        String fn = b.f.getOrDefault("fname", "").trim();
        b.totals = Store.row("fname", fn.isEmpty() ? s.user(b.userId).fname : fn, "picklocation", b.f.get("picklocation"),
                "droplocation", b.f.get("droplocation"), "pickdate", b.f.get("pickdate"), "picktime", b.f.get("picktime"),
                "tracking", "End Ride", "totalfar", Store.fmt(total), "referanceid", b.ref, "totduration", s.minutes(km),
                "totdistance", Store.fmt(km) + " km", "waitingtime", wait + " mins", "promo_code", pr == null ? "null" : pr.code,
                "total", Store.fmt(total), "discount_total", Store.fmt(disc));
    }
}
