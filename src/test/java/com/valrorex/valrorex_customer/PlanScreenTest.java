package com.valrorex.valrorex_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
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

import java.util.Calendar;
import java.util.List;

/** The plan screen as MainActivity's Ride now opens it: trip, fare, car and pay types, drop-off, details, ride later. */
public class PlanScreenTest extends AppTestBase {

    /** Economy and Ride now on the launcher screen, then the plan screen it starts, once its fares are in. */
    static ActivityController<CurrentPlanActivity> openPlan() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView address = (TextView) main.findViewById(R.id.tv_add);
        waitUntil(() -> address.getText().toString().contains(STREET));
        main.findViewById(R.id.btn_economy).performClick();
        main.findViewById(R.id.btn_ridenow).performClick();
        ActivityController<CurrentPlanActivity> plan =
                Robolectric.buildActivity(CurrentPlanActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settle(plan.get());
        return plan;
    }

    /** Waits until the fare and discount tasks are done. */
    static void settle(CurrentPlanActivity plan) {
        waitUntil(() -> text(plan, R.id.tv_fare).endsWith(" SAR") && !text(plan, R.id.tv_discountfare).isEmpty()
                && !CommonFunction.pd.isShowing());
    }

    static String text(CurrentPlanActivity plan, int id) {
        return ((TextView) plan.findViewById(id)).getText().toString();
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_categoryname)).getText().toString();
    }

    static ListView menu() {
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_menu);
    }

    @Test
    public void rideNowShowsTheTripThenTheCarAndPayTypeListsSetFareAndMode() {
        CurrentPlanActivity plan = openPlan().get();
        assertEquals("Al Olaya," + STREET + ",Riyadh,Saudi Arabia", text(plan, R.id.tv_pickAdd));
        assertEquals("I will guide the driver", text(plan, R.id.tv_dropAdd));
        assertEquals("I will guide the driver", text(plan, R.id.tv_distance));
        assertEquals(MainActivity.cur_Date, text(plan, R.id.tv_pickdate));
        assertTrue(text(plan, R.id.tv_picktime).matches("\\d{1,2}:\\d{1,2}(AM|PM)"));
        assertEquals("10 SAR", text(plan, R.id.tv_fare)); // economy, now: the minimum fare without a drop point
        assertEquals("-", text(plan, R.id.tv_discountfare));

        plan.findViewById(R.id.lay_car_type).performClick();
        waitUntil(() -> CurrentPlanActivity.popupWindow.isShowing());
        ListView cars = CurrentPlanActivity.listvalue;
        assertEquals(3, cars.getCount());
        assertEquals("Business", rowText(cars, 1));
        clickRow(cars, 1);
        settle(plan);
        assertFalse(CurrentPlanActivity.popupWindow.isShowing());
        assertEquals("Business", text(plan, R.id.tv_carType));
        assertEquals("A", MainActivity.str_v26_cartype);
        assertEquals("20 SAR", text(plan, R.id.tv_fare));

        plan.findViewById(R.id.lay_pay_type).performClick();
        waitUntil(() -> CurrentPlanActivity.popupWindow.isShowing());
        ListView pays = CurrentPlanActivity.listvalue;
        assertEquals("(POS) CARD SWIPE", rowText(pays, 0));
        assertEquals("CARD", rowText(pays, 1));
        clickRow(pays, 1);
        assertEquals("CARD", text(plan, R.id.tv_pay_mode));
        assertFalse(CurrentPlanActivity.popupWindow.isShowing());
    }

    @Test
    public void aDropPointFromTheMapScreenPricesByKmAndDrawsTheRouteAndGuidingTheDriverUndoesIt() {
        CurrentPlanActivity plan = openPlan().get();
        plan.findViewById(R.id.tv_dropAdd).performClick();
        clickRow(menu(), 1); // choose drop-off location
        assertEquals(1, CommonFunction.INTENT_ID);
        MainActivity map = Robolectric.buildActivity(MainActivity.class, shadowOf(plan).getNextStartedActivity()).setup().get();
        assertEquals(plan.getString(R.string.ab_DropoffLoc), map.getSupportActionBar().getTitle());
        ListView places = (ListView) map.findViewById(R.id.list);
        waitUntil(() -> places.getCount() > 0);
        int row = 0;
        while (!((TextView) places.getAdapter().getView(row, null, places).findViewById(R.id.listText)).getText().toString()
                .equals("Tahlia Street Cafe")) {
            row++;
        }
        clickRow(places, row);

        CurrentPlanActivity back = Robolectric.buildActivity(CurrentPlanActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        settle(back);
        assertEquals("Tahlia Street Cafe,Prince Mohammed bin Abdulaziz Rd, Riyadh", text(back, R.id.tv_dropAdd));
        float[] metres = new float[1];
        Location.distanceBetween(LAT, LNG, 24.6985, 46.6830, metres);
        double km = Double.parseDouble(text(back, R.id.tv_distance).replace(" KM", ""));
        assertEquals(metres[0] / 1000.0, km, 0.001);
        assertEquals(Math.round((10 + 1.8 * km) * 100) / 100.0 + " SAR", text(back, R.id.tv_fare));
        GoogleMap gmap = ((SupportMapFragment) back.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
        waitUntil(() -> !gmap.getPolylines().isEmpty());
        assertEquals(2, gmap.getMarkers().size());
        List<LatLng> route = gmap.getPolylines().get(0).getPoints();
        assertEquals(LAT, route.get(0).latitude, 1e-4);
        assertEquals(46.6830, route.get(route.size() - 1).longitude, 1e-4);

        back.findViewById(R.id.tv_dropAdd).performClick();
        clickRow(menu(), 0); // I will guide the driver
        settle(back);
        assertEquals("I will guide the driver", text(back, R.id.tv_distance));
        assertEquals("10 SAR", text(back, R.id.tv_fare));
        assertEquals(1, gmap.getMarkers().size()); // the pickup only
        CommonFunction.SharedPreference();
        assertEquals("0.0", CommonFunction.sh_Pref.getString(CommonFunction.TAG_SHARED_DROP_LAT, null));
    }

    @Test
    public void rideLaterTakesOnlyAFutureTimeAndPickupDetailsAreKept() {
        CurrentPlanActivity plan = openPlan().get();
        ((ToggleButton) plan.findViewById(R.id.toggleButton)).setChecked(true);
        Dialog pick = ShadowDialog.getLatestDialog();
        DatePicker date = (DatePicker) pick.findViewById(R.id.datePicker1);
        TimePicker time = (TimePicker) pick.findViewById(R.id.timePicker1);
        Calendar today = Calendar.getInstance();
        date.updateDate(today.get(Calendar.YEAR) - 1, 0, 1);
        assertEquals(today.get(Calendar.YEAR), date.getYear()); // a past day goes back to today
        time.setCurrentHour(CurrentPlanActivity.hour);
        time.setCurrentMinute(CurrentPlanActivity.min);
        pick.findViewById(R.id.ok).performClick();
        assertEquals("Please enter future time", ShadowToast.getTextOfLatestToast());
        assertTrue(pick.isShowing());

        today.add(Calendar.DAY_OF_MONTH, 1);
        date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        time.setCurrentHour(14);
        time.setCurrentMinute(5);
        pick.findViewById(R.id.ok).performClick();
        assertFalse(pick.isShowing());
        assertEquals(String.format("%02d/%02d/%d", today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.YEAR)), text(plan, R.id.tv_pickdate));
        assertEquals("2:5PM", text(plan, R.id.tv_picktime));

        plan.findViewById(R.id.lay_pick_extraDetails).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        ((TextView) details.findViewById(R.id.et_landmark)).setText("Gate 3");
        ((TextView) details.findViewById(R.id.et_notes)).setText("Blue door");
        details.findViewById(R.id.btn_extra_ok).performClick();
        assertEquals("Gate 3, Blue door", text(plan, R.id.tv_pickAdditional));
        assertEquals("Gate 3", CommonFunction.sh_Pref.getString(CommonFunction.TAG_SHARED_PICK_LANDMARK, null));
    }
}
