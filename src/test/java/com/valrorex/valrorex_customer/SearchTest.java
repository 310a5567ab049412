/*
 * Drives the map screen's search flow through Robolectric activities and checks what each step
 * starts or stores. Each test builds an activity, clicks a view, takes the intent the shadow
 * recorded as the next one started, and builds the following screen from it, so screens chain the
 * way the app launches them. The chosen pickup is read back from the trip_details preferences or
 * from CommonFunction's static pickup fields. Lists fill asynchronously, so rows are read only
 * after waitUntil sees them.
 */
package com.valrorex.valrorex_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorex.valrorex_customer.Activity.CurrentPlanActivity;
import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.Activity.SearchTabActivity;
import com.valrorex.valrorex_customer.Activity.search_places_Activity;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The search from the map screen's bottom bar: places nearby, recent pickups, text search. */
public class SearchTest extends AppTestBase {

    /**
     * Opens the private preferences file on each call, so a value written by the click just before
     * is visible to the assertion that follows.
     */
    private SharedPreferences trip() {
        return app.getSharedPreferences("trip_details", Context.MODE_PRIVATE);
    }

    /**
     * The lambda keeps polling the captured list, because the adapter may be set after this call
     * begins. waitUntil throws an AssertionError if rows never appear, which fails the test.
     */
    private static ListView waitForRows(View root, int listId) {
        ListView list = (ListView) root.findViewById(listId);
        waitUntil(() -> list.getAdapter() != null && list.getCount() > 0);
        return list;
    }

