/*
 * Robolectric tests for the screen that shows a pending extra-service request on the signed-in
 * user's active job. Each test starts a fresh Host, signs in a new account, seeds the active job's
 * additionalServices node and launches through launch(). It then checks the views, what was
 * written back to the database, and whether the activity finishes. tearDown puts back the
 * uncaught-exception handler that Host.start recorded.
 */
package com.elnenex.proautodijitalgarage;

import static com.elnenex.proautodijitalgarage.MainActivityTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnenex.proautodijitalgarage.Activities.AdditionalServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdditionalServiceActivityTest {

    private String uid;

    @Before
    public void setUp() {
        Host.start();
        uid = Host.signIn("201000000005");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Runs the activity through setup(), then drains the main looper so database callbacks queued
     * during launch have run before any assertion reads the views.
     */
    static AdditionalServiceActivity launch() {
        AdditionalServiceActivity activity = Robolectric.buildActivity(AdditionalServiceActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    /**
     * Returns a new mutable map on each call. A test can change one key, as the reject test does
     * with status, and compare the whole stored record against it.
     */
    static Map<String, Object> pending() {
        return map("status", "Pending Approval", "issueFound", "Worn brake pads", "severity", "High", "partOption", "Original",
                "mechanicNote", "Front pads at 2 mm.", "additionalCost", 450L, "timestamp", 1700000000000L);
    }

    private static String text(AdditionalServiceActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePendingRequestAndRejectWritesOnlyItsStatus() {
        // r1 is already Approved and r2 is pending, so the screen must pick r2. The 450 on the
        // button and both totals is r2's additionalCost alone, not 200 + 450.
        Host.db("Users/" + uid + "/jobs/activeJob/additionalServices").setValue(map(
                "r1", map("status", "Approved", "issueFound", "Oil leak", "additionalCost", 200), "r2", pending()));
        AdditionalServiceActivity activity = launch();

        assertEquals("Approve (450 EGP)", text(activity, R.id.tvApproveBtnEn));
        assertEquals("450", text(activity, R.id.tvTotalDueValue));
        assertEquals("450", text(activity, R.id.tvTotalDueSecondaryValue));
        RecyclerView items = activity.findViewById(R.id.rvInvoiceItems);
        assertEquals("Worn brake pads", ((TextView) items.getChildAt(0).findViewById(R.id.tvItemNameEn)).getText().toString());

        activity.findViewById(R.id.btnReject).performClick();
        Host.idle();
        Map<String, Object> rejected = pending();
        rejected.put("status", "Rejected");
        // Rejecting must leave r2 as it was except for status: every other field of pending() must
        // read back unchanged, and r1 keeps its Approved status.
        assertEquals(rejected, Host.read("Users/" + uid + "/jobs/activeJob/additionalServices/r2"));
        assertEquals("Approved", Host.read("Users/" + uid + "/jobs/activeJob/additionalServices/r1/status"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoRequestsItSaysSoAndCloses() {
        // Nothing is seeded, so the active job has no requests. The screen is expected to toast
        // and finish right away.
        AdditionalServiceActivity activity = launch();
        assertEquals("No pending requests.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
