/*
 * Covers registration from the sign-up form through SMS code verification to sign-in, including
 * sign-ups that start from a waiting POS or card booking or from a Facebook profile. Helpers fill
 * the form, click register, build the verify screen from the recorded intent, then read the code
 * from the backend's SMS log through control() and type it in. After sign-in, tests call getDb on
 * a new CommonFunction so the static Str_ fields are reloaded from the local database before they
 * are checked. Failure tests point CommonFunction.api at an unreachable port or at replying()
 * answers, and count toasts to know when each request has finished.
 */
package com.valrorex.valrorex_customer;

import static com.valrorex.valrorex_customer.LoginTest.FAILED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.valrorex.valrorex_customer.Activity.CurrentPlanActivity;
import com.valrorex.valrorex_customer.Activity.LoginActivity;
import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.Activity.SignupActivity;
import com.valrorex.valrorex_customer.Activity.sms_code_verify_Activity;
import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

public class SignupTest extends AppTestBase {

    /** No one is logged in to Facebook on the device unless a test says so. */
    @Before
    public void facebookLoggedOut() {
        // The SDK is initialised before LoginManager is used. Logging out clears the current
        // Facebook profile, so the sign-up form starts empty unless a test sets a profile.
        FacebookSdk.sdkInitialize(app);
        LoginManager.getInstance().logOut();
    }

    /**
     * Casts to EditText, so an id that belongs to any other kind of view throws
     * ClassCastException.
     */
    static void fill(SignupActivity su, int id, String text) {
        ((EditText) su.findViewById(id)).setText(text);
    }

    /**
     * Tests pass null when no launching screen is involved, and pass the recorded intent when
     * sign-up starts from another screen.
     */
    static SignupActivity openSignup(Intent intent) {
        return Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
    }

    /** Fills the form and registers; returns the verify screen as it opens. */
    static ActivityController<sms_code_verify_Activity> openVerify(SignupActivity su, String email, String mobile) {
        fill(su, R.id.et_fname, "Omar");
        fill(su, R.id.et_lname, "Zaid");
        fill(su, R.id.et_email, email);
        // Six characters, which passes the minimum length check exercised in
        // formChecksItsFieldsBeforeAnyCodeIsAsked.
        fill(su, R.id.et_password, "pass12");
        fill(su, R.id.et_mobile, mobile);
        su.findViewById(R.id.btn_register).performClick();
        // Register only records the intent; opening the verify screen from it is what sends the
        // code request, as the failure test shows by waiting on the progress dialog right after
        // this call.
        Intent toVerify = shadowOf(su).getNextStartedActivity();
        // Returns the controller and not the activity, so a caller can recreate the screen.
        return Robolectric.buildActivity(sms_code_verify_Activity.class, toVerify).setup();
    }

    /** Fills the form and registers; returns the verify screen once the SMS with the code has gone out. */
    sms_code_verify_Activity register(SignupActivity su, String email, String mobile) {
        sms_code_verify_Activity verify = openVerify(su, email, mobile).get();
        // code_mobnum is a static that the app sets from the country code and the mobile number.
        // The wait ends once the backend's SMS log for that number holds a code.
        waitUntil(() -> control("sms?mobile=" + CommonFunction.code_mobnum).contains("code is"));
        return verify;
    }

    /** Types the code the SMS gateway delivered to the mobile number and submits it. */
    static void submitSmsCode(sms_code_verify_Activity verify) {
        // (?s) lets .* run across newlines, and the greedy leading .* makes the last "code is"
        // win. For example, "...code is 4821." gives "4821". If nothing matches, replaceAll leaves
        // the whole log unchanged, and that text is typed as the code.
        String code = control("sms?mobile=" + CommonFunction.code_mobnum).replaceAll("(?s).*code is (\\d+).*", "$1");
        ((EditText) verify.findViewById(R.id.et_smscode)).setText(code);
        verify.findViewById(R.id.btnsubmit).performClick();
    }

