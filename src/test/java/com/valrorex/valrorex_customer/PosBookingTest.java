/*
 * Books rides paid by POS card swipe on the plan screen that PlanScreenTest.openPlan opens.
 * confirmPos presses POS, Confirm and the confirmation's yes button, then returns whatever dialog
 * shows next: the congratulation for a signed-in user, or the sign-in prompt for a guest.
 * congratulation polls the latest dialog until it has the okbtn layout and the title
 * Congratulations!. The tests then check the booking reference, the fare sent for POS, the
 * recent-places row in the local database, and the return to MainActivity with its ride state
 * cleared.
 */
package com.valrorex.valrorex_customer;

import static com.valrorex.valrorex_customer.PlanScreenTest.openPlan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.valrorex.valrorex_customer.Activity.CurrentPlanActivity;
import com.valrorex.valrorex_customer.Activity.LoginActivity;
import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Confirming a ride paid by POS card swipe on the plan screen. */
public class PosBookingTest extends AppTestBase {

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Waits for the congratulation dialog and returns it. */
    static Dialog congratulation() {
        // okbtn is tested first so that, through &&, text() runs only on a dialog that has that
        // layout.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.okbtn) != null
                && text(ShadowDialog.getLatestDialog(), R.id.textView1).equals("Congratulations!"));
        return ShadowDialog.getLatestDialog();
    }

    /** POS, confirm, and the yes of the confirmation; returns what follows it. */
    static Dialog confirmPos(CurrentPlanActivity plan) {
        plan.findViewById(R.id.btn_pos).performClick();
        plan.findViewById(R.id.btn_confirm).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(plan.getString(R.string.msg_confirm), text(ask, R.id.textView3));
        ask.findViewById(R.id.cancelbtn).performClick(); // the yes button
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aPosBookingIsConfirmedWithItsReferenceAndANewRideFollows() {
        signInSeedUser();
        CurrentPlanActivity plan = openPlan().get();
        plan.findViewById(R.id.btn_pos).performClick();
        plan.findViewById(R.id.btn_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick(); // no: nothing is booked
        // Answering no closes the confirmation with nothing booked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        confirmPos(plan);
        Dialog done = congratulation();
        String body = text(done, R.id.textView3);
        // The body starts with the reference, RF followed by digits and a newline; (?s) lets the
        // rest match across lines.
        assertTrue(body, body.matches("Booking reference ID = RF\\d+\\n(?s).*"));
        // A POS booking sends a fare of "0", held in CommonFunction.FAR.
        assertEquals("POS booking posts fare 0", "0", CommonFunction.FAR);
        // The pickup is stored as a recent place for the user, and its latitude is stored as the
        // text of LAT.
        Cursor recent = DataBaseHelper.valrorex_customer.rawQuery(
                "select picklatitude, picklongitude from Recent_Credentials where picklocation = ? and userid = ?",
                new String[] {"Al Olaya," + STREET + ",Riyadh,Saudi Arabia", USER_ID});
        // moveToLast takes the last matching row, in case earlier bookings stored the same pickup.
        assertTrue(recent.moveToLast());
        assertEquals(String.valueOf(LAT), recent.getString(0));
        recent.close();

        done.findViewById(R.id.okbtn).performClick();
        // OK on the congratulation finishes the plan screen and returns to MainActivity, with
        // INTENT_ID back at 0 and no car type chosen.
        assertTrue(plan.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(plan).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, CommonFunction.INTENT_ID);
        assertEquals("", MainActivity.str_cartype);

        openPlan().get().findViewById(R.id.btn_confirm).performClick(); // the new ride starts with no pay mode chosen
        assertEquals("please select payment mode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGuestSignsInFromTheBookingAndItGoesThrough() {
        CurrentPlanActivity plan = openPlan().get();
        Dialog guest = confirmPos(plan);
        // A guest gets the sign-in prompt instead of a booking.
        assertEquals(plan.getString(R.string.ad_msg), text(guest, R.id.textView3));
        guest.findViewById(R.id.signinbtn).performClick();
        // Signing in from here sets both chk_login and chk_signup to 1 before LoginActivity
        // starts.
        assertEquals(1, CommonFunction.chk_login);
        assertEquals(1, CommonFunction.chk_signup);
        Intent toLogin = shadowOf(plan).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // Logging in finishes the waiting booking: the congratulation shows with no second
        // confirm.
        LoginActivity login = LoginTest.loginWith(Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get(), USER_EMAIL, USER_PWD);
        Dialog done = congratulation();
        assertTrue(text(done, R.id.textView3).startsWith("Booking reference ID = RF"));
        assertEquals(USER_ID, CommonFunction.c_userid);
        Cursor recent = DataBaseHelper.valrorex_customer.rawQuery("select 1 from Recent_Credentials where userid = ?", new String[] {USER_ID});
        // Exactly one recent place is stored for the user after this booking.
        assertEquals("the pickup is a recent place of the user booked for", 1, recent.getCount());
        recent.close();
        done.findViewById(R.id.okbtn).performClick();
        // The congratulation's OK now returns to MainActivity from the login screen, not from the
        // plan screen.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
