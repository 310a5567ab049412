/*
 * Starts MainActivity as the launcher map screen and checks the pickup flow against the device
 * location, DeviceGeocoder's address list and the backend. start builds the screen and waits for
 * the address and the nearby places. The shared main field lets text, click, next and touchMap act
 * on the current screen; trip reads the trip_details preferences where the pickup is saved, and
 * touchMap feeds the map raw touches. Tests change shared state, such as DeviceGeocoder.addresses,
 * the providers, the network and the backend's version, to reach the failure and update paths.
 */
package com.valrorex.valrorex_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.valrorex.valrorex_customer.Activity.CurrentPlanActivity;
import com.valrorex.valrorex_customer.Activity.LoginActivity;
import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.Activity.SignupActivity;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/** The map screen: start, choosing the pickup, ride now and later, the drawer (its drop-off mode: PlanScreenTest). */
public class MainScreenTest extends AppTestBase {

    /**
     * Set by start or by tests that build the screen themselves; every helper below reads it, so
     * it must be set before any of them is called.
     */
    private MainActivity main;

    /** Starts the launcher screen and waits for the address of the map centre and the places near it. */
    private MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The address text starts as the loading placeholder, so once it has changed and the
        // places list has entries, both lookups have answered.
        waitUntil(() -> !text(R.id.tv_add).equals(main.getString(R.string.tv_AddressisLoading))
                && ((ListView) main.findViewById(R.id.list)).getCount() > 0);
        return main;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private SharedPreferences trip() {
        return app.getSharedPreferences("trip_details", Context.MODE_PRIVATE);
    }

    private LocationManager lm() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each call returns the next one, or
     * null when none is left.
     */
    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    private void touchMap(int action) {
        View mapView = main.getSupportFragmentManager().findFragmentById(R.id.mapView).getView();
        // Sends one event at (10, 10) with down time and event time 0; DOWN, MOVE and UP in turn
        // act as a drag of the map.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    public void launcherCentresOnTheDeviceShowsAddressPlacesDriversAndButtonsAndRegistersForPush() {
        start();
        // The camera target must match the device position LAT, LNG to within 1e-9.
        LatLng centre = MainActivity.map.getCameraPosition().target;
        assertEquals(LAT, centre.latitude, 1e-9);
        assertEquals(LNG, centre.longitude, 1e-9);
        // The address line is area, street, city and country joined by commas without spaces.
        assertEquals("Al Olaya," + STREET + ",Riyadh,Saudi Arabia", text(R.id.tv_add));
        ListView places = (ListView) main.findViewById(R.id.list);
        // Each item of the places list is a Map, and its "name" entry holds the place's name.
        assertEquals("Kingdom Centre", ((Map<?, ?>) places.getItemAtPosition(0)).get("name"));
        for (int id : new int[] {R.id.btn_economy, R.id.btn_business, R.id.btn_suv, R.id.btn_ridenow, R.id.btn_ridelater}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals(main.getString(R.string.tv_WhereShouldPick), text(R.id.tv_search));
        // drivers 101-105 are within 5 km of the device; 106 is not
        waitUntil(() -> MainActivity.map.getMarkers().size() == 5);
        // Push registration leaves a non-empty registration_id in gcm_prefs.
        assertFalse(app.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE).getString("registration_id", "").isEmpty());
    }

    @Test
    public void offersUpdateWhenBackendKnowsNewerVersion() {
        // The backend is told to report a newer version code; the finally block sets it back so
        // later tests do not see the update dialog.
        control("version?code=2");
        try {
            start();
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(update.isShowing());
            // The positive button opens the store's details page for this package through a market
            // URI.
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("market://details?id=" + main.getPackageName(), next().getDataString());
        } finally {
            control("version?code=1");
        }
    }

