/*
 * Exercises MainActivity's Booked Ride list against the backend. A booking is made over HTTP with
 * bookSeedUser and is then shown, expanded, tracked or cancelled through the expandable list. The
 * backend's control entry moves a booking on as a driver would. The backend is started once and
 * kept across tests, so the @Before step first clears the seed user's open bookings and each test
 * starts from an empty list.
 */
package com.valrorex.valrorex_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Booked rides from the drawer: the open bookings, their details, Track and Cancel. */
public class BookedRideTest extends AppTestBase {
    /**
     * The main screen each test uses; it is built only after the seed user is signed in and the
     * older bookings are gone.
     */
    MainActivity main;

    @Before
    public void signedInWithNoOpenBookings() throws Exception {
        signInSeedUser();
        String answer = post("get_booked_ride_list_datas.php", "userid", USER_ID);
        JSONArray rows = new JSONObject(answer).optJSONArray("product");
        // rows is null when the answer has no product array, and then nothing is cleared.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            String ref = rows.getJSONObject(i).getString("referanceid");
            // A booking at status 5 gets one advance instead of a cancel, the same step
            // aStartedRideCannotBeCancelled uses to end a ride it could not cancel.
            if (rows.getJSONObject(i).getString("bstatus").equals("5")) {
                control("advance?referanceid=" + ref);
            } else {
                post("cancel_ride.php", "userid", USER_ID, "referanceid", ref);
            }
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens Booked Ride from the drawer and waits for its list. */
    static ExpandableListView openBookedRides(MainActivity main) {
        // The list view may still be there from an earlier opening, so that instance is kept to
        // tell a freshly loaded list from it.
        View shown = main.findViewById(R.id.expandableListView);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_Booked_Ride, 0);
        // The wait is for a different list view, not just any, so a second opening does not return
        // the stale list with its old statuses.
        waitUntil(() -> main.findViewById(R.id.expandableListView) != null && main.findViewById(R.id.expandableListView) != shown);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.expandableListView);
        // Toasts are cleared here so the next wait ends only on a toast from this load, such as
        // the no-bookings message.
        ShadowToast.reset();
        waitUntil(() -> list.getExpandableListAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
        return list;
    }

