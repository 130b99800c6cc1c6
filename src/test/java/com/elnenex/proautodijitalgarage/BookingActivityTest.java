/*
 * Tests the three-step booking screen held in a ViewFlipper: choose a service, then a date and
 * time, then a summary whose Continue button confirms. setUp signs in, stores a user with one car,
 * marks car1 as selected through MainActivity's static field, and launches the activity. The tap
 * and pick helpers drain the main looper after each click, so database writes and view updates
 * have landed before the next check. step() reports which flipper child is shown.
 */
package com.elnenex.proautodijitalgarage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.elnenex.proautodijitalgarage.Activities.BookingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BookingActivityTest {

    private String uid;
    private BookingActivity activity;

    @Before
    public void setUp() {
        Host.start();
        uid = Host.signIn("201000000003");
        Host.db("Users/" + uid).setValue(MainActivityTest.map("fullName", "Sara Ali",
                "vehicles", MainActivityTest.map("car1", MainActivityTest.map("carModel", "Corolla", "plateNumber", "ABC 123"))));
        // The selected car is a static field, so it must be set before the activity is built.
        // Host.start resets it to an empty string for each test.
        MainActivity.SELECTED_VEHICLE_ID = "car1";
        activity = Robolectric.buildActivity(BookingActivity.class).setup().get();
        Host.idle();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so pick only
     * works on rows the list has already shown.
     */
    private void pick(int list, int position) {
        ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.idle();
    }

    private int step() {
        return ((ViewFlipper) activity.findViewById(R.id.stepFlipper)).getDisplayedChild();
    }

    /**
     * Reaches step 2 by choosing brake service, then date index 1 and time index 1. The confirm
     * test expects date index 1 to be tomorrow and time index 1 to be 10:00 AM.
     */
    private void toSummary() {
        tap(R.id.clBrakeService);
        tap(R.id.btnContinue);
        pick(R.id.rvDates, 1);
        pick(R.id.rvTimes, 1);
        tap(R.id.btnContinue);
    }

    @Test
    public void confirmingPushesOnePendingBookingAndCloses() {
        toSummary();
        tap(R.id.btnContinue);

        // One push creates exactly one child under a generated key, so the booking is taken as the
        // only value without knowing its key.
        Map<String, Map<String, Object>> bookings = (Map<String, Map<String, Object>>) Host.read("Bookings");
        assertEquals(1, bookings.size());
        Map<String, Object> booking = bookings.values().iterator().next();
        // The expected date is built from the device clock with the same English pattern, so the
        // check does not depend on the day the test runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH).format(tomorrow.getTime()), booking.get("bookingDate"));
        assertEquals("Brake Service", booking.get("serviceName"));
        assertEquals("10:00 AM", booking.get("bookingTime"));
        assertEquals("Corolla", booking.get("carModel"));
        assertEquals("ABC 123", booking.get("plateNumber"));
        assertEquals("Sara Ali", booking.get("fullName"));
        assertEquals(uid, booking.get("userId"));
        assertEquals("car1", booking.get("vehicleId"));
        assertEquals("Pending", booking.get("status"));
        assertEquals("No additional notes", booking.get("symptoms"));
        assertTrue(booking.get("timestamp") instanceof Long);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachStepWaitsForItsChoice() {
        tap(R.id.btnContinue);
        assertEquals("Please select a service", ShadowToast.getTextOfLatestToast());
        // Continue with no service chosen only toasts and leaves the flipper on step 0.
        assertEquals(0, step());

        tap(R.id.clOilChange);
        tap(R.id.btnContinue);
        assertEquals(1, step());
        // The info line joins the chosen service's name with its approximate price. Oil change is
        // expected to show about 1200 EGP.
        assertEquals("Oil Change selected • ~1200 EGP", ((TextView) activity.findViewById(R.id.tvSelectedServiceInfo)).getText().toString());
        pick(R.id.rvDates, 0);
        tap(R.id.btnContinue);
        assertEquals("Please select a date and time", ShadowToast.getTextOfLatestToast());
        assertEquals(1, step());
    }

    @Test
    public void backStepsBackAndLeavesOnlyFromTheFirstStep() {
        toSummary();
        assertEquals(2, step());
        assertEquals("Confirm Booking", ((TextView) activity.findViewById(R.id.btnContinue)).getText().toString());
        tap(R.id.btnBack);
        assertEquals(1, step());
        assertEquals("Continue →", ((TextView) activity.findViewById(R.id.btnContinue)).getText().toString());
        tap(R.id.btnBack);
        // After two Backs the flipper is on step 0 and the activity is still open. Only a third
        // Back finishes it, and backing out must leave Bookings empty.
        assertFalse(activity.isFinishing());
        tap(R.id.btnBack);
        assertTrue(activity.isFinishing());
        assertEquals(null, Host.read("Bookings"));
    }
}