    @Test
    public void withoutAnAddressThePanelHidesAndSaysWhy() {
        // Each case rebuilds the screen, and the conditions are not reset, so the GPS case still
        // has no addresses and the network case also has GPS off.
        DeviceGeocoder.addresses = Collections.emptyList();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> snackbars.contains(main.getString(R.string.sb_wecant)));
        assertEquals(View.GONE, main.findViewById(R.id.func_layout).getVisibility());

        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> snackbars.contains(main.getString(R.string.cf_sb_GpsOff)));
        assertEquals(View.GONE, main.findViewById(R.id.func_layout).getVisibility());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> snackbars.contains(main.getString(R.string.cf_sb_NoInternet)));
        assertEquals(View.GONE, main.findViewById(R.id.func_layout).getVisibility());
    }

    @Test
    public void zoomedOutTooFarNoAddressIsLookedUp() {
        start();
        // The move and the drain come before the touch, so the release is handled at zoom 9, where
        // the panel hides and no address is looked up.
        MainActivity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(24.7113, 46.6744), 9));
        shadowOf(Looper.getMainLooper()).idle();
        touchMap(MotionEvent.ACTION_UP);
        assertEquals(View.GONE, main.findViewById(R.id.func_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.sb_wecant)));
    }

    @Test
    public void draggingTheMapPicksThePickupThenRideNowOpensThePlan() {
        start();
        touchMap(MotionEvent.ACTION_DOWN);
        touchMap(MotionEvent.ACTION_MOVE);
        // During a drag the panel is INVISIBLE, not GONE as it is when no address is found.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.func_layout).getVisibility());
        MainActivity.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(24.7113, 46.6744)));
        shadowOf(Looper.getMainLooper()).idle();
        // Setting the geocoder's first line before the release makes the lookup on release return
        // the new street.
        DeviceGeocoder.addresses.get(0).setAddressLine(0, "Olaya Street");
        touchMap(MotionEvent.ACTION_UP);
        // The pickup latitude is saved on release, before the address answer arrives; that answer
        // is polled for next.
        assertEquals("24.7113", trip().getString("Pickuplatitude", ""));
        waitUntil(() -> text(R.id.tv_add).contains("Olaya Street"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.func_layout).getVisibility());

        // Without a car type, ride now only toasts; choosing economy then shows btn_economy_hide
        // and sets str_cartype to "C".
        click(R.id.btn_ridenow);
        assertEquals("Please select Car type", ShadowToast.getTextOfLatestToast());
        assertEquals(null, next());

        click(R.id.btn_economy);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_economy_hide).getVisibility());
        click(R.id.btn_ridenow);
        assertEquals(CurrentPlanActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("C", MainActivity.str_cartype);
        // Ride now saves the shown address and the latitude under the TAG_SHARED_PICK keys.
        assertEquals(text(R.id.tv_add), trip().getString(CommonFunction.TAG_SHARED_PICK_ADDRESS, ""));
        assertEquals("24.7113", trip().getString(CommonFunction.TAG_SHARED_PICK_LAT, ""));
    }

    @Test
    public void rideLaterRefusesAPastTime() { // a later time opens the plan: PlanScreenTest
        start();
        click(R.id.btn_suv);
        click(R.id.btn_ridelater);
        // Passing the screen's own current hour and minute counts as a past time, so no plan
        // opens.
        PlanScreenTest.pickLater(0, MainActivity.hour, MainActivity.min);
        assertEquals("Please enter future time", ShadowToast.getTextOfLatestToast());
        assertEquals(null, next());
    }

    @Test
    public void newBookingResetsTheTrip() {
        start();
        click(R.id.btn_business);
        // Tapping the address panel saves the pickup address, so the reset below has something to
        // clear.
        click(R.id.Lay_add);
        assertEquals(text(R.id.tv_add), trip().getString(CommonFunction.TAG_SHARED_PICK_ADDRESS, ""));
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_New_Booking, 0);
        // New booking removes the saved pickup, empties the car type, shows the business button
        // again and restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
        assertFalse(trip().contains(CommonFunction.TAG_SHARED_PICK_ADDRESS));
        assertEquals("", MainActivity.str_cartype);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_business).getVisibility());
        Intent again = next();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void guestDrawerItemsAskToSignInOrUp() {
        start();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // The three arrays line up by index: each guest item shows the ad_content dialog, and the
        // button chosen for it opens sign in, sign up or, for close, the main screen again.
        int[] items = {R.id.nav_Booked_Ride, R.id.nav_Ride_History, R.id.nav_Customer_Care};
        Class<?>[] opens = {LoginActivity.class, SignupActivity.class, MainActivity.class};
        int[] buttons = {R.id.signinbtn, R.id.signupbtn, R.id.btn_close};
        for (int k = 0; k < items.length; k++) {
            nav.getMenu().performIdentifierAction(items[k], 0);
            Dialog ask = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.ad_content), ((TextView) ask.findViewById(R.id.textView3)).getText().toString());
            ((Button) ask.findViewById(buttons[k])).performClick();
            assertEquals(opens[k].getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void backAsksBeforeExiting() {
        start();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_exit), ((TextView) ask.findViewById(R.id.textView3)).getText().toString());
        // Here okbtn only closes the dialog and keeps the screen open; on the second back press,
        // cancelbtn is the button that finishes the screen.
        ask.findViewById(R.id.okbtn).performClick();
        assertFalse(ask.isShowing());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbtn).performClick();
        assertTrue(main.isFinishing());
    }
}