    /** The child row of the first booking, as the list shows it once expanded. */
    private View expandFirst(ExpandableListView list) {
        list.expandGroup(0);
        // With a null convertView the adapter builds the row itself, so the test gets a clickable
        // child without a layout pass; each call gives the row as currently loaded.
        return list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void bookingShowsItsDetailsAndDriverButNoTrackingBeforeADriverTakesIt() {
        String ref = bookSeedUser("C", "");
        ExpandableListView list = openBookedRides(main);
        // A single group shows that the cleanup left no older booking behind.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Booking ID # " + ref, text(group, R.id.TextView01));
        View child = expandFirst(list);
        assertEquals(STREET, text(child, R.id.TextView04));
        assertEquals("Kingdom Centre", text(child, R.id.TextView05));
        assertEquals("Status : Booking Confirmed", text(child, R.id.text6));
        assertEquals("Status : Booking Confirmed", text(expandFirst(list), R.id.text6)); // opened again
        child.findViewById(R.id.track).performClick();
        // Before a driver takes the booking, Track only shows a toast and starts no screen.
        assertEquals("NO ONE ACCEPT YOUR RIDE", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        control("advance?referanceid=" + ref); // a driver takes it
        // The list is opened again to load the new status; the child built earlier still shows the
        // old one.
        child = expandFirst(openBookedRides(main));
        assertEquals("Status : Driver Accepted", text(child, R.id.text6));
        assertEquals("Driver name : Khalid Saleh", text(child, R.id.drivername));
        assertEquals("Vehicle number : RUH 1011", text(child, R.id.vehicleno)); // its Track: TrackRideTest
    }

    @Test
    public void cancelAsksThenCancelsAndTheEmptyListGoesBackToTheMainScreen() {
        String ref = bookSeedUser("C", "");
        View child = expandFirst(openBookedRides(main));
        child.findViewById(R.id.btncanceltrip).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_cancel), ((TextView) ask.findViewById(R.id.textView3)).getText().toString());
        // The No button leaves the booking in place, checked right after against the backend's
        // list.
        ask.findViewById(R.id.okbtn).performClick(); // "No"
        assertTrue(!ask.isShowing() && post("get_booked_ride_list_datas.php", "userid", USER_ID).contains(ref));

        child.findViewById(R.id.btncanceltrip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbtn).performClick(); // "Yes"
        // Cancelling the only booking reloads an empty list, and the wait ends on that toast; the
        // success toast came before it.
        waitUntil(() -> "You have no booked rides".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("Successfully cancelled the trip"));
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // With nothing left, the screen restarts MainActivity and finishes itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aStartedRideCannotBeCancelled() {
        String ref = bookSeedUser("C", "");
        for (int i = 0; i < 4; i++) {
            control("advance?referanceid=" + ref); // driver assigned, on the way, on spot, ride started
        }
        View child = expandFirst(openBookedRides(main));
        child.findViewById(R.id.btncanceltrip).performClick();
        // The reset comes just before confirming, so the wait below ends on the cancel's own
        // answer.
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbtn).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This ride can no longer be cancelled", ShadowToast.getTextOfLatestToast());
        // Ending the ride keeps it out of the next test's open bookings.
        control("advance?referanceid=" + ref); // the driver ends it
    }

    /** A failed cancel is told and its spinner goes; a booking whose last fields are empty is listed and tracked. */
    @Test
    public void aFailedCancelIsToldAndABookingWithEmptyLastFieldsIsListed() throws Exception {
        bookSeedUser("C", "");
        View child = expandFirst(openBookedRides(main));
        // A loopback port with no server, so the cancel request's connection fails and the error
        // path runs.
        CommonFunction.api = "http://127.0.0.1:1/api/";
        child.findViewById(R.id.btncanceltrip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbtn).performClick();
        // The progress dialog closing marks that the failure has been handled.
        waitUntil(() -> !CommonFunction.pd.isShowing());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());

        // A fixed list answer whose orderid, far and image are empty strings; any other php gets a
        // malformed reply.
        CommonFunction.api = replying(CommonFunction.php_GET_BOOKED_RIDE_LIST_DATAS, "{\"success\":\"1\",\"product\":[{"
                + "\"referanceid\":\"R1\",\"picklocation\":\"P\",\"droplocation\":\"D\",\"pickdate\":\"d\",\"picktime\":\"t\","
                + "\"driverid\":\"7\",\"drivername\":\"Ali\",\"phonenum\":\"1\",\"vehicleno\":\"V\",\"bstatus\":\"1\",\"tracking\":\"Driver Accepted\","
                + "\"picklatitude\":\"24.7\",\"picklongtitude\":\"46.6\",\"orderid\":\"\",\"far\":\"\",\"image\":\"\"}]}");
        child = expandFirst(openBookedRides(main));
        assertEquals("Driver name : Ali", text(child, R.id.drivername));
        child.findViewById(R.id.track).performClick();
        // Once a driver is set, Track starts a screen carrying the booking's referanceid as the
        // rid extra.
        assertEquals("R1", shadowOf(main).getNextStartedActivity().getStringExtra("rid"));
    }

    /** The bookings come back, loaded for the signed-in user, when the screen is recreated (as on a rotation). */
    @Test
    public void theBookingsComeBackWhenTheScreenIsRecreated() {
        String ref = bookSeedUser("C", "");
        // The controller is kept so that recreate can be called on it.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        openBookedRides(screen.get());
        // recreate replaces the activity, so the list is looked up on the new instance from
        // screen.get().
        screen.recreate();
        ExpandableListView list = (ExpandableListView) screen.get().findViewById(R.id.expandableListView);
        // No drawer action is taken here: the recreated screen has to load the bookings by itself.
        waitUntil(() -> list.getExpandableListAdapter() != null);
        assertEquals("Booking ID # " + ref, text(list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.TextView01));
    }
}
