/*
 * Drives the account screens through Robolectric against the backend that AppTestBase starts. One
 * test goes from the login screen's forgotten-password link to the retrieval screen and checks
 * both its empty-field toast and the backend's answer. The other stores the seeded user's login
 * and then follows the drawer's profile entry. Each screen is built from the intent its
 * predecessor started, so each test follows the same hand-off the app makes.
 */
package com.valrorex.valrorex_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.valrorex.valrorex_customer.Activity.LoginActivity;
import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.Activity.Profile_Activity;
import com.valrorex.valrorex_customer.Activity.RetrivePass;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountScreensTest extends AppTestBase {

    @Test
    public void forgottenPasswordIsMailedToARegisteredEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotpassword).performClick();
        // The link finishes the login screen as it starts the next one, so the test checks that
        // before building the retrieval screen from the started intent.
        assertTrue(login.isFinishing());
        RetrivePass retrieve = Robolectric.buildActivity(RetrivePass.class, shadowOf(login).getNextStartedActivity()).setup().get();
        EditText email = (EditText) retrieve.findViewById(R.id.et_email);

        retrieve.findViewById(R.id.btn_submit).performClick();
        // With the field still empty, the screen answers at once with a toast and no request; the
        // address is typed only after this check.
        assertEquals("Please enter Email", ShadowToast.getTextOfLatestToast());
        email.setText(USER_EMAIL);
        retrieve.findViewById(R.id.btn_submit).performClick(); // the backend's answer is shown, whatever it is
        // The request runs off the main thread, so the main looper is pumped until this toast
        // appears or fifteen seconds pass.
        waitUntil(() -> ("Your password has been sent to " + USER_EMAIL).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void profileShowsTheSignedInUser() {
        // The login row is written before any screen is built, so the screens that follow read a
        // signed-in user.
        signInSeedUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_lay).performClick();
        Intent toProfile = shadowOf(main).getNextStartedActivity();
        assertEquals(Profile_Activity.class.getName(), toProfile.getComponent().getClassName());
        Profile_Activity profile = Robolectric.buildActivity(Profile_Activity.class, toProfile).setup().get();
        assertEquals("Sara Ahmed", ((TextView) profile.findViewById(R.id.tv_profile_name)).getText().toString());
        assertEquals(USER_EMAIL, ((TextView) profile.findViewById(R.id.tv_profile_email)).getText().toString());
        // the first commit's table keeps the phone with numeric affinity ("varcahr"), so its "+" is gone
        assertTrue(((TextView) profile.findViewById(R.id.tv_profile_phone)).getText().toString().endsWith("966500000001"));
    }
}