    @Test
    public void signupVerifiesTheSmsCodeAndSignsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register).performClick();
        SignupActivity su = openSignup(shadowOf(login).getNextStartedActivity());
        // The country code picker opens as a dialog whose content view holds the list as its first
        // child.
        su.findViewById(R.id.tv_countrycode).performClick();
        ListView codes = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 of the list is +971.
        codes.performItemClick(null, 1, 1);
        assertEquals("+971", ((TextView) su.findViewById(R.id.tv_countrycode)).getText().toString());

        sms_code_verify_Activity verify = register(su, "omar@example.com", "0501234567");
        assertEquals("SMS verification code has been sent to the mobile number", ShadowToast.getTextOfLatestToast());
        // Country code +971 with mobile 0501234567 becomes 971501234567: the leading 0 is dropped
        // and the code is prefixed without the plus sign.
        assertTrue(control("sms?mobile=971501234567").contains("\"mobile\":\"971501234567\""));
        ((EditText) verify.findViewById(R.id.et_smscode)).setText("0000");
        verify.findViewById(R.id.btnsubmit).performClick();
        // The check runs asynchronously, so the test waits for the mismatch toast; the screen must
        // then start nothing.
        waitUntil(() -> "SMS verification code mismatched".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(verify).peekNextStartedActivity());

        submitSmsCode(verify);
        waitUntil(() -> shadowOf(verify).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        // Reloads the static user fields from the database; a status of "1" means signed in.
        new CommonFunction(app).getDb(app);
        assertEquals("1", CommonFunction.Str_status);
        assertEquals("omar@example.com", CommonFunction.Str_email);
    }

    @Test
    public void formChecksItsFieldsBeforeAnyCodeIsAsked() {
        SignupActivity su = openSignup(null);
        su.findViewById(R.id.btn_register).performClick();
        // With every field empty, the first name is checked first.
        assertEquals("Please enter First Name", ShadowToast.getTextOfLatestToast());
        fill(su, R.id.et_fname, "Omar");
        fill(su, R.id.et_lname, "Zaid");
        fill(su, R.id.et_email, "x@example.com");
        fill(su, R.id.et_password, "12345");
        su.findViewById(R.id.btn_register).performClick();
        // Five characters are rejected by the minimum length of six.
        assertEquals("Password length must be atleast 6 charecters", ShadowToast.getTextOfLatestToast());
        fill(su, R.id.et_password, "123456");
        fill(su, R.id.et_mobile, "0");
        su.findViewById(R.id.btn_register).performClick();
        // A mobile number of "0" counts as not entered.
        assertEquals("Please enter Mobile Number", ShadowToast.getTextOfLatestToast());
        // No screen is started, so no code has been requested.
        assertNull(shadowOf(su).peekNextStartedActivity());
    }

    @Test
    public void signupFromAWaitingPosBookingMakesThatBooking() {
        CurrentPlanActivity plan = PlanScreenTest.openPlan().get();
        Dialog guest = PosBookingTest.confirmPos(plan);
        // The guest dialog of a confirmed POS booking offers sign-up, which is started from the
        // plan screen.
        guest.findViewById(R.id.signupbtn).performClick();

        sms_code_verify_Activity verify = register(openSignup(shadowOf(plan).getNextStartedActivity()), "pos@example.com", "0508888888");
        submitSmsCode(verify);
        // Waits for a dialog other than the guest one that has an okbtn, which is the booking
        // result shown once sign-in completes.
        waitUntil(() -> ShadowDialog.getLatestDialog() != guest && ShadowDialog.getLatestDialog().findViewById(R.id.okbtn) != null);
        String done = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView3)).getText().toString();
        // The dialog text is passed as the assertion message, so a failure shows what was
        // displayed.
        assertTrue(done, done.startsWith("Booking reference ID = RF"));
        new CommonFunction(app).getDb(app);
        // The new user's id comes from the reloaded statics; one Recent_Credentials row shows the
        // booking's pickup was saved for that user.
        Cursor recent = DataBaseHelper.valrorex_customer.rawQuery("select 1 from Recent_Credentials where userid = ?",
                new String[] {CommonFunction.Str_userId});
        assertEquals("the pickup is a recent place of the new user", 1, recent.getCount());
        recent.close();
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        // Only after OK is pressed does the verify screen start MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signupOnTheCardPathOpensTheSavedCardsOfTheNewUser() {
        // Confirming a trip by card shows the same sign-up offer, here taken from the latest
        // dialog.
        CurrentPlanActivity plan = CardPaymentTest.confirmWithCard();
        ShadowDialog.getLatestDialog().findViewById(R.id.signupbtn).performClick();
        sms_code_verify_Activity verify = register(openSignup(shadowOf(plan).getNextStartedActivity()), "card@example.com", "0506666666");
        submitSmsCode(verify);
        waitUntil(() -> shadowOf(verify).peekNextStartedActivity() != null);
        Intent cards = shadowOf(verify).getNextStartedActivity();
        new CommonFunction(app).getDb(app);
        assertEquals("card@example.com", CommonFunction.Str_email);
        // The saved-cards screen is opened for the user just created, passed as the userid extra.
        assertEquals(CommonFunction.Str_userId, cards.getStringExtra("userid"));
        // a new user has no cards yet
        assertEquals(View.VISIBLE, CardPaymentTest.cards(cards).findViewById(R.id.tv_msg).getVisibility());
    }

    @Test
    public void facebookSignupMakesAUserThatFacebookLoginFinds() {
        // The profile is set before the form is created so that the form pre-fills from it, as the
        // first name check shows.
        Profile.setCurrentProfile(LoginTest.facebookProfile("fb-777", "Lina", "Saad"));
        SignupActivity su = openSignup(null);
        assertEquals("Lina", ((EditText) su.findViewById(R.id.et_fname)).getText().toString());
        sms_code_verify_Activity verify = register(su, "lina@example.com", "0507777777");
        submitSmsCode(verify);
        waitUntil(() -> shadowOf(verify).peekNextStartedActivity() != null);
        new CommonFunction(app).getDb(app);
        String newUser = CommonFunction.Str_userId;

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Setting the same Facebook id again while LoginActivity is open triggers Facebook login,
        // which starts the next screen once the user is found.
        Profile.setCurrentProfile(LoginTest.facebookProfile("fb-777", "Lina", "Saad"));
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The newest row by lid is the one the Facebook login just wrote; it must hold the user
        // created by the sign-up.
        Cursor c = DataBaseHelper.valrorex_customer.rawQuery("select userid, email from Login_Credentials order by lid desc", null);
        c.moveToFirst();
        assertEquals(newUser + " lina@example.com", c.getString(0) + " " + c.getString(1));
        c.close();
    }

    @Test
    public void refusedRegistrationShowsTheMessageAndSignsNobodyIn() {
        // USER_EMAIL already belongs to the seed user, so the backend refuses the registration.
        sms_code_verify_Activity verify = register(openSignup(null), USER_EMAIL, "0505555555");
        submitSmsCode(verify);
        waitUntil(() -> shadowOf(verify).peekNextStartedActivity() != null);
        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
        // The screen still moves on to MainActivity, but the reloaded status "0" shows nobody is
        // signed in.
        assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        new CommonFunction(app).getDb(app);
        assertEquals("0", CommonFunction.Str_status);
    }

    @Test
    public void aFailedCodeRequestCheckOrRegistrationClosesTheDialogAndSaysSo() throws IOException {
        // Port 1 refuses connections, so every request fails.
        CommonFunction.api = "http://127.0.0.1:1/";
        sms_code_verify_Activity verify = openVerify(openSignup(null), "fail@example.com", "0503333333").get();
        // pd is CommonFunction's static progress dialog; it is hidden once the request ends.
        waitUntil(() -> !CommonFunction.pd.isShowing());
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        ((EditText) verify.findViewById(R.id.et_smscode)).setText("1234");
        verify.findViewById(R.id.btnsubmit).performClick();
        // All three failures show the same text, so the toast count tells this failure apart from
        // the previous one.
        waitUntil(() -> ShadowToast.shownToastCount() == 2 && !CommonFunction.pd.isShowing());
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());

        // The code check now succeeds, so the third failure toast comes from the step that follows
        // it.
        CommonFunction.api = replying(CommonFunction.php_VERIFY_CODE, "{\"success\":\"1\"}");
        verify.findViewById(R.id.btnsubmit).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 3 && !CommonFunction.pd.isShowing());
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertNull("the screen stays for another try", shadowOf(verify).peekNextStartedActivity());
    }

    @Test
    public void aBookingThatFailsAfterTheSignupIsReported() throws IOException {
        CurrentPlanActivity plan = PlanScreenTest.openPlan().get();
        PosBookingTest.confirmPos(plan).findViewById(R.id.signupbtn).performClick();
        sms_code_verify_Activity verify = register(openSignup(shadowOf(plan).getNextStartedActivity()), "late@example.com", "0502222222");
        // The code check and registration succeed, so the failure comes from the booking made
        // after sign-up.
        CommonFunction.api = replying(CommonFunction.php_VERIFY_CODE, "{\"success\":\"1\"}", CommonFunction.php_RGISTERATION,
                "{\"success\":\"1\",\"message\":\"Registered\",\"product\":[{\"fname\":\"Omar\",\"lname\":\"Zaid\","
                + "\"email\":\"late@example.com\",\"pass\":\"\",\"phone\":\"1\",\"randamno\":\"7\",\"status\":\"1\",\"deviceid\":\"\"}]}");
        submitSmsCode(verify);
        waitUntil(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(CommonFunction.pd.isShowing());
        // Nothing is started, so the pending trip remains and can be tried again.
        assertNull("the trip stays for another try", shadowOf(verify).peekNextStartedActivity());
    }

    @Test
    public void theCodeScreenRecreatedBeforeTheCodeIsTypedStillSignsIn() {
        ActivityController<sms_code_verify_Activity> verify = openVerify(openSignup(null), "turn@example.com", "0504444444");
        waitUntil(() -> control("sms?mobile=" + CommonFunction.code_mobnum).contains("code is"));
        // The screen is recreated after the code was sent and before it is typed, as when the
        // device is rotated.
        verify.recreate();
        submitSmsCode(verify.get());
        waitUntil(() -> shadowOf(verify.get()).peekNextStartedActivity() != null);
        new CommonFunction(app).getDb(app);
        assertEquals("turn@example.com", CommonFunction.Str_email);
        // Splitting on "code is" gives two parts for one occurrence, so the recreated screen did
        // not request a second code.
        assertEquals("one code sent", 2, control("sms?mobile=" + CommonFunction.code_mobnum).split("code is").length);
    }
}
