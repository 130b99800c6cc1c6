/*
 * Launches whatever activity the manifest marks as the launcher, as Android would at app start,
 * and prints every visible text under that class's name. It then checks that the sign-in and
 * create-account labels are on screen.
 */
package com.elnenex.proautodijitalgarage;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app as Android does, by the manifest's launcher activity, and prints what the screen
 * shows. README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void launcherShowsTheSignInScreen() throws Exception {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is resolved by name from the launch intent's component, so the test follows
        // the manifest rather than naming an activity itself.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Host.idle();

        List<String> screen = Host.texts(activity.getWindow().getDecorView());
        System.out.println("=== " + launcher.getSimpleName() + " ===");
        for (String text : screen) System.out.println(text);
        // Host.texts yields each TextView's whole text, so a two-line label must match with the
        // newline between its English and Arabic lines.
        assertTrue(screen.contains("Sign In\nتسجيل الدخول"));
        assertTrue(screen.contains("Create Account\nإنشاء حساب"));
    }
}
