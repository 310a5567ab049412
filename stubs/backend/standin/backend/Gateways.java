// Stand-in for the outside gateways the app uses, which cannot be had here: the SMS gateway (msgSend.php, with
// the backend's message encoding), the card payment gateway (its order page and accept/exception answers), and
// the stand-in's own control entry (/control/...) doing what the driver's app and the paying customer would do.
package standin.backend;

import standin.backend.Store.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

final class Gateways {
    private Gateways() { }

    // ---- SMS: the text travels as hex of its UTF-16 code units, four digits a character ----
    static String encode(String text) {
        StringBuilder b = new StringBuilder();
        for (char c : text.toCharArray()) b.append(String.format("%04X", (int) c));
        return b.toString();
    }

    static String decode(String hex) {
        if (hex.length() % 4 != 0 || !hex.matches("[0-9A-Fa-f]*")) return null;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 4) b.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
        return b.toString();
    }

    /** Answers the gateway's plain-text code: 1 sent, 2 bad account, 3 no numbers, 4 no message, 17 message not encoded. */
    static String sms(Store s, Map<String, String> p) {
        if (!s.smsAccount.equals(p.get("mobile")) || !s.smsPassword.equals(p.get("password"))) return "2";
        String numbers = p.getOrDefault("numbers", "").trim(), msg = p.getOrDefault("msg", "").trim();
        if (numbers.isEmpty()) return "3";
        if (msg.isEmpty()) return "4";
        String text = decode(msg);
        if (text == null) return "17";
        // Messages are only queued in the outbox, to be read back through /control/sms, unlike the
        // real gateway, which sends each text to its phone.
        for (String n : numbers.split(",")) if (!n.trim().isEmpty()) s.outbox.add(new String[]{n.trim(), text});
        return "1";
    }

    static String digits(String n) { return n == null ? "" : n.replaceAll("\\D", "").replaceFirst("^0+", ""); }

    // ---- payment gateway ----
    /** PARAMETERS.PARAMPLUS ("orderid=..&userid=..", encoded or not) and the top-level fields, first match wins. */
    static String field(Map<String, String> p, String name) {
        for (String k : new String[]{"PARAMETERS.PARAMPLUS", "PARAMPLUS"}) {
            String plus = p.get(k);
            if (plus == null) continue;
            for (Map.Entry<String, String> e : Backend.params(plus.contains("=") ? plus : Backend.dec(plus)).entrySet())
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue();
        }
        for (Map.Entry<String, String> e : p.entrySet()) if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue();
        return "";
    }

    static String payPage(Store s, Map<String, String> p, String base) {
        String oid = field(p, "orderid"), uid = field(p, "userid");
        if (uid.isEmpty() && s.orders.containsKey(oid)) uid = s.orders.get(oid).userId;
        String accept = p.getOrDefault("PARAMETERS.ACCEPTURL", ""), exception = p.getOrDefault("PARAMETERS.EXCEPTIONURL", "");
        if (accept.isEmpty()) accept = base + "/pay/accept";
        if (exception.isEmpty()) exception = base + "/pay/exception";
        String next, title;
        if (oid.isEmpty() || p.getOrDefault("ACCOUNT.PSPID", "").isEmpty() || s.user(uid) == null) {
            next = exception + "?STATUS=0&NCERROR=50001111&orderID=" + enc(oid);
            title = "Payment request refused: missing shop, order or customer";
        } else {
            Order o = s.orders.computeIfAbsent(oid, k -> new Order());
            o.id = oid;
            o.userId = uid;
            o.pageSeen = true;
            o.brand = p.getOrDefault("CARD.BRAND", o.brand);
            o.store = p.getOrDefault("ALIAS.STOREPERMANENTLY", "").trim().matches("(?i)1|y|yes|true");
            String amount = field(p, "amount");
            if (amount.isEmpty()) amount = field(p, "fare");
            if (!amount.isEmpty()) o.amount = amount;
            settle(s, o, p);
            next = accept + "?orderID=" + enc(oid) + "&STATUS=" + (o.paid ? "5" : "222") + "&PAYID=" + o.payId
                    + "&NCERROR=0&BRAND=" + enc(o.brand) + "&orderid=" + enc(oid) + "&userid=" + enc(uid);
            title = "Order " + oid + " (" + o.brand + "): " + (o.paid ? "paid" : "not paid");
        }
        String href = next.replace("&", "&amp;").replace("\"", "&quot;");
        // This page asks for no card details and forwards after one second, with the order's paid
        // state set beforehand through /control/pay. A real gateway's order page takes the card
        // from the customer before it redirects.
        return "<html><head><title>Payment</title><meta http-equiv=\"refresh\" content=\"1;url=" + href + "\"></head><body><h3>"
                + title.replace("<", "&lt;") + "</h3><a id=\"continue\" href=\"" + href + "\">Continue</a></body></html>";
    }

    static String enc(String v) { return URLEncoder.encode(v, StandardCharsets.UTF_8); }

    static String payResult(Store s, Map<String, String> p) {
        Order o = s.orders.get(field(p, "orderid"));
        if (o == null || !o.pageSeen) return Store.fail("Payment failed: unknown order");
        if (!o.paid) return Store.one("2", "Payment not completed", Store.row("STATUS", "222", "message", "Your payment was not completed"));
        settle(s, o, p);
        return Store.one("1", "Payment accepted", Store.row("amount", o.amount.isEmpty() ? "0" : o.amount, "PAYID", o.payId,
                "orderID", o.id, "STATUS", "5", "NCERROR", "0"));
    }

    /** A paid order of a page asking to store the card keeps that card for the user (once). */
    private static void settle(Store s, Order o, Map<String, String> p) {
        if (!o.paid || !o.store || !o.pageSeen || o.card != null || o.userId == null) return;
        User u = s.user(o.userId);
        Card c = new Card();
        c.autoid = s.newId();
        c.userId = o.userId;
        c.brand = o.brand.isEmpty() ? "VISA" : o.brand;
        c.alias = "AL" + c.autoid;
        String no = p.getOrDefault("cardno", "4111111111111111").replaceAll("\\D", "");
        c.cardno = "XXXXXXXXXXXX" + no.substring(Math.max(0, no.length() - 4));
        c.name = p.getOrDefault("name", u == null ? "" : (u.fname + " " + u.lname).trim());
        c.expdate = p.getOrDefault("expdate", new SimpleDateFormat("MM/yy").format(new Date(System.currentTimeMillis() + 3L * 365 * 86400000)));
        c.cvc = "XXX";
        c.saved = new SimpleDateFormat("MM/yy").format(new Date());
        s.cards.add(c);
        o.card = c;
    }

    // ---- driver movement ----
    /** Moves the driver 40% of the way (at least 200 m) toward the point. */
    static void move(Driver d, double lat, double lng) {
        double km = Store.km(d.lat, d.lng, lat, lng), f = km <= 0.2 ? 1 : Math.max(0.4, 0.2 / km);
        d.lat += (lat - d.lat) * f;
        d.lng += (lng - d.lng) * f;
    }

    // ---- control entry (not called by the app) ----
    static String control(Store s, String what, Map<String, String> p) {
        List<Map<String, Object>> rows = new ArrayList<>();
        switch (what) {
            case "advance": {
                Booking b = s.booking(p.getOrDefault("referanceid", "").trim());
                if (b == null) return Store.fail("No such booking");
                if (b.status < 0 || b.status == 9) return Store.fail("Booking " + b.ref + " is already " + Api.tracking(b));
                if (b.status == 0) {
                    Driver best = null;
                    for (Driver d : s.drivers)
                        if (d.busy == null && d.car.equals(b.cartype) && (best == null || Store.km(b.pLat, b.pLng, d.lat, d.lng) < Store.km(b.pLat, b.pLng, best.lat, best.lng))) best = d;
                    if (best == null) return Store.fail("No free driver of car type " + b.cartype);
                    best.busy = b.ref;
                    b.driver = best;
                    b.status = 1;
                } else if (b.status == 1) b.status = 3;
                else if (b.status == 3) { b.status = 4; b.driver.lat = b.pLat; b.driver.lng = b.pLng; b.t4 = System.currentTimeMillis(); }
                else if (b.status == 4) { b.status = 5; b.t5 = System.currentTimeMillis(); }
                else {
                    if (b.dLat != null) { b.driver.lat = b.dLat; b.driver.lng = b.dLng; }
                    b.driver.busy = null;
                    Api.end(s, b);
                }
                return Store.one("1", Api.tracking(b), Store.row("referanceid", b.ref, "bstatus", b.status == 9 ? "ended" : String.valueOf(b.status),
                        "tracking", Api.tracking(b), "driverid", b.driver.id, "drivername", b.driver.name));
            }
            case "pay": {
                String oid = p.getOrDefault("orderid", "").trim();
                if (oid.isEmpty()) return Store.fail("orderid needed");
                Order o = s.orders.computeIfAbsent(oid, k -> new Order());
                o.id = oid;
                if (o.userId == null) o.userId = p.getOrDefault("userid", "");
                if (p.containsKey("amount")) o.amount = p.get("amount");
                if (!o.paid) { o.paid = true; o.payId = "PAY" + s.newId(); }
                settle(s, o, p);
                return Store.one("1", "Order " + oid + " marked paid", Store.row("orderid", oid, "PAYID", o.payId,
                        "autoid", o.card == null ? "" : o.card.autoid));
            }
            case "sms": {
                String want = digits(p.get("mobile"));
                for (String[] m : s.outbox)
                    if (want.isEmpty() || digits(m[0]).endsWith(want) || want.endsWith(digits(m[0]))) rows.add(Store.row("mobile", m[0], "msg", m[1]));
                return Store.list(rows, "Outbox", "No messages");
            }
            case "version": {
                Double v = Store.dbl(p.getOrDefault("code", ""));
                if (v != null) s.latestVersion = v.intValue();
                return Store.answer("1", "Newest version code " + s.latestVersion, null);
            }
            case "care": {
                for (String[] m : s.care) rows.add(Store.row("userid", m[0], "deviceid", m[1], "message", m[2]));
                return Store.list(rows, "Customer care messages", "No messages");
            }
            default: return null;
        }
    }
}
