/*
 * Drives the ride plan screen under Robolectric, starting from the launcher screen. openPlan waits
 * for the pickup address, presses Economy and Ride now, builds the plan activity from the intent
 * the launcher asked to start, and calls settle so that the fare and discount have arrived. The
 * helpers text, clickRow, rowText, menu and pickLater act on views or on the latest shown dialog,
 * so each must run while the widget it reaches is the one on screen. The tests check the trip
 * fields, the car and pay type popups, a drop-off from the map screen, the ride later picker,
 * extra pickup details, the booking intent extras and the failure toasts. Much of the state is
 * read straight from static fields of CommonFunction, MainActivity and CurrentPlanActivity.
 */
package com.valrorex.valrorex_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valrorex.valrorex_customer.Activity.CurrentPlanActivity;
import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The plan screen as MainActivity's Ride now opens it: trip, fare, car and pay types, drop-off, details, ride later. */
public class PlanScreenTest extends AppTestBase {

    /** Economy and Ride now on the launcher screen, then the plan screen it starts, once its fares are in. */
    static ActivityController<CurrentPlanActivity> openPlan() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView address = (TextView) main.findViewById(R.id.tv_add);
        // The buttons are pressed only once the pickup address holds STREET, so the plan screen
        // starts from a resolved pickup that later assertions compare against.
        waitUntil(() -> address.getText().toString().contains(STREET));
        main.findViewById(R.id.btn_economy).performClick();
        main.findViewById(R.id.btn_ridenow).performClick();
        // Robolectric records a started activity instead of launching it, so the intent
        // MainActivity issued is taken from its shadow and the plan activity is built and set up
        // from it.
        ActivityController<CurrentPlanActivity> plan =
                Robolectric.buildActivity(CurrentPlanActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Every caller gets a plan screen whose fare and discount are already shown.
        settle(plan.get());
        return plan;
    }

    /** Waits until the fare and discount tasks are done. */
    static void settle(CurrentPlanActivity plan) {
        // All three must hold together: the fare text ends in " SAR", the discount field is filled
        // (it holds "-" when no code applies), and the shared progress dialog is closed, so no
        // fare or discount request is still running when the wait ends.
        waitUntil(() -> text(plan, R.id.tv_fare).endsWith(" SAR") && !text(plan, R.id.tv_discountfare).isEmpty()
                && !CommonFunction.pd.isShowing());
    }

    static String text(CurrentPlanActivity plan, int id) {
        return ((TextView) plan.findViewById(id)).getText().toString();
    }

    static void clickRow(ListView list, int position) {
        // A fresh row view is built for the position, and the position doubles as the id that
        // performItemClick hands to the list's item click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String rowText(ListView list, int position) {
        // The row is taken new from the adapter rather than from the list's laid-out children, so
        // it works whether or not the list has been drawn.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_categoryname)).getText().toString();
    }

