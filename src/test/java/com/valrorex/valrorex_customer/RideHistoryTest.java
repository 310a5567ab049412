/*
 * Checks the drawer's Ride History list against what the backend reports. endedRide books a ride
 * for the seed user and steps it forward through control until it ends, historyRow reads that
 * ride's row straight from the backend by reference, and openRideHistory opens the screen from the
 * drawer and waits for either a list adapter or a toast. group finds a booking's group by its
 * "Booking ID # " header, so the tests can compare group and child views with the backend's
 * fields. They also cover the promo layout and coupon dialog, no rides, a failed load, empty
 * fields and a recreated screen.
 */
package com.valrorex.valrorex_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Ride history from the drawer: the ended rides with their totals, and the coupon behind a promo. */
public class RideHistoryTest extends AppTestBase {

    /** Starts the app signed in, opens Ride History from the drawer and waits for its answer. */
    private ExpandableListView openRideHistory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_Ride_History, 0);
        // The list exists only once the history screen is in place, so it is awaited before the
        // cast.
        waitUntil(() -> main.findViewById(R.id.expandableListView) != null);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.expandableListView);
        // Either an adapter or a toast ends the wait, since with no rides the adapter stays null.
        waitUntil(() -> list.getExpandableListAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
        return list;
    }

    /** A ride of the seed user, driven by the driver's side from booking to its end. */
    private static String endedRide(String promo) {
        String ref = bookSeedUser("C", promo);
        // Five advance steps on the driver's side carry the booking from its start to its end.
        for (int i = 0; i < 5; i++) {
            control("advance?referanceid=" + ref);
        }
        return ref;
    }

    /** That ride's row as the backend's history gives it. */
    private static JSONObject historyRow(String ref) throws Exception {
        // The history is posted for straight from the backend for comparison, not read through the
        // app.
        JSONArray rows = new JSONObject(post("get_ride_history_list_datas.php", "userid", USER_ID)).getJSONArray("product");
        int at = 0;
        // The row is found by its referanceid field, using the field name as the backend spells
        // it.
        while (!rows.getJSONObject(at).getString("referanceid").equals(ref)) {
            at++;
        }
        return rows.getJSONObject(at);
    }

    /** The group of the list that shows that booking. */
    static int group(ExpandableListView list, String ref) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        int g = 0;
        // Each group view is built fresh and matched on its header text.
        while (!text(a.getGroupView(g, false, null, list), R.id.TextView01).equals("Booking ID # " + ref)) {
            g++;
        }
        return g;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void endedRidesShowTheirTotalsAndACouponOnlyBehindAPromo() throws Exception {
        // Two ended rides, one with a promo code and one without, so both kinds of row are shown.
        String ref = endedRide("WELCOME20"), plain = endedRide("");
        JSONObject row = historyRow(ref);
        signInSeedUser();
        ExpandableListView list = openRideHistory();
        int g = group(list, ref);
        View group = list.getExpandableListAdapter().getGroupView(g, false, null, list);
        // A promo ride's group shows the discounted total, with a trailing space after SAR.
        assertEquals("Amount : " + row.getString("discount_total") + " SAR ", text(group, R.id.TextView02));
        list.expandGroup(g);
        View child = list.getExpandableListAdapter().getChildView(g, 0, true, null, list);
        assertEquals(STREET, text(child, R.id.pickdeta));
        assertEquals("Kingdom Centre", text(child, R.id.dropdeta));
        assertEquals(row.getString("totdistance"), text(child, R.id.distance));
        assertEquals(row.getString("totduration"), text(child, R.id.duration));
        assertEquals(row.getString("waitingtime"), text(child, R.id.waitingtime));
        assertEquals(row.getString("total") + " SAR ", text(child, R.id.tv_total));
        assertEquals(row.getString("discount_total") + " SAR ", text(child, R.id.tv_discount));
        // The promo layout is shown only for the ride that had a code.
        assertEquals(View.VISIBLE, child.findViewById(R.id.promolayout).getVisibility());
        assertEquals("WELCOME20", text(child, R.id.tv_promo));

        g = group(list, plain);
        group = list.getExpandableListAdapter().getGroupView(g, false, null, list);
        // Without a promo the group shows the plain total.
        assertEquals("Amount : " + historyRow(plain).getString("total") + " SAR ", text(group, R.id.TextView02));
        View noPromo = list.getExpandableListAdapter().getChildView(g, 0, true, null, list);
        assertEquals(View.GONE, noPromo.findViewById(R.id.promolayout).getVisibility());

        // Tapping the coupon area loads the coupon text, with a spinner shown first.
        child.findViewById(R.id.lay_pro_coupon).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textView3) != null); // past the spinner
        Dialog coupon = ShadowDialog.getLatestDialog();
        assertEquals("WELCOME20: Welcome offer - 20% off your ride", ((TextView) coupon.findViewById(R.id.textView3)).getText().toString());
    }

    @Test
    public void noEndedRidesShowsTheBackendsMessage() {
        signInSeedUser();
        // Every stored login row gets the userid 700001, so the history is asked for a user with
        // no past rides.
        DataBaseHelper.valrorex_customer.execSQL("UPDATE Login_Credentials SET userid = ?", new Object[] {"700001"});
        ExpandableListView list = openRideHistory();
        // With no rides no adapter is set, and only the backend's message is shown.
        assertEquals(null, list.getExpandableListAdapter());
        assertEquals("You have no past rides", ShadowToast.getTextOfLatestToast());
    }

    /** A failed load is told and its spinner goes; a last ride with an empty name, promo and discount is listed. */
    @Test
    public void aFailedLoadIsToldAndALastRideWithEmptyFieldsIsListed() throws Exception {
        signInSeedUser();
        CommonFunction.api = "http://127.0.0.1:1/api/";
        openRideHistory();
        waitUntil(() -> !CommonFunction.pd.isShowing());
        // showedToast looks at every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast("Something went wrong"));

        // The %s slots are fname, referanceid, promo_code and discount_total.
        String ride = "{\"fname\":\"%s\",\"picklocation\":\"P\",\"droplocation\":\"D\",\"pickdate\":\"d\",\"picktime\":\"t\","
                + "\"tracking\":\"End Ride\",\"totalfar\":\"9\",\"referanceid\":\"%s\",\"totduration\":\"1\",\"totdistance\":\"1\","
                + "\"waitingtime\":\"0\",\"promo_code\":\"%s\",\"total\":\"9\",\"discount_total\":\"%s\"}";
        // R1 is a full ride; R2 has an empty name, promo code and discount.
        CommonFunction.api = replying(CommonFunction.php_GET_RIDE_HISTORY_LIST_DATAS, "{\"success\":\"1\",\"product\":["
                + String.format(ride, "Sara", "R1", "SAVE10", "8") + "," + String.format(ride, "", "R2", "", "") + "]}");
        // Toasts are cleared so the earlier failure toast cannot end openRideHistory's wait early.
        ShadowToast.reset();
        ExpandableListView list = openRideHistory();
        View group = list.getExpandableListAdapter().getGroupView(group(list, "R2"), false, null, list);
        // With an empty discount_total the group amount falls back to total, 9.
        assertEquals("Amount : 9 SAR ", text(group, R.id.TextView02));
    }

    /** The history comes back, loaded for the signed-in user, when the screen is recreated (as on a rotation). */
    @Test
    public void theHistoryComesBackWhenTheScreenIsRecreated() {
        String ref = endedRide("");
        signInSeedUser();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        DrawerExtrasTest.nav(screen.get(), R.id.nav_Ride_History);
        waitUntil(() -> !CommonFunction.pd.isShowing());
        // recreate tears the screen down and builds it again, as a rotation does.
        screen.recreate();
        ExpandableListView list = (ExpandableListView) screen.get().findViewById(R.id.expandableListView);
        waitUntil(() -> list.getExpandableListAdapter() != null);
        // group walks the groups until it finds the ride's header, so it fails if the reloaded
        // list lacks the ride.
        group(list, ref);
        // No spinner is left showing after the reload.
        assertFalse(CommonFunction.pd.isShowing());
    }
}
