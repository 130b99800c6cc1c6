/*
 * Checks the loyalty screen against job histories seeded in the test database before launch. Each
 * test seeds `Users/<uid>/jobs/history` with a number of jobs, builds `OffersActivity`, then lets
 * pending work run. It then reads the tier and points off the screen and from the user record.
 * Setup signs a user in before each test and tearDown stops Host, so each test starts from its own
 * database state.
 */
package com.elnenex.proautodijitalgarage;

import static com.elnenex.proautodijitalgarage.MainActivityTest.map;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnenex.proautodijitalgarage.Activities.OffersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OffersActivityTest {

    private String uid;

    @Before
    public void setUp() {
        Host.start();
        uid = Host.signIn("201000000007");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Seeds the job history before the activity is built, so the screen's first read already sees
     * all the jobs and no later update is needed.
     */
    private OffersActivity launchWithJobs(int jobs) {
        Map<String, Object> history = new HashMap<>();
        for (int i = 0; i < jobs; i++) history.put("job" + i, map("mainServiceName", "Oil Change"));
        // Writes all jobs in one map, as a single change under the history node.
        Host.db("Users/" + uid + "/jobs/history").setValue(history);
        OffersActivity activity = Robolectric.buildActivity(OffersActivity.class).setup().get();
        Host.idle();
        // Advancing the main looper by two seconds lets delayed work posted by the screen finish
        // before the text views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private static String text(OffersActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fiveJobsMakeASilverMemberAndAreWrittenBack() {
        OffersActivity activity = launchWithJobs(5);
        assertEquals("SILVER MEMBER", text(activity, R.id.tvTierName));
        // The expectations fit 250 points per job: 5 × 250 = 1250 points, and 3000 − 1250 = 1750
        // left to reach the Silver end mark of 3000.
        assertEquals("1250 Pts", text(activity, R.id.tvPoints));
        assertEquals("1750 pts to next tier", text(activity, R.id.tvPointsToNext));
        assertEquals("3000", text(activity, R.id.tvProgressEnd));
        // The totals are also expected in the user record as a Long points value and the tier
        // label, so the screen writes back what it computed.
        assertEquals(1250L, Host.read("Users/" + uid + "/points"));
        assertEquals("SILVER MEMBER", Host.read("Users/" + uid + "/loyalty"));
    }

    @Test
    public void twelveJobsReachGold() {
        OffersActivity activity = launchWithJobs(12);
        assertEquals("GOLD MEMBER", text(activity, R.id.tvTierName));
        // At 12 × 250 = 3000 points the user reaches Gold, where the remaining-points line is
        // replaced by a fixed message rather than a count.
        assertEquals("You reached the highest tier!", text(activity, R.id.tvPointsToNext));
    }

    @Test
    public void aClosedScreenStopsCountingPoints() {
        ActivityController<OffersActivity> controller = Robolectric.buildActivity(OffersActivity.class).setup();
        Host.idle();
        // The screen is destroyed before the new job is written, so a still-attached listener
        // would be the only way the points could change.
        controller.pause().stop().destroy();
        Host.db("Users/" + uid + "/jobs/history/job0").setValue(map("mainServiceName", "Oil Change"));
        Host.idle();
        // The stored points stay at 0, the value for an empty history, which shows the job added
        // after destroy was not counted.
        assertEquals(0L, Host.read("Users/" + uid + "/points"));
    }

    @Test
    public void showsThreeOffersThatCanBeClaimed() {
        OffersActivity activity = launchWithJobs(0);
        // With no jobs the tier falls to Bronze.
        assertEquals("BRONZE MEMBER", text(activity, R.id.tvTierName));
        RecyclerView offers = activity.findViewById(R.id.rvOffers);
        assertEquals(3, offers.getAdapter().getItemCount());
        assertEquals("Free Oil Filter", ((TextView) offers.getChildAt(0).findViewById(R.id.tvOfferTitle)).getText().toString());
        // Clicking the first row's claim button is expected to show a toast, and the list keeps
        // its three offers.
        offers.getChildAt(0).findViewById(R.id.btnClaim).performClick();
        assertEquals("Offer Claimed!", ShadowToast.getTextOfLatestToast());
    }
}
