/*
 * Tests the job-history screen, which shows the user's finished jobs from jobs/history as cards in
 * a RecyclerView, or shows an empty state when there are none. Each test signs in a fresh account
 * and seeds the database before launching. card() scrolls the list so the wanted position has a
 * view holder before it is read. The last test checks that database changes made after the
 * activity is destroyed no longer reach its views.
 */
package com.elnenex.proautodijitalgarage;

import static com.elnenex.proautodijitalgarage.MainActivityTest.map;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnenex.proautodijitalgarage.Activities.HistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private String uid;

    @Before
    public void setUp() {
        Host.start();
        uid = Host.signIn("201000000006");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    static HistoryActivity launch() {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    /**
     * The job has one approved extra and one rejected extra, a numeric time1, a text time2 and no
     * time3. One card therefore covers the cost sum, the extras filter and each time format.
     */
    static Map<String, Object> jobWithExtras() {
        return map("mainServiceName", "Full Inspection", "mainServicePrice", 1000, "vehicleId", "car2", "timestamp", 2000L,
                "time1", 1700000000000L, "time2", "12 Mar, 10:30 AM",
                "additionalServices", map(
                        "x1", map("status", "Approved", "issueFound", "Brake pads", "severity", "High", "additionalCost", 450),
                        "x2", map("status", "Rejected", "issueFound", "Wipers", "additionalCost", 80)));
    }

    static View card(HistoryActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rvHistory);
        // Only laid-out rows have views. Scrolling and idling first keeps
        // findViewHolderForAdapterPosition from returning null for rows off screen.
        list.scrollToPosition(position);
        Host.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void listsFinishedJobsNewestFirstWithApprovedExtrasOnly() {
        // jobC has the newest timestamp but is expected not to appear. The list holds only 2
        // cards, with jobB first and jobA second.
        Host.db("Users/" + uid).setValue(map("fullName", "Sara Ali", "vehicles", map(
                "car1", map("carModel", "Golf", "plateNumber", "G 1"), "car2", map("carModel", "Corolla", "plateNumber", "ABC 123")),
                "jobs", map("history", map(
                        "jobA", map("mainServiceName", "Oil Change", "mainServicePrice", 1200, "vehicleId", "car1", "timestamp", 1000L),
                        "jobB", jobWithExtras(),
                        "jobC", map("mainServiceName", "Wash", "mainServicePrice", 350.5, "timestamp", 3000L)))));
        HistoryActivity activity = launch();

        RecyclerView list = activity.findViewById(R.id.rvHistory);
        assertEquals(2, list.getAdapter().getItemCount());
        View newest = card(activity, 0);
        // The job id is the history key upper-cased. The car name is the model and plate of the
        // car named by the job's vehicleId, car2 here.
        assertEquals("JOBB", text(newest, R.id.tvJobId));
        assertEquals("Corolla (ABC 123)", text(newest, R.id.tvCarName));
        // The total is the main price plus approved extras only: 1000 + 450 = 1450. The rejected
        // 80 is left out of both the total and the extras text.
        assertEquals("1450 EGP", text(newest, R.id.tvTotalCost));
        assertEquals("• Brake pads [HIGH] (450 EGP)", text(newest, R.id.tvAdditionalServices).trim());
        // A numeric time is formatted as hh:mm a in the device's time zone. A text time is
        // expected to show only the part after its comma, and a missing time shows --:--.
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(1700000000000L)), text(newest, R.id.tvTime1));
        assertEquals("10:30 AM", text(newest, R.id.tvTime2));
        assertEquals("--:--", text(newest, R.id.tvTime3));
        assertEquals("Oil Change", text(card(activity, 1), R.id.tvMainServiceName));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutEmptyState).getVisibility());
    }

    @Test
    public void withNoHistoryTheEmptyStateShows() {
        HistoryActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutEmptyState).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rvHistory).getVisibility());
    }

    @Test
    public void aClosedScreenStopsFollowingTheHistory() {
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        Host.idle();
        // The activity is destroyed before jobA is written. The empty state staying visible shows
        // that no listener updated the destroyed screen.
        controller.pause().stop().destroy();
        Host.db("Users/" + uid + "/jobs/history/jobA").setValue(map("mainServiceName", "Oil Change", "mainServicePrice", 1200, "timestamp", 1000L));
        Host.idle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layoutEmptyState).getVisibility());
    }
}
