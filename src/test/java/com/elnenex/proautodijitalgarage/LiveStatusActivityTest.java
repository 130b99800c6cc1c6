/*
 * Tests the live-status screen for the selected car. The screen reads the car at
 * Users/<uid>/vehicles/car1 and shows its model and plate, a five-step timeline, and a card for a
 * pending service order. launch writes the car before building the activity, so the first read
 * already sees it. timeline() turns the lit icons and connectors into a digit string so each
 * status check fits on one line. Approval is expected to write to the order under jobs/activeJob
 * and to the copy under the car's activeJob.
 */
package com.elnenex.proautodijitalgarage;

import static com.elnenex.proautodijitalgarage.MainActivityTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnenex.proautodijitalgarage.Activities.LiveStatusActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LiveStatusActivityTest {

    private String uid;
    private ActivityController<LiveStatusActivity> controller;
    private LiveStatusActivity activity;

    @Before
    public void setUp() {
        Host.start();
        uid = Host.signIn("201000000004");
        // The screen reads the car named by this static field, car1, which launch then writes.
        MainActivity.SELECTED_VEHICLE_ID = "car1";
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private void launch(Map<String, Object> car) {
        Host.db("Users/" + uid + "/vehicles/car1").setValue(car);
        controller = Robolectric.buildActivity(LiveStatusActivity.class).setup();
        activity = controller.get();
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Which of the five timeline steps and four connectors are lit, as "11100" and "1100". */
    private String timeline() {
        // The step icons are the timeline row's even children 0, 2, 4, 6 and 8, with connectors
        // between them. A step counts as lit when its icon's background was created from
        // bg_ls_icon_gold.
        ViewGroup line = activity.findViewById(R.id.layTimeline);
        StringBuilder lit = new StringBuilder();
        for (int i = 0; i <= 8; i += 2) {
            View icon = ((ViewGroup) line.getChildAt(i)).getChildAt(0);
            lit.append(shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.bg_ls_icon_gold ? '1' : '0');
        }
        lit.append(' ');
        for (int id : new int[]{R.id.view1, R.id.view2, R.id.view3, R.id.view4}) {
            // A connector counts as lit only when its background is a ColorDrawable of exactly
            // this color. Any other color, or a drawable of another kind, gives 0 or fails the
            // cast.
            lit.append(((ColorDrawable) activity.findViewById(id).getBackground()).getColor() == 0xFFD4AF37 ? '1' : '0');
        }
        return lit.toString();
    }

    /**
     * Builds the car with the given activeJob. Tests pass null for a car without an active job.
     */
    private static Map<String, Object> car(Map<String, Object> activeJob) {
        return map("carModel", "Corolla", "plateNumber", "ABC 123", "activeJob", activeJob);
    }

    @Test
    public void showsTheCarAndItsPlateSplitAndInArabic() {
        launch(car(null));
        assertEquals("COROLLA", text(R.id.tvCarModel));
        // The plate ABC 123 is expected split into letters and digits, each spaced out. The Arabic
        // row shows the escaped letters with the same digits.
        assertEquals("A B C", text(R.id.tvPlateLettersEn));
        assertEquals("1 2 3", text(R.id.tvPlateNumbersEn));
        assertEquals("\u0623 \u0628 \u062c", text(R.id.tvPlateLettersAr));
        assertEquals("1 2 3", text(R.id.tvPlateNumbersAr));
    }

    @Test
    public void inProgressLightsTheFirstThreeSteps() {
        launch(car(map("activeStatus", "In Progress")));
        // In Progress lights the first three steps and the first two connectors.
        assertEquals("11100 1100", timeline());
    }

    @Test
    public void aPendingOrderShowsItsPricesAndCountdownAndApprovalIsWrittenToBothJobs() {
        // The order is just over an hour old, 3601 s, so less than two of the three hours remain
        // and the countdown must read 01:xx:xx.
        long anHourAgo = System.currentTimeMillis() - 3_601_000L;
        Map<String, Object> order = map("status", "Pending Approval", "serviceName", "Brake pads", "timestamp", anHourAgo,
                "basePrice", 1000, "discountPercent", 10, "finalPrice", 900);
        // The same order is also written under jobs/activeJob, so the test can check that approval
        // updates that copy as well as the one under the car.
        Host.db("Users/" + uid + "/jobs/activeJob/serviceOrders/o1").setValue(order);
        launch(car(map("activeStatus", "Started", "serviceOrders", map("o0", map("status", "Approved"), "o1", order))));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.blurBottomCard).getVisibility());
        // Prices are expected as decimals followed by EGP, so the stored 1000 reads 1000.0 EGP.
        assertEquals("1000.0 EGP", text(R.id.tvBasePrice));
        assertEquals("10% Off", text(R.id.tvDiscount));
        assertEquals("900.0 EGP", text(R.id.tvFinalPrice));
        assertTrue(text(R.id.tvCountdown).compareTo("02:00:00") < 0 && text(R.id.tvCountdown).startsWith("01:"));

        activity.findViewById(R.id.btnApprove).performClick();
        Host.idle();
        assertEquals("Approved", Host.read("Users/" + uid + "/jobs/activeJob/serviceOrders/o1/status"));
        assertEquals("Approved", Host.read("Users/" + uid + "/vehicles/car1/activeJob/serviceOrders/o1/status"));
        assertEquals("Order Approved Successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.blurBottomCard).getVisibility());
    }

    @Test
    public void aClosedScreenStopsFollowingTheJob() {
        launch(car(map("activeStatus", "Started")));
        // The screen is destroyed before the pending order appears. The card staying hidden shows
        // the screen no longer follows the car.
        controller.pause().stop().destroy();
        Host.db("Users/" + uid + "/vehicles/car1/activeJob/serviceOrders/o1").setValue(map("status", "Pending Approval",
                "serviceName", "Check", "timestamp", System.currentTimeMillis()));
        Host.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.blurBottomCard).getVisibility());
    }

    @Test
    public void anOrderWithoutAPriceIsToBeDetermined() {
        launch(car(map("activeStatus", "Started", "serviceOrders", map("o1", map("status", "Pending Approval",
                "serviceName", "Check", "timestamp", System.currentTimeMillis())))));
        // An order with no basePrice shows TBD as its final price and hides the base-price row.
        assertEquals("TBD (To Be Determined)", text(R.id.tvFinalPrice));
        assertEquals(View.GONE, activity.findViewById(R.id.layBasePriceRow).getVisibility());
    }

    @Test
    public void anOrderOlderThanThreeHoursIsHidden() {
        long fourHoursAgo = System.currentTimeMillis() - 4 * 3_600_000L;
        launch(car(map("activeStatus", "Started", "serviceOrders", map("o1", map("status", "Pending Approval",
                "serviceName", "Check", "timestamp", fourHoursAgo, "basePrice", 100)))));
        // Four hours is past the three-hour limit, so an order that old leaves the card hidden
        // even while it is pending.
        assertEquals(View.GONE, activity.findViewById(R.id.blurBottomCard).getVisibility());
    }

    @Test
    public void withNoActiveJobTheNewestHistoryJobDecides() {
        Map<String, Object> car = car(null);
        // With no activeJob, the car's newest history entry sets the timeline. Completed at 2000
        // beats Cancelled at 1000 and lights all five steps and all four connectors.
        car.put("history", map("a", map("activeStatus", "Completed", "timestamp", 2000L),
                "b", map("activeStatus", "Cancelled", "timestamp", 1000L)));
        launch(car);
        assertEquals("11111 1111", timeline());
    }
}
