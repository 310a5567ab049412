/*
 * Follows a booking paid by card from the plan screen's confirm through SavedCardsActivity and,
 * for a new card, the payment_webview page, against the backend's payment pages at
 * CommonFunction.pay_api. Saved cards are made by fetching the gateway's order page with
 * ALIAS.STOREPERMANENTLY=Y and then paying that order through the control entry. A page's outcome
 * is driven by fetching its HTML, taking its continue link and handing that link to the page's
 * WebViewClient, as a loaded WebView would. Results are checked by posting to the booked-list php.
 * Failures come from pointing CommonFunction.api at an unused port or at replying's fixed answers.
 */
package com.valrorex.valrorex_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorex.valrorex_customer.Activity.CurrentPlanActivity;
import com.valrorex.valrorex_customer.Activity.LoginActivity;
import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.Activity.SavedCardsActivity;
import com.valrorex.valrorex_customer.Activity.payment_webview;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;

/** Paying a ride by card: a saved card, a new card through the payment page, a guest asked to sign in. */
public class CardPaymentTest extends AppTestBase {

    /** From the first screen: Economy, ride now, then CARD and confirm on the plan screen. */
    static CurrentPlanActivity confirmWithCard() {
        // Reuses PlanScreenTest's way to the plan screen. CARD is picked before confirm, so
        // confirm leads to the saved cards, or to the sign-in dialog for a guest.
        CurrentPlanActivity plan = PlanScreenTest.openPlan().get();
        plan.findViewById(R.id.btn_creditcard).performClick();
        plan.findViewById(R.id.btn_confirm).performClick();
        return plan;
    }

    /** The saved-cards screen an intent opens, once its list or its no-cards message is in. */
    static SavedCardsActivity cards(Intent intent) {
        assertEquals(SavedCardsActivity.class.getName(), intent.getComponent().getClassName());
        SavedCardsActivity sc = Robolectric.buildActivity(SavedCardsActivity.class, intent).setup().get();
        // Either outcome ends the wait: an adapter once cards have loaded, or the visible no-cards
        // message.
        waitUntil(() -> list(sc).getAdapter() != null || sc.findViewById(R.id.tv_msg).getVisibility() == View.VISIBLE);
        return sc;
    }

    private static ListView list(SavedCardsActivity sc) {
        return (ListView) sc.findViewById(R.id.lv_savedcards);
    }

    private static void click(ListView l, int pos) {
        // performItemClick needs a row view, so one is made from the adapter; position and id are
        // both the row index.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
    }

    /** Add new, then the card type at that row of the popup: the payment page it opens. */
    private payment_webview addNew(SavedCardsActivity sc, int row) {
        sc.findViewById(R.id.btn_addnew).performClick();
        // popupWindow and listvalue are static on SavedCardsActivity, so they are read from the
        // class rather than the instance.
        waitUntil(() -> SavedCardsActivity.popupWindow.isShowing());
        // Row 0 is VISA and row 1 is MasterCard; the popup lists three types, as a test below
        // checks.
        click(SavedCardsActivity.listvalue, row);
        Intent pay = shadowOf(sc).getNextStartedActivity();
        assertEquals(payment_webview.class.getName(), pay.getComponent().getClassName());
        return Robolectric.buildActivity(payment_webview.class, pay).setup().get();
    }

    private static WebView web(payment_webview pw) {
        return (WebView) pw.findViewById(R.id.webView1);
    }

    /** The order id the payment page was asked for (PARAMPLUS orderid=...). */
    private static String orderOf(payment_webview pw) {
        // PARAMPLUS is URL-encoded in the page address, so orderid= appears as orderid%3D and the
        // id runs to the next escape or &. For example, ...PARAMPLUS=orderid%3DT42%26userid...
        // gives T42.
        return shadowOf(web(pw)).getLastLoadedUrl().replaceAll(".*PARAMPLUS=orderid%3D([^%&]+).*", "$1");
    }

