/*
 * Exercises promo codes and coupon offers on the plan screen, reusing PlanScreenTest's openPlan,
 * clickRow, menu and text. enter opens the promo dialog, types a code, presses OK and waits for
 * the shared progress dialog to close, then returns the dialog so that message can read its result
 * line. The tests cover a valid code and its removal, refused codes, a guest, and the coupon row
 * that leads to ApplyCouponActivity. The offers list is fed either by the backend or by a scripted
 * JSON reply that replying sets as CommonFunction.api.
 */
package com.valrorex.valrorex_customer;

import static com.valrorex.valrorex_customer.PlanScreenTest.clickRow;
import static com.valrorex.valrorex_customer.PlanScreenTest.menu;
import static com.valrorex.valrorex_customer.PlanScreenTest.openPlan;
import static com.valrorex.valrorex_customer.PlanScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorex.valrorex_customer.Activity.ApplyCouponActivity;
import com.valrorex.valrorex_customer.Activity.CurrentPlanActivity;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Promo codes on the plan screen (economy, no drop point: fare 10 SAR). */
public class PromoCodeTest extends AppTestBase {

    /** Enters the code in the promo dialog and waits for the check; returns the dialog. */
    static Dialog enter(CurrentPlanActivity plan, String code) {
        plan.findViewById(R.id.btn_promocode).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.ed_prcode)).setText(code);
        d.findViewById(R.id.okbtn).performClick();
        // The wait is on the progress dialog, not the promo dialog, because a refused code leaves
        // the promo dialog open.
        waitUntil(() -> !CommonFunction.pd.isShowing());
        return d;
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.textView2)).getText().toString();
    }

    @Test
    public void aValidCodeShowsTheDiscountedFareAndTheCouponMenuRemovesIt() {
        signInSeedUser();
        CurrentPlanActivity plan = openPlan().get();
        Dialog d = enter(plan, "WELCOME20");
        // An accepted code asks for the discount again, so settle waits for the discounted fare.
        PlanScreenTest.settle(plan);
        assertEquals(plan.getString(R.string.msg_promosuccess), message(d));
        assertFalse(d.isShowing());
        assertEquals("WELCOME20", text(plan, R.id.btn_promocode));
        // The discount is printed as a double, so 8 shows as "8.0".
        assertEquals("8.0 SAR", text(plan, R.id.tv_discountfare)); // 20% off 10 SAR

        plan.findViewById(R.id.btn_promocode).performClick();
        clickRow(menu(), 1); // remove promo code
        PlanScreenTest.settle(plan);
        // Removing the code puts back the button's default label and clears the stored coupon,
        // which then reads as null.
        assertEquals(plan.getString(R.string.btn_promocode), text(plan, R.id.btn_promocode));
        assertEquals("-", text(plan, R.id.tv_discountfare));
        assertNull(CommonFunction.sh_Pref.getString(CommonFunction.TAG_SHARED_COUPON, null));
    }

    @Test
    public void emptyExpiredInvalidAndUsedUpCodesAreRefusedWithTheirMessages() {
        signInSeedUser();
        CurrentPlanActivity plan = openPlan().get();
        plan.findViewById(R.id.btn_promocode).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.ed_prcode)).setText("  ");
        d.findViewById(R.id.okbtn).performClick();
        assertEquals("Please enter code", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.cancelbtn).performClick();

        // Each case pairs a code with the message the dialog must show for it.
        String[][] cases = {{"RAMADAN15", plan.getString(R.string.msg_promoexpiry)},
                {"NOSUCHCODE", plan.getString(R.string.msg_promoinvalid)}, {"ONCE5", "You have crossed your limits"}};
        for (String[] c : cases) {
            d = enter(plan, c[0]);
            // The code doubles as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], message(d));
            // A refused code keeps the dialog open, and cancelling it leaves the discount at "-".
            assertTrue(d.isShowing());
            d.findViewById(R.id.cancelbtn).performClick();
            assertEquals("-", text(plan, R.id.tv_discountfare));
        }
    }

    @Test
    public void aGuestIsAskedToSignIn() {
        CurrentPlanActivity plan = openPlan().get();
        Dialog before = ShadowDialog.getLatestDialog();
        plan.findViewById(R.id.btn_promocode).performClick();
        assertEquals("Please Sign in ", ShadowToast.getTextOfLatestToast());
        // The same dialog object is latest before and after the click, so no promo dialog opened
        // for the guest.
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    @Test
    public void withNoCouponTheCouponRowLeadsToTheOffersWhosePickShowsOnThePlan() {
        signInSeedUser();
        ActivityController<CurrentPlanActivity> controller = openPlan();
        CurrentPlanActivity plan = controller.get();
        plan.findViewById(R.id.lay_coupon).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("APPLY PROMO CODE", ((TextView) alert.findViewById(R.id.textView3)).getText().toString());
        alert.findViewById(R.id.cancelbtn).performClick(); // yes
        Intent offers = shadowOf(plan).getNextStartedActivity();
        assertEquals(ApplyCouponActivity.class.getName(), offers.getComponent().getClassName());

        // The plan is paused while the offers screen is up, so the resume below runs its onResume,
        // which shows the picked offer.
        controller.pause();
        ApplyCouponActivity coupons = Robolectric.buildActivity(ApplyCouponActivity.class, offers).setup().get();
        ListView list = (ListView) coupons.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        // Clicking the first offer ends the offers screen.
        clickRow(list, 0);
        assertTrue(coupons.isFinishing());
        controller.resume();
        assertEquals("WELCOME20", text(plan, R.id.btn_promocode)); // the first offer
    }

    /** The offers list behind the coupon row: an offer with an empty last field, a used-up offer in a recycled row, no offers. */
    @Test
    public void theOffersListShowsEveryOfferItGetsAndTheMessageForNone() throws Exception {
        signInSeedUser();
        CurrentPlanActivity plan = openPlan().get();
        plan.findViewById(R.id.lay_coupon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbtn).performClick(); // yes
        Intent offers = shadowOf(plan).getNextStartedActivity();
        String php = CommonFunction.php_GET_OFFER_DETAILS;
        // The reply holds two offers made by DrawerExtrasTest.offer; B's last field is empty.
        CommonFunction.api = replying(php, "{\"success\":\"1\",\"product\":["
                + DrawerExtrasTest.offer("A", 0, "x") + "," + DrawerExtrasTest.offer("B", 1, "") + "]}");
        // The activity is built after api is switched, so its request gets the scripted reply.
        ListView list = (ListView) Robolectric.buildActivity(ApplyCouponActivity.class, offers).setup().get().findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("A offer", DrawerExtrasTest.title(first));
        assertEquals("", DrawerExtrasTest.title(list.getAdapter().getView(1, null, list)));
        // Passing the first row as the recycled view must still give an empty title, so no text
        // from offer A is left behind.
        assertEquals("", DrawerExtrasTest.title(list.getAdapter().getView(1, first, list)));

        // With an empty product array the list has no rows and tv_msg is shown instead.
        CommonFunction.api = replying(php, "{\"success\":\"1\",\"product\":[]}");
        ApplyCouponActivity none = Robolectric.buildActivity(ApplyCouponActivity.class, offers).setup().get();
        waitUntil(() -> none.findViewById(R.id.tv_msg).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) none.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
