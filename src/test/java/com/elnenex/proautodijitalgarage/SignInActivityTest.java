/*
 * Exercises sign-up, phone-and-password sign-in and biometric sign-in against Host, which is
 * started fresh and stopped around every test. `register` fills the sign-up tab, creates the
 * account and asserts that the dashboard opened. The sign-in tests build on it, signing out first
 * when they need the login form. Success means the next started activity is `MainActivity` and the
 * sign-in screen is finishing, while failures are read from the latest toast.
 */
package com.elnenex.proautodijitalgarage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.elnenex.proautodijitalgarage.Activities.SignInActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static SignInActivity launch() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    private static void type(SignInActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void fillRegistration(SignInActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        type(activity, R.id.nameSignup, "Sara Ali");
        type(activity, R.id.phoneSignup, "+201001234567");
        type(activity, R.id.emailSignup, "sara@example.com");
        type(activity, R.id.carModelSignup, "Corolla");
        type(activity, R.id.plateSignup, "ABC 123");
        type(activity, R.id.passwordSignup, "secret1");
    }

    /**
     * Success here means two things together: the dashboard intent was started and this screen
     * finished, so Back does not return to it.
     */
    private static void assertOpened(SignInActivity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static void register() {
        SignInActivity activity = launch();
        fillRegistration(activity);
        activity.findViewById(R.id.createAccountBtn).performClick();
        Host.idle();
        assertOpened(activity, MainActivity.class);
    }

    @Test
    public void registeringStoresTheProfileAndOpensTheDashboard() {
        register();
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> user = (Map<String, Object>) Host.read("Users/" + uid);
        // `assertEquals` on the whole map means the profile must hold exactly these keys, with
        // loyalty starting at "Bronze", and nothing else.
        assertEquals(MainActivityTest.map("fullName", "Sara Ali", "phoneNumber", "+201001234567", "realEmail", "sara@example.com",
                "carModel", "Corolla", "plateNumber", "ABC 123", "loyalty", "Bronze"), user);
    }

    @Test
    public void signsInWithPhoneAndPasswordAndRefusesAWrongOne() {
        register();
        // Signing out is needed, since a signed-in user skips the form and goes straight to the
        // dashboard.
        Host.signOut();
        SignInActivity activity = launch();
        // The phone is typed without the leading "+" used at sign-up, yet the correct password
        // still signs in, so login must accept this form.
        type(activity, R.id.phoneLogin, "201001234567");
        type(activity, R.id.passwordLogin, "wrong");
        activity.findViewById(R.id.signInButton).performClick();
        Host.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login failed: "));
        // A failed login leaves the screen open so the user can retry with the same activity.
        assertFalse(activity.isFinishing());

        type(activity, R.id.passwordLogin, "secret1");
        activity.findViewById(R.id.signInButton).performClick();
        Host.idle();
        assertOpened(activity, MainActivity.class);
    }

    @Test
    public void emptyFieldsAreRefused() {
        SignInActivity activity = launch();
        // Only the phone is filled and the password stays empty. The screen must reject this
        // before any sign-in, so no user exists and nothing is started.
        type(activity, R.id.phoneLogin, "201001234567");
        activity.findViewById(R.id.signInButton).performClick();
        Host.idle();
        assertEquals("Please fill all fields.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSignedInUserGoesStraightToTheDashboard() {
        register();
        // The user from `register` is still signed in, so a fresh launch forwards at once.
        assertOpened(launch(), MainActivity.class);
    }

    @Test
    public void biometricSignInNeedsASavedRecord() {
        SignInActivity activity = launch();
        activity.findViewById(R.id.bioBtnLogin).performClick();
        // Without saved credentials the biometric button only shows a toast and does not start a
        // prompt.
        assertEquals("No Biometric record found. Please Sign In manually first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkingBiometricsSavesTheCredentialsAndCreatesTheAccount() {
        SignInActivity activity = launch();
        fillRegistration(activity);
        activity.findViewById(R.id.bioBtnSignup).performClick();
        Host.idle();
        // Completing the simulated biometric prompt is what triggers account creation. Idling is
        // needed before it so the prompt exists, and after it so the sign-up finishes.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Host.idle();
        assertOpened(activity, MainActivity.class);
        assertEquals("Sara Ali", Host.read("Users/" + FirebaseAuth.getInstance().getUid() + "/fullName"));
        // On success the phone and password are stored in private shared preferences under
        // `saved_phone` and `saved_pass`. This is the record that biometric sign-in needs.
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("EliteAutoCareCredentials", Context.MODE_PRIVATE);
        assertEquals("+201001234567", prefs.getString("saved_phone", null));
        assertEquals("secret1", prefs.getString("saved_pass", null));
    }
}
