/*
 * Tests the spare-parts catalogue against four parts seeded in setUp with mixed data. p2 has a
 * lowercase category and a string price, p3 has a decimal price, and p4 has neither category nor
 * rating. The helpers read the list through RecyclerView view holders, scrolling to each position
 * first so a bound row exists. The tests cover listing, category and search filtering, live
 * additions, image reuse on recycled cards, and that the screen stops listening once destroyed.
 */
package com.elnenex.proautodijitalgarage;

import static com.elnenex.proautodijitalgarage.MainActivityTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnenex.proautodijitalgarage.Activities.SparePartsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SparePartsActivityTest {

    private ActivityController<SparePartsActivity> controller;
    private SparePartsActivity activity;

    @Before
    public void setUp() {
        Host.start();
        // p4 ("Mystery Part") has no category, rating or reviews, and the expected full list
        // leaves it out.
        Host.db("Parts").setValue(map(
                "p1", map("partName", "Brake Pads", "category", "Brakes", "price", 250, "rating", 4.5, "reviews", 12),
                "p2", map("partName", "Brake Disc", "category", "brakes", "price", "900", "rating", 4, "reviews", 3),
                "p3", map("partName", "Oil Filter", "category", "Filters", "price", 120.5, "rating", 5, "reviews", 40),
                "p4", map("partName", "Mystery Part", "price", 10)));
        controller = Robolectric.buildActivity(SparePartsActivity.class).setup();
        activity = controller.get();
        Host.idle();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private View part(int position) {
        RecyclerView parts = activity.findViewById(R.id.rvParts);
        // RecyclerView only binds rows near the visible area. Scrolling and idling first keeps
        // `findViewHolderForAdapterPosition` from returning null.
        parts.scrollToPosition(position);
        Host.idle();
        return parts.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> shownNames() {
        RecyclerView parts = activity.findViewById(R.id.rvParts);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < parts.getAdapter().getItemCount(); i++) {
            names.add(((TextView) part(i).findViewById(R.id.tvPartTitle)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsEveryNamedPartUnderAllWithPriceAndRating() {
        assertEquals(List.of("Brake Pads", "Brake Disc", "Oil Filter"), shownNames());
        View pads = part(0);
        // The integer price 250 is expected to be shown as "250.0" after the "EGP" prefix.
        assertEquals("EGP 250.0", ((TextView) pads.findViewById(R.id.tvPrice)).getText().toString());
        ViewGroup rating = pads.findViewById(R.id.layRating);
        // Inside the rating layout, child 1 holds the rating and child 2 the review count in
        // parentheses.
        assertEquals("4.5", ((TextView) rating.getChildAt(1)).getText().toString());
        assertEquals("(12)", ((TextView) rating.getChildAt(2)).getText().toString());
        pads.findViewById(R.id.btnAddCart).performClick();
        assertEquals("Brake Pads added to cart!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryAndSearchNarrowTheList() {
        RecyclerView categories = activity.findViewById(R.id.rvCategories);
        // Position 1 of the category strip is "Brakes". Position 0 is left for the all-parts entry
        // shown by default.
        View brakes = categories.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Brakes", ((TextView) brakes.findViewById(R.id.tvCategoryEn)).getText().toString());
        brakes.performClick();
        Host.idle();
        // Both brake parts remain, although p2's category is "brakes" in lowercase, so category
        // matching ignores case.
        assertEquals(List.of("Brake Pads", "Brake Disc"), shownNames());

        ((EditText) activity.findViewById(R.id.etSearchParts)).setText("disc");
        Host.idle();
        // The search applies on top of the Brakes category, and "disc" matches "Brake Disc"
        // regardless of case.
        assertEquals(List.of("Brake Disc"), shownNames());
    }

    @Test
    public void followsPartsAddedWhileOpen() {
        // A part added while the screen is open should appear without any user action.
        Host.db("Parts/p0").setValue(map("partName", "Spark Plug", "category", "Engine", "price", 60));
        Host.idle();
        // The new p0 is expected first, which matches the key order p0, p1, p2, p3.
        assertEquals(List.of("Spark Plug", "Brake Pads", "Brake Disc", "Oil Filter"), shownNames());
    }

    @Test
    public void aCardReusedForAPartWithoutAPictureShowsNone() {
        // An image URL that cannot load is still expected to leave some drawable on the card.
        Host.db("Parts/p1/partImg").setValue("file:///nonexistent/pads.png");
        Host.idle();
        ImageView image = part(0).findViewById(R.id.ivPartImage);
        assertNotNull(image.getDrawable());
        ((EditText) activity.findViewById(R.id.etSearchParts)).setText("filter");
        Host.idle();
        // Searching "filter" leaves only Oil Filter at row 0, bound to the same ImageView. That
        // part has no image, so rebinding must clear the previous drawable.
        assertSame(image, part(0).findViewById(R.id.ivPartImage));
        assertNull(image.getDrawable());
    }

    @Test
    public void aClosedScreenStopsFollowingTheParts() {
        controller.pause().stop().destroy();
        Host.db("Parts/p0").setValue(map("partName", "Spark Plug", "category", "Engine", "price", 60));
        Host.idle();
        // Still three rows after destroy: the part added later must not reach the adapter.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rvParts)).getAdapter().getItemCount());
    }
}
