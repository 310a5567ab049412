package com.valrorex.valrorex_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.Activity.TrackRide;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** TrackRide as Booked Ride's Track opens it: the booking's status, the driver and the map, polled every 10 s. */
public class TrackRideTest extends AppTestBase {
    /**
     * Track is reached through the signed-in user's Booked Ride list, so every test here signs in
     * first.
     */
    @Before
    public void signIn() {
        signInSeedUser();
    }

    /** The intent that Track on the booking's row of Booked Ride, opened from the drawer, starts. */
    private static Intent trackIntent(String ref) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = BookedRideTest.openBookedRides(main);
        // The booking's group is found by its reference. Its first child row holds Track.
        int g = RideHistoryTest.group(list, ref);
        list.expandGroup(g);
        list.getExpandableListAdapter().getChildView(g, 0, true, null, list).findViewById(R.id.track).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Kept so marker() can search the map of the open screen.
     */
    private TrackRide shown;

    /** Opens TrackRide; AppTestBase destroys it after the test, which stops its polling. */
    private TrackRide open(Intent in) {
        return shown = Robolectric.buildActivity(TrackRide.class, in).setup().get();
    }

    private static String text(TrackRide t, int id) {
        return ((TextView) t.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no marker has the title, so callers wait for a non-null result.
     */
    private Marker marker(String title) {
        for (Marker m : shown.map.getMarkers()) {
            if (m.getTitle().equals(title)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void showsTheDriverAndFollowsHimEveryTenSeconds() throws Exception {
        String ref = bookSeedUser("B", "");
        control("advance?referanceid=" + ref); // Yousef Ali, 1.6 km away, takes it
        TrackRide t = open(trackIntent(ref));
        assertEquals("Driver Accepted", text(t, R.id.text));
        assertEquals(ref, text(t, R.id.text1));
        assertEquals("Yousef Ali", text(t, R.id.et_drivername));
        assertEquals("RUH 1044", text(t, R.id.et_vehiclenum));
        assertEquals("0551000104", text(t, R.id.et_mobnum));
        assertEquals(View.VISIBLE, t.findViewById(R.id.main).getVisibility());
        assertEquals(new LatLng(LAT, LNG), marker("Pick Up Location").getPosition());
        ImageView photo = (ImageView) t.findViewById(R.id.imageview1);
        Drawable placeholder = photo.getDrawable();
        // Each try moves the main looper's clock on 200 ms.
        waitUntil(() -> { // the driver's photo replaces the placeholder once Picasso's 200 ms batch is handed over
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return photo.getDrawable() != placeholder;
        });

        waitUntil(() -> marker("Driver Location") != null && !t.map.getPolylines().isEmpty());
        LatLng first = marker("Driver Location").getPosition();
        List<LatLng> route = t.map.getPolylines().get(0).getPoints();
        // The route runs from the pickup to the driver.
        assertEquals(new LatLng(LAT, LNG), route.get(0));
        assertEquals(first, route.get(route.size() - 1));

        control("advance?referanceid=" + ref); // on the way; the next poll comes 10 s after the first
        waitUntil(() -> text(t, R.id.text).equals("Driver On The Way") && marker("Driver Location") != null);
        assertNotEquals(first, marker("Driver Location").getPosition());
        // At 1.6 km the arrival time is a fraction of a minute, so it starts with "0.".
        assertTrue(text(t, R.id.text2), text(t, R.id.text2).matches("Hi Sir/Madam, I am on the way will reach in 0\\.[1-9]\\d* minutes"));
        for (int i = 0; i < 4; i++) {
            control("advance?referanceid=" + ref); // the ride goes on and ends
        }
    }

    @Test
    public void anEndedRideShowsItsAlertOnce() throws Exception {
        String ref = bookSeedUser("C", "");
        for (int i = 0; i < 4; i++) {
            control("advance?referanceid=" + ref); // assigned, on the way, on spot, started
        }
        Intent in = trackIntent(ref);
        control("advance?referanceid=" + ref); // ended
        ShadowDialog.reset(); // counts from here: the drawer's screens showed theirs
        TrackRide t = open(in);
        waitUntil(() -> marker("Driver Location") != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("MABROOK!!!", ((TextView) alert.findViewById(R.id.textView1)).getText().toString());
        assertEquals("Your ride ended successfully", ((TextView) alert.findViewById(R.id.textView3)).getText().toString());
        assertEquals("End Ride", text(t, R.id.text));

        // A new marker id shows that a later poll has run. By then there must still be one alert
        // only.
        String firstPoll = marker("Pick Up Location").getId(); // each poll redraws the map
        waitUntil(() -> marker("Pick Up Location") != null && !marker("Pick Up Location").getId().equals(firstPoll));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** The device's Toast: one made on a thread without a Looper throws, as Android's does. */
    @Implements(Toast.class)
    public static class DeviceToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context c, CharSequence text, int duration) {
            // Without a Looper on the calling thread, the toast fails as it does on a device.
            if (Looper.myLooper() == null) {
                throw new RuntimeException("Can't toast on a thread that has not called Looper.prepare()");
            }
            return ShadowToast.makeText(c, text, duration);
        }
    }

    @Test
    @Config(shadows = DeviceToast.class)
    public void aConnectionLostJustAsAPollStartsIsToldOnTheScreen() throws Exception {
        String ref = bookSeedUser("A", "");
        control("advance?referanceid=" + ref);
        Intent in = trackIntent(ref);
        for (int i = 0; i < 4; i++) {
            control("advance?referanceid=" + ref); // the ride ends; this poll will not reach the backend
        }
        LinkedBlockingQueue<Runnable> polls = new LinkedBlockingQueue<>();
        // AsyncTask work is queued here instead of run, so the poll starts only when taken from
        // the queue.
        ShadowPausedAsyncTask.overrideExecutor(polls::add); // the polls run when the test says
        open(in);
        Runnable poll = polls.poll(5, TimeUnit.SECONDS); // the polling thread found the device online
        // The network goes away after the poll has found the device online but before it runs.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A plain thread has no Looper. Under DeviceToast, a toast made there throws, so the
        // message has to reach the main thread.
        Thread worker = new Thread(poll);
        worker.start();
        worker.join();
        // Runs what the poll posted to the main looper before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enable internet connection", ShadowToast.getTextOfLatestToast());
    }
}
