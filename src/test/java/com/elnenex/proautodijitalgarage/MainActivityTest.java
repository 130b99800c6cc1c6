/*
 * Tests the dashboard: the greeting, the vehicle pager and its dots, adding a car and setting the
 * default car, moving a legacy car into vehicles, recent activity, the pending-request badge, and
 * the proposed-new-time sheet for bookings. Each test signs in a fresh account, seeds Users/<uid>
 * or Bookings, launches, and reads the database back through Host.read. map(), launch() and page()
 * are shared with the other test classes. A destroyed dashboard is expected to stop reacting to
 * database changes.
 */
package com.elnenex.proautodijitalgarage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private String uid;

    @Before
    public void setUp() {
        Host.start();
        uid = Host.signIn("201000000001");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Builds a mutable HashMap from alternating key and value arguments. Keys must be Strings or
     * the cast throws, and an odd argument count throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** MainActivity as the program starts it, its notification permission request taken. */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        // Pops the activity the dashboard starts on launch, so later getNextStartedActivity calls
        // see only what a test itself triggers.
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    static View page(MainActivity activity, int position) {
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0. The page is looked up
        // there and is null if that page has not been laid out.
        RecyclerView pages = (RecyclerView) ((ViewPager2) activity.findViewById(R.id.vpVehicles)).getChildAt(0);
        return pages.findViewHolderForAdapterPosition(position).itemView;
    }

    private void twoCars() {
        // car2 is the default although car1 comes first by key, so the tests can tell ordering by
        // default apart from ordering by key.
        Host.db("Users/" + uid).setValue(map("fullName", "Sara Ali", "vehicles", map(
                "car1", map("carModel", "Corolla", "plateNumber", "ABC 123", "isDefault", false),
                "car2", map("carModel", "Golf", "plateNumber", "XYZ 9", "isDefault", true))));
    }

    @Test
    public void greetsByFirstNameAndShowsTheDefaultCarFirst() {
        twoCars();
        MainActivity activity = launch();

        assertEquals("Welcome back, Sara", ((TextView) activity.findViewById(R.id.tvWelcomeEn)).getText().toString());
        // The default car is put first and becomes the selected vehicle. The three dots stand for
        // the two cars plus the add-car page at index 2, which the add-car test clicks.
        assertEquals("GOLF", ((TextView) page(activity, 0).findViewById(R.id.tvCarName)).getText().toString());
        assertEquals("car2", MainActivity.SELECTED_VEHICLE_ID);
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.layDots)).getChildCount());
    }

    @Test
    public void theShownCarStaysSelectedWhenACarChanges() {
        twoCars();
        MainActivity activity = launch();
        ((ViewPager2) activity.findViewById(R.id.vpVehicles)).setCurrentItem(1, false);
        Host.idle();
        // Swiping to page 1 selects car1. The plate change written next must leave the selection
        // on car1 and not send it back to the default car2.
        assertEquals("car1", MainActivity.SELECTED_VEHICLE_ID);
        Host.db("Users/" + uid + "/vehicles/car1/plateNumber").setValue("ABC 124");
        Host.idle();
        assertEquals("car1", MainActivity.SELECTED_VEHICLE_ID);
    }

    @Test
    public void aClosedDashboardStopsFollowingTheDatabase() {
        twoCars();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        TextView welcome = controller.get().findViewById(R.id.tvWelcomeEn);
        // After destroy, a name change and a proposed-time booking are written. The greeting must
        // stay unchanged and no dialog may appear, which shows the listeners were removed.
        controller.pause().stop().destroy();
        Host.db("Users/" + uid + "/fullName").setValue("Omar Ali");
        Host.db("Bookings/b1").setValue(map("userId", uid, "status", "Proposed New Time", "proposedDate", "Tue, 02 Jun 2026", "proposedTime", "01:00 PM"));
        Host.idle();
        assertEquals("Welcome back, Sara", welcome.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void addsACarFromTheSheetAndRequiresBothFields() {
        twoCars();
        MainActivity activity = launch();
        page(activity, 2).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.etCarModel)).setText("Civic");
        // With only the model filled in, saving toasts and writes nothing, so the vehicle count
        // stays at two.
        sheet.findViewById(R.id.btnSaveCar).performClick();
        Host.idle();
        assertEquals("Please fill in all details.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((Map<?, ?>) Host.read("Users/" + uid + "/vehicles")).size());

        ((TextView) sheet.findViewById(R.id.etPlateNumber)).setText("CIV 42");
        sheet.findViewById(R.id.btnSaveCar).performClick();
        Host.idle();
        Map<String, Map<String, Object>> cars = (Map<String, Map<String, Object>>) Host.read("Users/" + uid + "/vehicles");
        assertEquals(3, cars.size());
        // Exactly one stored car must match the new model and plate with isDefault false. Its key
        // is generated, so the car is found by its fields.
        assertEquals(1, cars.values().stream().filter(c -> "Civic".equals(c.get("carModel")) && "CIV 42".equals(c.get("plateNumber")) && Boolean.FALSE.equals(c.get("isDefault"))).count());
        assertEquals("Vehicle Added!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setDefaultLeavesExactlyOneDefault() {
        twoCars();
        MainActivity activity = launch();
        // Setting the default on page 1, car1, must flip both flags so exactly one car is default.
        // The pager then shows car1 first.
        page(activity, 1).findViewById(R.id.btnSetDefault).performClick();
        Host.idle();
        assertEquals(true, Host.read("Users/" + uid + "/vehicles/car1/isDefault"));
        assertEquals(false, Host.read("Users/" + uid + "/vehicles/car2/isDefault"));
        assertEquals("COROLLA", ((TextView) page(activity, 0).findViewById(R.id.tvCarName)).getText().toString());
    }

    @Test
    public void movesAnOldAccountsCarIntoVehicles() {
        // An older account keeps carModel and plateNumber on the user node. Launch must create one
        // vehicle from them, marked as default, and show it first.
        Host.db("Users/" + uid).setValue(map("fullName", "Omar", "carModel", "Lancer", "plateNumber", "LAN 1"));
        MainActivity activity = launch();
        Map<String, Map<String, Object>> cars = (Map<String, Map<String, Object>>) Host.read("Users/" + uid + "/vehicles");
        Map<String, Object> car = cars.values().iterator().next();
        assertEquals(map("carModel", "Lancer", "plateNumber", "LAN 1", "isDefault", true), car);
        assertEquals("LANCER", ((TextView) page(activity, 0).findViewById(R.id.tvCarName)).getText().toString());
    }

    @Test
    public void listsApprovedHistoryNewestFirst() {
        // Only Approved entries from serviceOrders and additionalServices across all history jobs
        // are listed, newest timestamp first. The additional service at 3000 comes before the
        // order at 1000, the rejected order at 5000 is skipped, and the title wording differs by
        // source.
        Host.db("Users/" + uid + "/jobs/history").setValue(map(
                "job1", map("serviceOrders", map("o1", map("status", "Approved", "serviceName", "Oil Change", "timestamp", 1000L),
                        "o2", map("status", "Rejected", "serviceName", "Wash", "timestamp", 5000L))),
                "job2", map("additionalServices", map("a1", map("status", "Approved", "issueFound", "Brake pads", "timestamp", 3000L)))));
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.rvRecentActivity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Approved: Brake pads", ((TextView) list.getChildAt(0).findViewById(R.id.tvItemTitle)).getText().toString());
        assertEquals("Completed Oil Change", ((TextView) list.getChildAt(1).findViewById(R.id.tvItemTitle)).getText().toString());
    }

    @Test
    public void badgeCountsOnlyPendingRequestsAndHidesAtZero() {
        MainActivity activity = launch();
        TextView badge = activity.findViewById(R.id.notiNumber);
        // The badge counts only requests with status Pending Approval, two of the three here.
        Host.db("Users/" + uid + "/jobs/activeJob/additionalServices").setValue(map(
                "r1", map("status", "Pending Approval"), "r2", map("status", "Pending Approval"), "r3", map("status", "Approved")));
        Host.idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // Once no request is pending, the badge is hidden rather than showing 0.
        Host.db("Users/" + uid + "/jobs/activeJob/additionalServices/r1/status").setValue("Approved");
        Host.db("Users/" + uid + "/jobs/activeJob/additionalServices/r2/status").setValue("Rejected");
        Host.idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    /**
     * Seeds a proposed-time booking for this user and another for a different user, launches, and
     * checks the sheet shows this user's proposed date and time. b2 must be left untouched
     * whichever answer is given.
     */
    private Dialog proposedTime() {
        Host.db("Bookings/b1").setValue(map("userId", uid, "status", "Proposed New Time", "bookingDate", "Mon, 01 Jun 2026",
                "bookingTime", "09:00 AM", "proposedDate", "Tue, 02 Jun 2026", "proposedTime", "01:00 PM"));
        Host.db("Bookings/b2").setValue(map("userId", "someone-else", "status", "Proposed New Time", "proposedDate", "x", "proposedTime", "y"));
        launch();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Tue, 02 Jun 2026", ((TextView) sheet.findViewById(R.id.tvProposedDate)).getText().toString());
        assertEquals("01:00 PM", ((TextView) sheet.findViewById(R.id.tvProposedTime)).getText().toString());
        return sheet;
    }

    @Test
    public void acceptingAProposedTimeConfirmsTheBookingAtThatTime() {
        Dialog sheet = proposedTime();
        sheet.findViewById(R.id.btnAcceptTime).performClick();
        Host.idle();
        Map<String, Object> booking = (Map<String, Object>) Host.read("Bookings/b1");
        // Accepting copies proposedDate and proposedTime into bookingDate and bookingTime and sets
        // the status to Confirmed.
        assertEquals("Confirmed", booking.get("status"));
        assertEquals("Tue, 02 Jun 2026", booking.get("bookingDate"));
        assertEquals("01:00 PM", booking.get("bookingTime"));
        assertEquals("Proposed New Time", Host.read("Bookings/b2/status"));
    }

    @Test
    public void rejectingAProposedTimeCancelsTheBooking() {
        Dialog sheet = proposedTime();
        sheet.findViewById(R.id.btnRejectTime).performClick();
        Host.idle();
        assertEquals("Cancelled", Host.read("Bookings/b1/status"));
        // Rejecting only sets the status to Cancelled; the original booking time stays.
        assertEquals("09:00 AM", Host.read("Bookings/b1/bookingTime"));
    }

    @Test
    public void carScreensNeedASelectedCar() {
        MainActivity activity = launch();
        // Host.start clears SELECTED_VEHICLE_ID and no cars are seeded, so the book button only
        // toasts and starts no activity.
        activity.findViewById(R.id.bookServiceBtn).performClick();
        assertEquals("Please select a vehicle first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
