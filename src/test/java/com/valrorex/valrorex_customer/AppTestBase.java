package com.valrorex.valrorex_customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import standin.backend.Backend;

/**
 * What every test of the app shares: the backend stand-in on a free loopback port with the app's
 * settings pointed at it, a guest in pickup mode, and the device's part (a location fix in Riyadh
 * and the address its geocoder gives for it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.DeviceGeocoder.class)
public abstract class AppTestBase {
    /**
     * This is the device's last known GPS location. bookSeedUser posts the same point as the
     * pickup.
     */
    protected static final double LAT = 24.7136, LNG = 46.6753;
    protected static final String STREET = "King Fahd Road";
    /** The seeded user of stubs/backend/standin/backend/seed.json. */
    protected static final String USER_ID = "482913", USER_EMAIL = "sara@example.com", USER_PWD = "secret1";

    /**
     * The backend is static, so it is started once and shared by every test in this sandbox.
     * Bookings and saved cards from earlier tests stay on it.
     */
    protected static Backend backend;
    protected static String server;
    protected Application app;

    @Before
    public void startBackendAndDevice() {
        if (backend == null) {
            // Port 0 lets the system pick a free loopback port.
            backend = Backend.start(0);
        }
        server = "http://127.0.0.1:" + backend.port() + "/";
        // Tests redirect CommonFunction.api to a dead port or to replying(). Setting every address
        // again here undoes that before the next test.
        CommonFunction.api = server + "api/";
        CommonFunction.php_SMS = server + "sms/msgSend.php";
        CommonFunction.pay_api = server + "pay/orderstandard?";
        CommonFunction.pay_accept_url = server + "pay/accept";
        CommonFunction.pay_exception_url = server + "pay/exception";
        CommonFunction.GOOGLE_NEAR_PLACES_DETAILS_URL = server + "maps/api/place/nearbysearch/json?";
        CommonFunction.GOOGLE_PLACES_SEARCH_URL = server + "maps/api/place/textsearch/json?";
        CommonFunction.DIRECTIONS_URL = server + "maps/api/directions/";

        // the app keeps its flow in statics, which outlive one test in the same sandbox
        CommonFunction.Str_status = "0";
        CommonFunction.Str_userId = "";
        CommonFunction.Str_fbImage = null;
        CommonFunction.INTENT_ID = 0;
        CommonFunction.chk_login = 0;
        CommonFunction.chk_signup = 0;
        CommonFunction.STR_COUPON = null;
        MainActivity.str_cartype = "";

        app = RuntimeEnvironment.getApplication();
        // The callbacks are registered on each test's application. live and snackbars belong to
        // this test instance.
        app.registerActivityLifecycleCallbacks(screens);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        // The last known location is only given while location and the GPS provider are enabled.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, STREET);
        address.setSubLocality("Al Olaya");
        address.setLocality("Riyadh");
        address.setCountryName("Saudi Arabia");
        // The shadow geocoder returns this list for any coordinates.
        DeviceGeocoder.addresses = Collections.singletonList(address);
    }

    /** The screens a test opened and did not destroy; see {@link #destroyScreens()}. */
    private final List<Activity> live = new ArrayList<>();
    /**
     * The text of each Snackbar the screens put up, in order. The support library drops a Snackbar
     * queued behind one it is still hiding once nothing holds it any more, so a message shown twice
     * at once may be on the screen for no moment that a test can see.
     */
    protected final List<String> snackbars = new ArrayList<>();
    /**
     * This records the screens to destroy after the test and the text of each Snackbar as it is
     * attached.
     */
    private final Application.ActivityLifecycleCallbacks screens = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity a, Bundle b) {
            live.add(a);
            ((ViewGroup) a.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                public void onChildViewAdded(View parent, View child) {
                    TextView text = (TextView) child.findViewById(R.id.snackbar_text);
                    // Any other child has no snackbar_text, so findViewById gives null and nothing
                    // is recorded.
                    if (text != null) snackbars.add(text.getText().toString());
                }
                public void onChildViewRemoved(View parent, View child) { }
            });
        }
        public void onActivityDestroyed(Activity a) { live.remove(a); }
        public void onActivityStarted(Activity a) { }
        public void onActivityResumed(Activity a) { }
        public void onActivityPaused(Activity a) { }
        public void onActivityStopped(Activity a) { }
        public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    };

    /**
     * Destroys what the test left open, as the device does with finished screens: until then
     * MainActivity's driver polling thread keeps setting CommonFunction's shared context to its own
     * screen, so later tests' trip preferences would go to this test's application.
     */
    @After
    public void destroyScreens() {
        // lets a Snackbar still showing time out: the support library's SnackbarManager outlives the test
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // This iterates over a copy: each destroy calls onActivityDestroyed, which removes the
        // screen from live while the loop runs.
        for (Activity a : new ArrayList<>(live)) {
            new Instrumentation().callActivityOnDestroy(a);
        }
    }

    /** The device's geocoder: the address the device gives for its location. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * This is static because Robolectric creates the shadow itself; the test sets the list
         * before use. The default gives no address.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored.
            return addresses;
        }
    }

    /** Signs the seeded user in the way LoginActivity stores a login. */
    protected void signInSeedUser() {
        DataBaseHelper db = new DataBaseHelper(app);
        // The insert below uses DataBaseHelper's static database, so the helper is built and
        // CreateTable(2) is called first.
        db.CreateTable(2);
        // The phone is stored with its "+". The profile test only checks the digits that follow
        // it.
        DataBaseHelper.valrorex_customer.execSQL("INSERT INTO Login_Credentials (userid,email,password,status,firstname,lastname,phonenum) VALUES (?,?,?,?,?,?,?)",
                new Object[] {USER_ID, USER_EMAIL, USER_PWD, "1", "Sara", "Ahmed", "+966500000001"});
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the backend. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 s of wall-clock time, because the backend answers on real threads
        // that Robolectric's clock does not drive.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Idling runs whatever the app's threads posted to the main looper. The sleep gives
            // those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs work posted along with the change the condition saw, before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a text view under root shows exactly this text (e.g. a Snackbar's message on a screen). */
    protected static boolean shows(View root, String text) {
        // Only the whole text matches. The search is depth-first over the view tree.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A backend answering each php named with the reply after it, and any other with a malformed reply. */
    protected static String replying(String... phpAndReply) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // "oops" is not JSON, so any php not named gets an answer the app cannot parse.
            String reply = "oops";
            for (int i = 0; i < phpAndReply.length; i += 2) {
                // Matching is on the path's end, so the query string is ignored. The loop does not
                // break, so when two entries match, the later one answers.
                if (x.getRequestURI().getPath().endsWith("/" + phpAndReply[i])) reply = phpAndReply[i + 1];
            }
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            // The length is given, so the reply is not sent chunked.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        // The base has no "api/". With CommonFunction.api set to it, the app's requests still end
        // in "/<php>".
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    /** Calls the backend stand-in's control entry (the driver's app, the payer, the phone's inbox). */
    protected static String control(String pathAndQuery) {
        return fetch(server + "control/" + pathAndQuery);
    }

    /** What a GET of that address answers. */
    protected static String fetch(String url) {
        // Any failure, including an HTTP error status, fails the test.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Posts a form to the backend's api/<php> the way the app does; returns the answer. */
    protected static String post(String php, String... kv) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                // Keys go out as given and values are URL-encoded, with null sent as empty. For
                // example, ("userid","1","fname","A b") becomes "userid=1&fname=A+b". An
                // odd-length kv fails with an AssertionError.
                form.append(i == 0 ? "" : "&").append(kv[i]).append('=')
                        .append(kv[i + 1] == null ? "" : java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            // This posts to CommonFunction.api, so it follows a test that redirected it.
            HttpURLConnection c = (HttpURLConnection) new URL(CommonFunction.api + php).openConnection();
            // Writing a body makes the request a POST.
            c.setDoOutput(true);
            c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Books a ride now for the seed user with the fields CurrentPlanActivity posts (pickup here, drop-off at
     * Kingdom Centre); returns the booking's referanceid.
     */
    protected static String bookSeedUser(String cartype, String promo) {
        // The pickup is STREET at LAT/LNG. bookingid is sent as the text "null".
        String answer = post(CommonFunction.php_BOOKING, "userid", USER_ID, "fname", "Sara", "lname", "Ahmed",
                "picklocation", STREET, "droplocation", "Kingdom Centre", "pickdate", "2024-05-01", "picktime", "10:30 AM",
                "cartype", cartype, "distance", "", "far", "15", "picklatitude", String.valueOf(LAT),
                "picklongtitude", String.valueOf(LNG), "droplatitude", "24.7113", "droplongtitude", "46.6744",
                "bookingid", "null", "orderid", "", "autoid", "", "bktype", "now", "paytype", "(POS) CARD SWIPE", "promo", promo);
        try {
            // Any answer without product[0].referanceid fails, and the answer becomes the failure
            // message.
            return new org.json.JSONObject(answer).getJSONArray("product").getJSONObject(0).getString("referanceid");
        } catch (Exception e) {
            throw new AssertionError(answer, e);
        }
    }
}