    /**
     * Asks the adapter for the row with no view to reuse, so any position can be read even though
     * nothing is laid out in a headless test. The result is a fresh view, not one of the
     * ListView's children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void bottomBarOpensSearchAndANearbyPlaceBecomesThePickup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bottom bar only records an intent, so the search screen is built from that intent on
        // the next step.
        main.findViewById(R.id.Lay_bottom).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchTabActivity.class.getName(), search.getComponent().getClassName());

        SearchTabActivity tabs = Robolectric.buildActivity(SearchTabActivity.class, search).setup().get();
        // Row 0 of the nearby list is the place whose address and latitude are asserted below.
        ListView near = waitForRows(tabs.getWindow().getDecorView(), R.id.list_near);
        View kingdom = row(near, 0);
        // A click with position 0 and id 0 reaches the list's item listener, which stores the
        // pickup and opens the plan screen.
        near.performItemClick(kingdom, 0, 0);
        assertEquals(CurrentPlanActivity.class.getName(),
                shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Kingdom Centre,King Fahd Rd, Al Olaya, Riyadh",
                trip().getString(CommonFunction.TAG_SHARED_PICK_ADDRESS, ""));
        // The latitude is saved as text, so the comparison is with the string "24.7113" and not
        // with a double.
        assertEquals("24.7113", trip().getString(CommonFunction.TAG_SHARED_PICK_LAT, ""));
    }

    @Test
    public void recentTabListsTheUsersPickupsAndStarringOneTakesItOff() {
        signInSeedUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String address = "Al Olaya," + STREET + ",Riyadh,Saudi Arabia";
        // tv_add is static on MainActivity, so the wait reads the most recently created screen.
        // The address is built from the seed user's STREET.
        waitUntil(() -> MainActivity.tv_add.getText().toString().equals(address));
        main.findViewById(R.id.Lay_add).performClick();

        // The search screen is built directly rather than from the intent that the Lay_add click
        // recorded.
        SearchTabActivity tabs = Robolectric.buildActivity(SearchTabActivity.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 of the pager is the recent tab, whose list loads the user's past pickups.
        ListView recent = waitForRows(tabs.getWindow().getDecorView(), R.id.list_recentloc);
        // The seed user has exactly one recent pickup, and it matches the address the map shows.
        assertEquals(1, recent.getCount());
        View pickup = row(recent, 0);
        TextView place = (TextView) pickup.findViewById(R.id.tv_pickloc);
        assertEquals(address, place.getText().toString());
        // The pickup is chosen by clicking the text inside the row, not the row as a list item.
        place.performClick();
        assertEquals(CurrentPlanActivity.class.getName(),
                shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        // String.valueOf(LAT) gives the same text that the app saved, for example 24.7 as "24.7".
        assertEquals(String.valueOf(LAT), trip().getString(CommonFunction.TAG_SHARED_PICK_LAT, ""));

        // The star acts on the row built above; its effect is checked on a new screen, because the
        // list is loaded when a screen is created.
        pickup.findViewById(R.id.btnstar).performClick();
        SearchTabActivity again = Robolectric.buildActivity(SearchTabActivity.class).setup().get();
        ((ViewPager) again.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Runs the main looper's pending work so the reload finishes; a GONE list means no recent
        // pickups are left.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, again.findViewById(R.id.list_recentloc).getVisibility());
    }

    @Test
    public void textSearchFromTheSearchScreenAsksForAPlaceName() {
        SearchTabActivity tabs = Robolectric.buildActivity(SearchTabActivity.class).setup().get();
        // The search button leads to the text search screen, which is built from the recorded
        // intent.
        tabs.findViewById(R.id.btn_search_places).performClick();
        search_places_Activity search = Robolectric.buildActivity(search_places_Activity.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();
        // The field is still empty, so the click should prompt for a name and not search.
        search.findViewById(R.id.btn_searchPlace).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(search.getWindow().getDecorView(), "Please enter some places name"));
    }

    @Test
    public void aPlaceNameOfTwoWordsFindsThatPlace() {
        search_places_Activity search = Robolectric.buildActivity(search_places_Activity.class).setup().get();
        ((EditText) search.findViewById(R.id.et_searchPlace)).setText("gallery mall");
        // The progress bar shows while the request runs and goes GONE when results are in, so the
        // wait ends after the list is set.
        search.findViewById(R.id.btn_searchPlace).performClick();
        View pb = search.findViewById(R.id.progressBar);
        waitUntil(() -> pb.getVisibility() == View.GONE);
        ListView found = (ListView) search.findViewById(R.id.place_list);
        // Two words narrow the search to one result.
        assertEquals(1, found.getCount());
        assertEquals("Riyadh Gallery Mall", ((TextView) row(found, 0).findViewById(R.id.listText)).getText().toString());
    }

    @Test
    public void aPlaceFoundByTextSearchInPickupModeIsThePickupThatRideNowTakes() {
        search_places_Activity search = Robolectric.buildActivity(search_places_Activity.class).setup().get();
        ((EditText) search.findViewById(R.id.et_searchPlace)).setText("mall");
        search.findViewById(R.id.btn_searchPlace).performClick();
        ListView found = waitForRows(search.getWindow().getDecorView(), R.id.place_list);
        // "mall" may match several places, so the loop looks for the Gallery Mall row. It has no
        // upper bound, so it depends on that row being present.
        int gallery = 0;
        while (!((TextView) row(found, gallery).findViewById(R.id.listText)).getText().toString().equals("Riyadh Gallery Mall")) {
            gallery++;
        }
        found.performItemClick(row(found, gallery), gallery, 0);

        // MainActivity is built from the intent the selection started, which carries the chosen
        // place.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        String place = "Riyadh Gallery Mall,King Fahd Rd, Al Muruj, Riyadh";
        waitUntil(() -> MainActivity.tv_add.getText().toString().equals(place));
        // A vehicle class is picked first, then Ride now starts the plan screen, which is built
        // from its intent.
        main.findViewById(R.id.btn_economy).performClick();
        main.findViewById(R.id.btn_ridenow).performClick();
        CurrentPlanActivity plan = Robolectric.buildActivity(CurrentPlanActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(place, ((TextView) plan.findViewById(R.id.tv_pickAdd)).getText().toString());
        // The pickup also lands in static fields; a 1e-9 tolerance makes these comparisons all but
        // exact.
        assertEquals(24.7432, CommonFunction.DBL_PICK_LAT, 1e-9);
        assertEquals(46.6568, CommonFunction.DBL_PICK_LNG, 1e-9);
    }
}