    static ListView menu() {
        // Only meaningful while the latest dialog is one with a list_menu list, such as the
        // drop-off or promo code menus.
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_menu);
    }

    /** In the date and time picker showing: that many days ahead at that time, then OK; returns the day as shown. */
    static String pickLater(int daysAhead, int hour, int minute) {
        Dialog pick = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Adding days rolls the month and year over as needed, for example one day after 31
        // December gives 1 January of the next year.
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        ((DatePicker) pick.findViewById(R.id.datePicker1)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) pick.findViewById(R.id.timePicker1)).setCurrentHour(hour);
        ((TimePicker) pick.findViewById(R.id.timePicker1)).setCurrentMinute(minute);
        // OK closes the picker only for a future moment, as
        // rideLaterTakesOnlyAFutureTimeAndPickupDetailsAreKept shows.
        pick.findViewById(R.id.ok).performClick();
        // Only the day is returned, as dd/MM/yyyy in English digits, for comparison with
        // tv_pickdate; the hour and minute are checked by the callers themselves.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(day.getTime());
    }

    @Test
    public void rideNowShowsTheTripThenTheCarAndPayTypeListsSetFareAndMode() {
        CurrentPlanActivity plan = openPlan().get();
        assertEquals("Al Olaya," + STREET + ",Riyadh,Saudi Arabia", text(plan, R.id.tv_pickAdd));
        assertEquals("I will guide the driver", text(plan, R.id.tv_dropAdd));
        assertEquals("I will guide the driver", text(plan, R.id.tv_distance));
        assertEquals(MainActivity.cur_Date, text(plan, R.id.tv_pickdate));
        // Hour and minute carry no leading zeros and AM or PM follows with no space, so 14:05
        // shows as "2:5PM".
        assertTrue(text(plan, R.id.tv_picktime).matches("\\d{1,2}:\\d{1,2}(AM|PM)"));
        assertEquals("10 SAR", text(plan, R.id.tv_fare)); // economy, now: the minimum fare without a drop point
        // "-" is what the discount field shows while no promo code is applied.
        assertEquals("-", text(plan, R.id.tv_discountfare));

        plan.findViewById(R.id.lay_car_type).performClick();
        // popupWindow is one static popup used for both the car and pay type lists, so the test
        // waits for it to show before reading its list.
        waitUntil(() -> CurrentPlanActivity.popupWindow.isShowing());
        // listvalue is also static and is replaced when the pay type popup opens, so each list is
        // read right after its own popup shows.
        ListView cars = CurrentPlanActivity.listvalue;
        assertEquals(3, cars.getCount());
        assertEquals("Business", rowText(cars, 1));
        clickRow(cars, 1);
        // Picking a car type asks for the fare again, so settle waits before the 20 SAR check.
        settle(plan);
        assertFalse(CurrentPlanActivity.popupWindow.isShowing());
        assertEquals("Business", text(plan, R.id.tv_carType));
        // Choosing the Business row stores "A" as the car type on MainActivity.
        assertEquals("A", MainActivity.str_cartype);
        assertEquals("20 SAR", text(plan, R.id.tv_fare));

        plan.findViewById(R.id.lay_pay_type).performClick();
        waitUntil(() -> CurrentPlanActivity.popupWindow.isShowing());
        ListView pays = CurrentPlanActivity.listvalue;
        assertEquals("(POS) CARD SWIPE", rowText(pays, 0));
        assertEquals("CARD", rowText(pays, 1));
        // No settle follows: the pay mode label is checked straight after the click, and the popup
        // is closed by it.
        clickRow(pays, 1);
        assertEquals("CARD", text(plan, R.id.tv_pay_mode));
        assertFalse(CurrentPlanActivity.popupWindow.isShowing());
    }

    @Test
    public void aDropPointFromTheMapScreenPricesByKmAndDrawsTheRouteAndGuidingTheDriverUndoesIt() {
        CurrentPlanActivity plan = openPlan().get();
        plan.findViewById(R.id.tv_dropAdd).performClick();
        clickRow(menu(), 1); // choose drop-off location
        // Choosing a drop-off location sets INTENT_ID to 1 before the map screen is started, and
        // the map screen then takes the drop-off title.
        assertEquals(1, CommonFunction.INTENT_ID);
        MainActivity map = Robolectric.buildActivity(MainActivity.class, shadowOf(plan).getNextStartedActivity()).setup().get();
        assertEquals(plan.getString(R.string.ab_DropoffLoc), map.getSupportActionBar().getTitle());
        ListView places = (ListView) map.findViewById(R.id.list);
        // The places list fills in later, so rows are read only once it has some.
        waitUntil(() -> places.getCount() > 0);
        // The row is found by its label rather than by a fixed position.
        int row = 0;
        while (!((TextView) places.getAdapter().getView(row, null, places).findViewById(R.id.listText)).getText().toString()
                .equals("Tahlia Street Cafe")) {
            row++;
        }
        clickRow(places, row);

        // Picking the place makes the map screen start the plan screen anew, now carrying the drop
        // point.
        CurrentPlanActivity back = Robolectric.buildActivity(CurrentPlanActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        settle(back);
        assertEquals("Tahlia Street Cafe,Prince Mohammed bin Abdulaziz Rd, Riyadh", text(back, R.id.tv_dropAdd));
        float[] metres = new float[1];
        // distanceBetween gives the straight-line metres from the pickup at LAT, LNG to the cafe,
        // and tv_distance must match it in km within 0.001.
        Location.distanceBetween(LAT, LNG, 24.6985, 46.6830, metres);
        double km = Double.parseDouble(text(back, R.id.tv_distance).replace(" KM", ""));
        assertEquals(metres[0] / 1000.0, km, 0.001);
        // The fare is 10 plus 1.8 per km, rounded to two decimals and printed as a double: for 2.5
        // km, 10 + 4.5 = 14.5, shown as "14.5 SAR", with no trailing zero.
        assertEquals(Math.round((10 + 1.8 * km) * 100) / 100.0 + " SAR", text(back, R.id.tv_fare));
        GoogleMap gmap = ((SupportMapFragment) back.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
        // The route polyline is drawn after the fare has settled, so its presence is awaited
        // separately.
        waitUntil(() -> !gmap.getPolylines().isEmpty());
        // One marker for the pickup and one for the drop point.
        assertEquals(2, gmap.getMarkers().size());
        List<LatLng> route = gmap.getPolylines().get(0).getPoints();
        // The route must start at the pickup latitude and end at the cafe's longitude, each within
        // 1e-4 degrees.
        assertEquals(LAT, route.get(0).latitude, 1e-4);
        assertEquals(46.6830, route.get(route.size() - 1).longitude, 1e-4);

        back.findViewById(R.id.tv_dropAdd).performClick();
        clickRow(menu(), 0); // I will guide the driver
        settle(back);
        assertEquals("I will guide the driver", text(back, R.id.tv_distance));
        // With no drop point the fare falls back to the economy minimum.
        assertEquals("10 SAR", text(back, R.id.tv_fare));
        assertEquals(1, gmap.getMarkers().size()); // the pickup only
        CommonFunction.SharedPreference();
        // Clearing the drop point stores its latitude in the preferences as the text "0.0".
        assertEquals("0.0", CommonFunction.sh_Pref.getString(CommonFunction.TAG_SHARED_DROP_LAT, null));
    }

    @Test
    public void setLocationInDropOffModeMakesTheMapCentreTheDropPoint() {
        CurrentPlanActivity plan = openPlan().get();
        plan.findViewById(R.id.tv_dropAdd).performClick();
        clickRow(menu(), 1); // choose drop-off location
        MainActivity map = Robolectric.buildActivity(MainActivity.class, shadowOf(plan).getNextStartedActivity()).setup().get();
        // In drop-off mode the map screen still resolves the centre address into the static
        // MainActivity.tv_add, which is awaited before the address bar is tapped.
        waitUntil(() -> MainActivity.tv_add.getText().toString().contains(STREET));
        // The car choice row is hidden when the map is opened to pick a drop-off.
        assertEquals(View.GONE, map.findViewById(R.id.lay_car).getVisibility());
        // Tapping the address bar sends the map centre back to the plan screen as the drop point.
        map.findViewById(R.id.Lay_add).performClick();
        CurrentPlanActivity back = Robolectric.buildActivity(CurrentPlanActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        assertEquals("Al Olaya," + STREET + ",Riyadh,Saudi Arabia", text(back, R.id.tv_dropAdd));
        // The map starts centred on the pickup, so the drop latitude stored in CommonFunction
        // equals LAT.
        assertEquals(LAT, CommonFunction.DBL_DROP_LAT, 1e-9);
    }

    @Test
    public void rideLaterTakesOnlyAFutureTimeAndPickupDetailsAreKept() {
        CurrentPlanActivity plan = openPlan().get();
        ((ToggleButton) plan.findViewById(R.id.toggleButton)).setChecked(true);
        // Turning the toggle on opens the date and time picker at once, so the latest dialog is
        // the picker.
        Dialog pick = ShadowDialog.getLatestDialog();
        DatePicker date = (DatePicker) pick.findViewById(R.id.datePicker1);
        TimePicker time = (TimePicker) pick.findViewById(R.id.timePicker1);
        Calendar today = Calendar.getInstance();
        // A date one year back is clamped to today, which the year check below shows.
        date.updateDate(today.get(Calendar.YEAR) - 1, 0, 1);
        assertEquals(today.get(Calendar.YEAR), date.getYear()); // a past day goes back to today
        // Setting the picker to CurrentPlanActivity's own hour and minute selects the present
        // moment, which is refused as not in the future.
        time.setCurrentHour(CurrentPlanActivity.hour);
        time.setCurrentMinute(CurrentPlanActivity.min);
        pick.findViewById(R.id.ok).performClick();
        assertEquals("Please enter future time", ShadowToast.getTextOfLatestToast());
        // A refused time leaves the picker open for another try.
        assertTrue(pick.isShowing());

        // One day ahead at 14:05 is accepted, and the plan shows the same day that pickLater
        // formatted.
        assertEquals(pickLater(1, 14, 5), text(plan, R.id.tv_pickdate));
        assertFalse(pick.isShowing());
        assertEquals("2:5PM", text(plan, R.id.tv_picktime));

        plan.findViewById(R.id.lay_pick_extraDetails).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        ((TextView) details.findViewById(R.id.et_landmark)).setText("Gate 3");
        ((TextView) details.findViewById(R.id.et_notes)).setText("Blue door");
        details.findViewById(R.id.btn_extra_ok).performClick();
        // Landmark and notes are joined with ", " into the additional details line.
        assertEquals("Gate 3, Blue door", text(plan, R.id.tv_pickAdditional));
        // The landmark is also kept in the shared preferences.
        assertEquals("Gate 3", CommonFunction.sh_Pref.getString(CommonFunction.TAG_SHARED_PICK_LANDMARK, null));
    }

    @Test
    public void rideLaterTurnedOnHereIsWhatTheBookingCarriesAndTurnedOffBooksNow() {
        // A signed-in user is needed for the booking tests.
        signInSeedUser();
        CurrentPlanActivity plan = openPlan().get();
        ToggleButton later = (ToggleButton) plan.findViewById(R.id.toggleButton);
        later.setChecked(true);
        String day = pickLater(1, 9, 30);
        // Ride later has its own economy fare, 15 SAR, against 10 SAR for now.
        waitUntil(() -> text(plan, R.id.tv_fare).equals("15 SAR")); // economy's fare for later
        plan.findViewById(R.id.btn_creditcard).performClick();
        plan.findViewById(R.id.btn_confirm).performClick();
        // Confirming records the next activity's intent, whose bktype, date and time extras carry
        // the kind of booking and its moment.
        Intent booking = shadowOf(plan).getNextStartedActivity();
        // 9:30 in the morning shows as "9:30AM", with no leading zero on the hour.
        assertEquals("later " + day + " 9:30AM", booking.getStringExtra("bktype") + " " + booking.getStringExtra("date")
                + " " + booking.getStringExtra("time"));

        later.setChecked(false);
        // Switching ride later off asks for the fare again, back to the 10 SAR of riding now.
        waitUntil(() -> text(plan, R.id.tv_fare).equals("10 SAR"));
        plan.findViewById(R.id.btn_confirm).performClick();
        booking = shadowOf(plan).getNextStartedActivity();
        // A now booking carries the plan screen's own current date and time.
        assertEquals("now " + CurrentPlanActivity.cur_Date + " " + CurrentPlanActivity.cur_Time, booking.getStringExtra("bktype")
                + " " + booking.getStringExtra("date") + " " + booking.getStringExtra("time"));
    }

    @Test
    public void rideLaterOnTheMapScreenOpensThePlanInLaterModeAtItsTime() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ((TextView) main.findViewById(R.id.tv_add)).getText().toString().contains(STREET));
        main.findViewById(R.id.btn_economy).performClick();
        // Ride later on the map screen opens the picker there, before the plan screen exists, so
        // pickLater acts on that dialog.
        main.findViewById(R.id.btn_ridelater).performClick();
        String day = pickLater(2, 10, 30);
        CurrentPlanActivity plan = Robolectric.buildActivity(CurrentPlanActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil(() -> text(plan, R.id.tv_fare).equals("15 SAR"));
        // The plan screen opens with ride later already on and the picked day and time filled in.
        assertTrue(((ToggleButton) plan.findViewById(R.id.toggleButton)).isChecked());
        assertEquals(day + " 10:30AM", text(plan, R.id.tv_pickdate) + " " + text(plan, R.id.tv_picktime));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // No date picker may be showing, since the time was already chosen on the map screen.
            assertFalse(d.isShowing() && d.findViewById(R.id.datePicker1) != null); // no picker opened
        }
    }

    @Test
    public void fareAndDiscountRequestsThatFailAreTold() {
        signInSeedUser();
        CurrentPlanActivity plan = openPlan().get();
        // A promo code is applied first so that removing it later sends a discount request.
        PromoCodeTest.enter(plan, "WELCOME20");
        settle(plan);
        CommonFunction.api = "http://127.0.0.1:1/"; // the backend is out of reach from here on
        plan.findViewById(R.id.tv_dropAdd).performClick();
        clickRow(menu(), 0); // I will guide the driver: the fare is asked again
        waitUntil(() -> !CommonFunction.pd.isShowing());
        // The failing fare request ends in a generic toast once the progress dialog closes.
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());

        // The count is taken so the second failure is proven to show a new toast, not just leave
        // the earlier one with the same text as the latest.
        int toasts = ShadowToast.shownToastCount();
        plan.findViewById(R.id.btn_promocode).performClick();
        clickRow(menu(), 1); // remove promo code: the discount is asked again
        waitUntil(() -> !CommonFunction.pd.isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }
}