    /** What the WebView does with the gateway's page: on to its continue link, through the page's client. */
    private static void followGateway(payment_webview pw) {
        String html = fetch(shadowOf(web(pw)).getLastLoadedUrl());
        // (?s) lets .* run across the page's line breaks; &amp; is turned back into & because the
        // href is HTML-escaped.
        String next = html.replaceAll("(?s).*<a id=\"continue\" href=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        // The shadow WebView only records loaded URLs, so the page's client is called by hand to
        // act on the link.
        shadowOf(web(pw)).getWebViewClient().shouldOverrideUrlLoading(web(pw), next);
    }

    /** The booking's reference-id dialog, once shown. */
    private static Dialog refDialog() {
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : (TextView) d.findViewById(R.id.textView3);
            // The text must contain " = RF" followed by the reference, so other dialogs that may
            // be showing, such as confirmations, do not end the wait.
            return t != null && d.isShowing() && t.getText().toString().contains(" = RF");
        });
        return ShadowDialog.getLatestDialog();
    }

    /** A card kept for the user the way the gateway keeps one: a paid order whose page asked to store it. */
    private static String saveCard(String brand) throws Exception {
        return saveCard(brand, "");
    }

    /** The same, the payer's card fields (e.g. "&name=&cardno=...") given to the gateway. */
    private static String saveCard(String brand, String fields) throws Exception {
        // nanoTime gives each call its own order id, so cards kept by different calls do not share
        // an order.
        String oid = "T" + System.nanoTime();
        // Opening the order page registers the order, with the user inside PARAMPLUS, in the same
        // shape the app sends.
        fetch(server + "pay/orderstandard?ACCOUNT.PSPID=shop&ALIAS.STOREPERMANENTLY=Y&CARD.BRAND=" + brand
                + "&PARAMETERS.PARAMPLUS=" + URLEncoder.encode("orderid=" + oid + "&userid=" + USER_ID, "UTF-8"));
        // Paying the order through control keeps the card; the first product row of the reply
        // holds its autoid.
        return new JSONObject(control("pay?orderid=" + oid + fields)).getJSONArray("product").getJSONObject(0).getString("autoid");
    }

    @Test
    public void savedCardConfirmedBooksWithANewOrderAndThatCard() throws Exception {
        signInSeedUser();
        String autoid = saveCard("VISA");
        SavedCardsActivity sc = cards(shadowOf(confirmWithCard()).getNextStartedActivity());
        ListView cardList = list(sc);
        click(cardList, cardList.getCount() - 1);   // the newest card
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbtn).performClick();   // yes, book

        Dialog done = refDialog();
        // AUTOID, FAR and ORDERID are statics that startBackendAndDevice does not reset, so they
        // hold what this booking left.
        assertEquals(autoid, CommonFunction.AUTOID);
        assertEquals("the fare shown", "10", CommonFunction.FAR);
        // Cuts the reference out of the dialog text; for example, text ending " = RF123" gives
        // RF123.
        String ref = ((TextView) done.findViewById(R.id.textView3)).getText().toString().replaceAll("(?s).* = (RF\\d+).*", "$1");
        String booked = post("get_booked_ride_list_datas.php", "userid", USER_ID);
        // Even a saved card gets a fresh order id, and the booking records that order.
        assertTrue(booked, booked.contains("\"referanceid\":\"" + ref + "\"") && booked.contains("\"orderid\":\"" + CommonFunction.ORDERID + "\""));
        done.findViewById(R.id.okbtn).performClick();
        // OK goes back to MainActivity and finishes the cards screen.
        assertEquals(MainActivity.class.getName(), shadowOf(sc).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sc.isFinishing());
    }

    @Test
    public void newCardNotPaidAtTheGatewayClosesTheBooking() {
        signInSeedUser();
        SavedCardsActivity sc = cards(shadowOf(confirmWithCard()).getNextStartedActivity());
        payment_webview pw = addNew(sc, 0);
        ListView types = SavedCardsActivity.listvalue;
        assertEquals(3, types.getCount());
        assertEquals("VISA", ((TextView) types.getAdapter().getView(0, null, types).findViewById(R.id.tv_categoryname)).getText().toString());
        // The page loads pay_api with the request the app built.
        assertTrue(shadowOf(web(pw)).getLastLoadedUrl().startsWith(CommonFunction.pay_api + "ACCOUNT.PSPID="));
        String oid = orderOf(pw);

        // No control pay call was made, so the order is still unpaid when its continue link is
        // followed.
        followGateway(pw);
        waitUntil(pw::isFinishing);
        assertEquals(pw.getString(R.string.tst_yourPayCanceld), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(pw).getNextStartedActivity().getComponent().getClassName());
        // No booking carries that order id.
        assertFalse(post("get_booked_ride_list_datas.php", "userid", USER_ID).contains("\"orderid\":\"" + oid + "\""));
    }

    @Test
    public void newCardPaidAtTheGatewayBooksItsOrder() {
        signInSeedUser();
        SavedCardsActivity sc = cards(shadowOf(confirmWithCard()).getNextStartedActivity());
        payment_webview pw = addNew(sc, 1);   // MasterCard
        String oid = orderOf(pw);
        // The order is marked paid before its link is followed, which is the one difference from
        // the unpaid test above.
        control("pay?orderid=" + oid);

        followGateway(pw);
        Dialog done = refDialog();
        assertEquals(oid, CommonFunction.ORDERID);
        assertTrue(post("get_booked_ride_list_datas.php", "userid", USER_ID).contains("\"orderid\":\"" + oid + "\""));
        done.findViewById(R.id.okbtn).performClick();
        assertTrue(pw.isFinishing());
    }

    @Test
    public void paymentPageBackAsksFirstAndGatewayErrorsAreShown() {
        signInSeedUser();
        payment_webview pw = addNew(cards(shadowOf(confirmWithCard()).getNextStartedActivity()), 2);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // an answer the gateway refuses (an unknown order) is shown and the page stays
        shadowOf(web(pw)).getWebViewClient().shouldOverrideUrlLoading(web(pw), CommonFunction.pay_exception_url + "?orderID=nosuch");
        // An exception address with an unknown order gets the gateway's error text as a toast.
        waitUntil(() -> "Payment failed: unknown order".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pw.isFinishing());
        // so is an answer that never comes (no gateway there)
        shadowOf(web(pw)).getWebViewClient().shouldOverrideUrlLoading(web(pw), "http://127.0.0.1:1/pay/accept");
        // This accept address points at a port with no server, so the call fails and the generic
        // toast shows.
        waitUntil(() -> "Something went wrong, Please try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pw.isFinishing());

        // Back is delivered through onKeyDown, the path on which the page asks first.
        pw.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(pw.getString(R.string.ad_wantCancelPayment), ((TextView) ask.findViewById(R.id.textView3)).getText().toString());
        ask.findViewById(R.id.okbtn).performClick();   // no: stay
        assertFalse(ask.isShowing() || pw.isFinishing());
        pw.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbtn).performClick();   // yes: close
        assertTrue(pw.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(pw).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guestConfirmingByCardSignsInThenGetsTheSavedCards() {
        CurrentPlanActivity plan = confirmWithCard();
        // A guest starts no screen on confirm; the sign-in dialog appears instead.
        assertNull(shadowOf(plan).getNextStartedActivity());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(plan.getString(R.string.ad_msg), ((TextView) ask.findViewById(R.id.textView3)).getText().toString());
        ask.findViewById(R.id.signinbtn).performClick();
        Intent toLogin = shadowOf(plan).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = LoginTest.loginWith(Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get(), USER_EMAIL, USER_PWD);
        // Login talks to the backend off the main thread, so the wait is for the next intent to be
        // queued; peek leaves it there for the get below.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // The card flow resumes after login with the user id and the CARD pay type carried in the
        // intent.
        assertEquals(USER_ID, next.getStringExtra("userid"));
        assertEquals("CARD", next.getStringExtra("paytype"));
        cards(next);
        // Str_userId is reset to empty before each test, so this value was set by the login.
        assertEquals(USER_ID, CommonFunction.Str_userId);
    }

    @Test
    public void savedCardsListOneRowPerCardOrTheNoCardsMessageAndLogNoCard() throws Exception {
        signInSeedUser();
        Intent toCards = shadowOf(confirmWithCard()).getNextStartedActivity();
        // The intent is kept so the same screen can be opened twice, first against an empty
        // product list.
        CommonFunction.api = replying(CommonFunction.php_SAVED_CARDS, "{\"success\":\"1\",\"message\":\"Saved cards\",\"product\":[]}");
        SavedCardsActivity empty = cards(toCards);
        assertEquals(0, list(empty).getCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_msg).getVisibility());

        CommonFunction.api = server + "api/";
        saveCard("VISA", "&name=&cardno=4000056655665556");   // the newest card, its holder's name left empty
        // Stdout is captured while the cards load. The restore sits in finally so that a failed
        // wait cannot leave it redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        SavedCardsActivity sc;
        try {
            sc = cards(toCards);
        } finally {
            System.setOut(out);
        }
        // The count is taken from the backend because cards kept by earlier tests for the same
        // user are still there.
        int saved = new JSONObject(post(CommonFunction.php_SAVED_CARDS, "userid", USER_ID)).getJSONArray("product").length();
        assertEquals(saved, list(sc).getCount());
        TextView number = (TextView) list(sc).getAdapter().getView(saved - 1, null, list(sc)).findViewById(R.id.tv_cardNumber);
        // Only the last four digits are kept: 4000056655665556 shows as twelve X then 5556.
        assertEquals("XXXXXXXXXXXX5556", number.getText().toString());
        assertFalse(log.toString().contains("XXXXXXXXXXXX5556"));
    }

    @Test
    public void cardScreensRecreatedStillBookTheTrip() {
        signInSeedUser();
        SavedCardsActivity sc = Robolectric.buildActivity(SavedCardsActivity.class,
                shadowOf(confirmWithCard()).getNextStartedActivity()).setup().recreate().get();
        waitUntil(() -> list(sc).getAdapter() != null || sc.findViewById(R.id.tv_msg).getVisibility() == View.VISIBLE);
        // The payment page is built from the intent addNew used and then recreated as well.
        payment_webview pw = Robolectric.buildActivity(payment_webview.class, addNew(sc, 1).getIntent())
                .setup().recreate().get();
        control("pay?orderid=" + orderOf(pw));

        followGateway(pw);
        refDialog();
        // The fare still reaches the booking after both screens were recreated.
        assertEquals("the fare shown", "10", CommonFunction.FAR);
    }

    @Test
    public void orderIdRequestsThatFailAreTold() throws Exception {
        signInSeedUser();
        saveCard("VISA");
        SavedCardsActivity sc = cards(shadowOf(confirmWithCard()).getNextStartedActivity());
        payment_webview pw = addNew(sc, 1);
        // This order is paid before the api address is broken, so the gateway step later succeeds
        // while the order-id request fails.
        control("pay?orderid=" + orderOf(pw));
        CommonFunction.api = "http://127.0.0.1:1/"; // the order id requests fail
        // Row 0 is the card saved above; booking with it first asks the api for an order id.
        click(list(sc), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbtn).performClick(); // yes, book with the saved card
        waitUntil(() -> !CommonFunction.pd.isShowing());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());

        // Toasts are counted so the wait ends on two new ones rather than on the identical error
        // already shown.
        int toasts = ShadowToast.shownToastCount();
        followGateway(pw); // the new card, paid
        waitUntil(() -> ShadowToast.shownToastCount() == toasts + 2); // paid, then the order id's answer
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }
}
