/*
 * Smoke-tests three screens: emergency, onboarding and create-account. Each check only confirms
 * that the screen inflates its layout and shows an expected text. The emergency screen is reached
 * through the dashboard's button, and its intent is replayed into a new activity so any extras it
 * carries are kept.
 */
package com.elnenex.proautodijitalgarage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elnenex.proautodijitalgarage.Activities.CreateAccountActivity;
import com.elnenex.proautodijitalgarage.Activities.EmergencyActivity;
import com.elnenex.proautodijitalgarage.Activities.OnboardingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The emergency, onboarding and create-account screens open with their layouts. */
@RunWith(RobolectricTestRunner.class)
public class SimpleScreensTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * The first child of `android.R.id.content` is the root view of the layout passed to
     * `setContentView`.
     */
    private static View content(Activity activity) {
        return ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void emergencyOpensFromTheDashboardWithACarSelected() {
        String uid = Host.signIn("201000000002");
        // A vehicle is seeded so the dashboard has a car selected when the emergency button is
        // clicked.
        Host.db("Users/" + uid + "/vehicles/car1").setValue(MainActivityTest.map("carModel", "Golf", "plateNumber", "G 1"));
        MainActivity main = MainActivityTest.launch();
        main.findViewById(R.id.emergencyBtn).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EmergencyActivity.class.getName(), started.getComponent().getClassName());

        // Building the activity from the started intent passes along whatever the dashboard put
        // into it.
        Activity emergency = Robolectric.buildActivity(EmergencyActivity.class, started).setup().get();
        assertTrue(Host.texts(content(emergency)).contains("Emergency"));
    }

    @Test
    public void onboardingAndCreateAccountShowTheirLayouts() {
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertTrue(Host.texts(content(onboarding)).contains("Welcome to Pro Auto Service"));

        Activity createAccount = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // The create-account layout's root must carry the id `R.id.main`.
        assertEquals(R.id.main, content(createAccount).getId());
        assertTrue(Host.texts(content(createAccount)).contains("Create Account"));
    }
}
