/*
 * Drives the main screen's drawer to the customer care, offers and share screens, and checks each
 * one through the backend at server and Robolectric's shadows. openFromDrawer builds a fresh
 * MainActivity and passes it to nav, which picks a drawer item and drains the main looper; toast
 * and title read the results back, and offer builds the JSON of one offer for canned replies.
 * Tests that need a signed-in user call signInSeedUser before building the screen. Some swap
 * CommonFunction.api for an unreachable or canned base to force failures or odd replies, and
 * results that arrive asynchronously are polled with waitUntil.
 */
package com.valrorex.valrorex_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's customer care, offers and share screens, each opened from the launcher screen's drawer. */
public class DrawerExtrasTest extends AppTestBase {

    /**
     * Each call builds a new MainActivity and runs create, start and resume through setup, so no
     * screen state carries over between calls.
     */
    private MainActivity openFromDrawer(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        nav(main, item);
        return main;
    }

    /** Picks that item of the screen's drawer. */
    static void nav(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Draining the main looper runs whatever the menu action posted, so the caller sees the
        // new screen straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An offer of the offers reply, usable once and used that often, with these benefits (its last field). */
    static String offer(String code, int used, String benefits) {
        // totalcount is fixed at one, so used 0 gives an unused offer and used 1 a used-up one;
        // for example, offer("A", 0, "x") yields procode "A", msg "A offer", usecount "0" and
        // benifts "x", with a fixed description, expiry and amount.
        return "{\"procode\":\"" + code + "\",\"msg\":\"" + code + " offer\",\"prodesc\":\"d\",\"usecount\":\"" + used
                + "\",\"totalcount\":\"1\",\"expdate\":\"2030-01-01\",\"amt\":\"5\",\"benifts\":\"" + benefits + "\"}";
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * Returns "" rather than null before any toast, so the equals checks polled by waitUntil never
     * throw.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    /**
     * Empty feedback is refused on the screen, clear empties the field, and the call icon asks
     * first; a real submit is then stored, clears the field and restarts the main screen.
     */
    @Test
    public void customerCareChecksKeepsThanksClearsAndCalls() {
        // A guest picking customer care gets the sign-in dialog instead (see
        // guestDrawerItemsAskToSignInOrUp), so a user is signed in first.
        signInSeedUser();
        MainActivity main = openFromDrawer(R.id.nav_Customer_Care);
        assertEquals("Customer Care", main.getSupportActionBar().getTitle());
        EditText feedback = (EditText) main.findViewById(R.id.customeredit);

        main.findViewById(R.id.btnsubmit).performClick();
        assertEquals("Please enter the feedback", toast());

        feedback.setText("typo");
        main.findViewById(R.id.btnclear).performClick();
        assertEquals("", feedback.getText().toString());

        main.findViewById(R.id.iv_call).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to call customer care?", ((TextView) ask.findViewById(R.id.textView3)).getText().toString());
        // In this dialog the button with id cancelbtn closes it and places the call, so the next
        // started intent is ACTION_CALL with CommonFunction.customercare as its data.
        ask.findViewById(R.id.cancelbtn).performClick();
        assertFalse(ask.isShowing());
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse(CommonFunction.customercare), call.getData());

        feedback.setText("The driver waited kindly, thank you");
        main.findViewById(R.id.btnsubmit).performClick();
        waitUntil(() -> toast().equals("Your feedback has been successfully submitted"));
        // The text that control("care") returns must hold the typed feedback as its "message"
        // field.
        assertTrue(control("care").contains("\"message\":\"The driver waited kindly, thank you\""));
        assertEquals("", feedback.getText().toString());
        // On success the screen starts MainActivity again, and the progress dialog pd is
        // dismissed.
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(CommonFunction.pd.isShowing());
    }

    /** Blank-looking feedback passes the screen's check; the backend's refusal is shown and the screen stays. */
    @Test
    public void customerCareShowsTheBackendsRefusal() {
        signInSeedUser();
        MainActivity main = openFromDrawer(R.id.nav_Customer_Care);
        ((EditText) main.findViewById(R.id.customeredit)).setText("   ");
        main.findViewById(R.id.btnsubmit).performClick();
        // Waiting for the spinner as well keeps the next check from running while the reply is
        // still being handled.
        waitUntil(() -> toast().equals("The feedback message is empty") && !CommonFunction.pd.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A failed submit is told and its spinner goes; a reply that comes after the user left is still told. */
    @Test
    public void customerCareTellsAFailedSubmitAndAReplyAfterLeaving() {
        signInSeedUser();
        MainActivity main = openFromDrawer(R.id.nav_Customer_Care);
        ((EditText) main.findViewById(R.id.customeredit)).setText("Kind driver");
        // With the api base on a local port, the submit fails and only the generic toast is shown.
        CommonFunction.api = "http://127.0.0.1:1/api/";
        main.findViewById(R.id.btnsubmit).performClick();
        waitUntil(() -> !CommonFunction.pd.isShowing());
        assertEquals("Something went wrong", toast());

        CommonFunction.api = server + "api/";
        main.findViewById(R.id.btnsubmit).performClick();
        // Switching to offers right after the click leaves customer care before the reply comes
        // back, but the success toast must still appear.
        nav(main, R.id.nav_Offers);
        waitUntil(() -> toast().equals("Your feedback has been successfully submitted"));
    }

    /** Offers and customer care come back, working, when the screen is recreated (as on a rotation). */
    @Test
    public void offersAndCustomerCareWorkAfterTheScreenIsRecreated() {
        signInSeedUser();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        nav(screen.get(), R.id.nav_Offers);
        // recreate destroys this instance and builds a new one, so the list is looked up on
        // screen.get() afterwards and must be filled again by the new instance.
        screen.recreate();
        ListView list = (ListView) screen.get().findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());

        nav(screen.get(), R.id.nav_Customer_Care);
        screen.recreate();
        ((EditText) screen.get().findViewById(R.id.customeredit)).setText("Kind driver");
        screen.get().findViewById(R.id.btnsubmit).performClick();
        waitUntil(() -> toast().equals("Your feedback has been successfully submitted"));
    }

    /**
     * Offers come back in reply order; a used-up offer keeps its row but shows an empty title,
     * even when getView reuses a row that had a title.
     */
    @Test
    public void offersListsTheCurrentOffersDrawingOnlyUnusedOnes() {
        signInSeedUser();
        MainActivity main = openFromDrawer(R.id.nav_Offers);
        assertEquals("Offers", main.getSupportActionBar().getTitle());
        ListView list = (ListView) main.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        // WELCOME20, SAVE10 and ONCE5 (already used once of once); RAMADAN15 has expired
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Welcome offer", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("20% off your ride", ((TextView) first.findViewById(R.id.tv_message)).getText().toString());
        View usedUp = list.getAdapter().getView(2, null, list);
        assertEquals("", ((TextView) usedUp.findViewById(R.id.tv_title)).getText().toString());
        // Passing the Welcome row as convertView checks that a recycled row has its old title
        // cleared rather than kept.
        assertEquals("", title(list.getAdapter().getView(2, first, list))); // in a recycled row
        assertEquals(View.GONE, main.findViewById(R.id.tv_msg).getVisibility());
    }

    /** No answer from the backend gives the no-offers message, as its "no offers" answer does. */
    @Test
    public void offersShowsTheNoOffersMessageWithoutAnAnswer() {
        // No sign-in is needed here, and with this base the offers request fails.
        CommonFunction.api = "http://127.0.0.1:1/api/";
        MainActivity main = openFromDrawer(R.id.nav_Offers);
        TextView msg = (TextView) main.findViewById(R.id.tv_msg);
        waitUntil(() -> msg.getVisibility() == View.VISIBLE);
        assertEquals("No offers available", msg.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.pb_savedcard).getVisibility());
    }

    @Test
    public void offersListAnOfferWithEmptyLastFields() throws Exception {
        // The base from replying answers php_GET_OFFER_DETAILS with this body: offer A with
        // benefits "x", then offer B with an empty benifts value.
        CommonFunction.api = replying(CommonFunction.php_GET_OFFER_DETAILS,
                "{\"success\":\"1\",\"product\":[" + offer("A", 0, "x") + "," + offer("B", 0, "") + "]}");
        ListView list = (ListView) openFromDrawer(R.id.nav_Offers).findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals("B offer", title(list.getAdapter().getView(1, null, list)));
    }

    /**
     * The ShareButton carries the app's link. The messaging button toasts an install request until
     * that package can take a text/plain ACTION_SEND, and then sends the content_whatsapp text to
     * it.
     */
    @Test
    public void shareCarriesTheLinkAndSendsToWhatsAppOrAsksToInstallIt() throws Exception {
        // With activity checks on, starting an intent that no registered activity can handle fails
        // as it would on a device, so the first click must start nothing.
        shadowOf(app).checkActivities(true);
        MainActivity main = openFromDrawer(R.id.nav_Share);
        assertEquals("Share", main.getSupportActionBar().getTitle());
        ShareLinkContent link = (ShareLinkContent) ((ShareButton) main.findViewById(R.id.share_button)).getShareContent();
        assertEquals(Uri.parse("http://www.cab-app.example/"), link.getContentUrl());

        main.findViewById(R.id.btn_whatsapp).performClick();
        assertEquals("please install whatsapp application on your device", toast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Registering the package, its ContactPicker activity and a filter for ACTION_SEND with
        // the default category and text/plain lets the share intent resolve to it.
        ComponentName send = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(send);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(send, filter);

        main.findViewById(R.id.btn_whatsapp).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(main.getString(R.string.content_whatsapp), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
