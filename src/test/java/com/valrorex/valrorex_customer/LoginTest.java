/*
 * Signs in through LoginActivity by email and password, and through the Facebook SDK's current
 * Profile, then checks toasts, the next started activity and what CommonFunction.getDb reads back
 * from the device database. loginWith fills and submits the form. facebookProfile builds the
 * Profile whose setting starts the Facebook login, and the @After step logs out so no profile
 * reaches the next test. Failures are forced by pointing CommonFunction.api at an unreachable or
 * canned base, and asynchronous replies are polled with waitUntil.
 */
package com.valrorex.valrorex_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.valrorex.valrorex_customer.Activity.CurrentPlanActivity;
import com.valrorex.valrorex_customer.Activity.LoginActivity;
import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URLEncoder;

public class LoginTest extends AppTestBase {

    /** What the Facebook SDK sets once its login dialog returns a user (a Graph profile). */
    static Profile facebookProfile(String id, String first, String last) {
        // The middle name is left empty, and the full name is first and last joined by one space.
        return new Profile(id, first, "", last, first + " " + last, Uri.parse("https://www.facebook.com/" + id));
    }

    @After
    public void facebookLogOut() {
        // Clearing the current profile keeps one test's Facebook user from starting a login in the
        // next test.
        LoginManager.getInstance().logOut();
    }

    static final String FAILED = "Something went wrong, Please try again later";

    /**
     * Returns the same activity, so a freshly built screen can be filled and submitted in one
     * expression.
     */
    static LoginActivity loginWith(LoginActivity login, String email, String pwd) {
        ((EditText) login.findViewById(R.id.et_username)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(pwd);
        login.findViewById(R.id.btnlogin).performClick();
        return login;
    }

    @Test
    public void signInFromTheDrawerShowsTheUserInTheDrawer() {
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        // As a guest, tapping the drawer header starts LoginActivity, and building it from that
        // intent keeps whatever the intent carries.
        guest.findViewById(R.id.nav_lay).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(guest).getNextStartedActivity()).setup().get();
        loginWith(login, USER_EMAIL, USER_PWD);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("Successfully Logged In", ShadowToast.getTextOfLatestToast());

        // The intent that the login started opens a main screen whose drawer header shows the seed
        // user's full name and email.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("Sara Ahmed", ((TextView) main.findViewById(R.id.nameTvId)).getText().toString());
        assertEquals(USER_EMAIL, ((TextView) main.findViewById(R.id.emailTvId)).getText().toString());
    }

    @Test
    public void loginChecksTheFieldsThenShowsTheBackendsRefusal() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The checks run in order: a blank-looking email counts as missing, then an empty
        // password, then a five-character password, which is under the six needed.
        loginWith(login, " ", USER_PWD);
        assertEquals("Please enter Email", ShadowToast.getTextOfLatestToast());
        loginWith(login, USER_EMAIL, "");
        assertEquals("Please enter Password", ShadowToast.getTextOfLatestToast());
        loginWith(login, USER_EMAIL, "12345");
        assertEquals("Password length must be atleast 6 charecters", ShadowToast.getTextOfLatestToast());

        // Seven characters pass the screen's checks, so this attempt reaches the backend, which
        // refuses it.
        loginWith(login, USER_EMAIL, "secret2");
        waitUntil(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).peekNextStartedActivity());
        // getDb loads the stored login into CommonFunction's static fields, and a refused login
        // leaves Str_status at "0".
        new CommonFunction(app).getDb(app);
        assertEquals("0", CommonFunction.Str_status);
    }

    @Test
    public void facebookProfileLogsInTheUserWithThatFacebookId() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Setting the current profile is what starts the login with that Facebook id.
        Profile.setCurrentProfile(facebookProfile("fb-482913", "Sara", "Ahmed"));
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        new CommonFunction(app).getDb(app);
        assertEquals(USER_ID, CommonFunction.Str_userId);
        assertEquals(USER_EMAIL, CommonFunction.Str_email);
        assertEquals(Profile.getCurrentProfile().getProfilePictureUri(100, 100).toString(), CommonFunction.Str_fbImage);
    }

    @Test
    public void facebookProfileWithoutAnAccountShowsTheBackendsMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Profile.setCurrentProfile(facebookProfile("fb-000001", "Nora", "Badr"));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No account is linked to this Facebook login, please sign up", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void loginKeepsNoPasswordOrCardOnTheDeviceAndLogsNoReply() throws Exception {
        // nanoTime gives a new order id on each run, and the two calls store a card for the seed
        // user so the login reply carries one.
        String oid = "T" + System.nanoTime();   // a card the gateway kept for the user: the login reply carries it
        fetch(server + "pay/orderstandard?ACCOUNT.PSPID=shop&ALIAS.STOREPERMANENTLY=Y&PARAMETERS.PARAMPLUS="
                + URLEncoder.encode("orderid=" + oid + "&userid=" + USER_ID, "UTF-8"));
        control("pay?orderid=" + oid);
        LoginActivity login = loginWith(Robolectric.buildActivity(LoginActivity.class).setup().get(), USER_EMAIL, USER_PWD);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Cursor c = DataBaseHelper.valrorex_customer.rawQuery("select password, cardnumber, cvv, cardtype from Login_Credentials", null);
        c.moveToFirst();
        // getString returns null for NULL columns, and a null joins as "null", so only the card
        // type is kept; the password, card number and cvv are never stored.
        assertEquals("null null null VISA", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        c.close();
        // No log line may contain the card number string that the reply carries.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("XXXXXXXXXXXX1111"));
        }
    }

    @Test
    public void loginsThatCannotReachTheBackendCloseTheDialogAndSaySo() {
        CommonFunction.api = "http://127.0.0.1:1/";
        LoginActivity login = loginWith(Robolectric.buildActivity(LoginActivity.class).setup().get(), USER_EMAIL, USER_PWD);
        waitUntil(() -> !CommonFunction.pd.isShowing());
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        Profile.setCurrentProfile(facebookProfile("fb-482913", "Sara", "Ahmed"));
        // The Facebook retry must give a second toast, also FAILED, with the dialog closed again;
        // counting toasts tells it apart from the first one.
        waitUntil(() -> ShadowToast.shownToastCount() == 2 && !CommonFunction.pd.isShowing());
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void aBookingThatFailsAfterTheLoginIsReported() throws IOException {
        CurrentPlanActivity plan = PlanScreenTest.openPlan().get();
        // The sign-in button of a confirmed trip opens LoginActivity with the plan's intent, so
        // the booking follows the login.
        PosBookingTest.confirmPos(plan).findViewById(R.id.signinbtn).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(plan).getNextStartedActivity()).setup().get();
        // The base answers php_LOGIN with a real login reply for the seed user, fetched beforehand
        // with post, so the login succeeds and the booking after it fails.
        CommonFunction.api = replying(CommonFunction.php_LOGIN, post(CommonFunction.php_LOGIN, "email", USER_EMAIL, "pwd", USER_PWD));
        loginWith(login, USER_EMAIL, USER_PWD);
        waitUntil(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(CommonFunction.pd.isShowing());
        assertNull("the trip stays for another try", shadowOf(login).peekNextStartedActivity());
    }
}
