package com.elnenex.proautodijitalgarage;

import static com.elnenex.proautodijitalgarage.MainActivityTest.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elnenex.proautodijitalgarage.host.ServicesStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

/** A car card's photo: gallery pick, upload, background removal, through the services' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarPhotoTest {

    /**
     * The bytes returned for the picked URI. savedPhoto expects the stored image to serve these
     * same bytes in both tests.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, (byte) 0xFF, 'c', 'a', 'r'};

    private ServicesStandIn services;
    private String uid;

    @Before
    public void setUp() throws Exception {
        Host.start();
        uid = Host.signIn("201000000009");
        // isDefault true makes car1 the first card, which is the one pickPhoto clicks.
        Host.db("Users/" + uid + "/vehicles/car1").setValue(map("carModel", "Golf", "plateNumber", "G 1", "isDefault", true));
        services = ServicesStandIn.start();
        System.setProperty("cloudinary.upload_prefix", services.uploadPrefix());
        System.setProperty("removebg.url", services.removeBgUrl());
    }

    @After
    public void tearDown() {
        services.stop();
        System.clearProperty("cloudinary.upload_prefix");
        System.clearProperty("removebg.url");
        Host.stop();
    }

    /** Picks the image from the first car card as the gallery would, and waits for the outcome's toast. */
    private String pickPhoto() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.page(activity, 0).findViewById(R.id.btnChangeCarPhoto).performClick();
        // The click must start an ACTION_PICK activity for a result. Its intent is reused as the
        // request when the result is delivered.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(IMAGE));
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // The outcome arrives off the main thread. The loop polls up to 200 times at 50 ms, about
        // 10 seconds in all, draining the looper each time until the latest toast no longer starts
        // with Processing.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast().startsWith("Processing"); i++) {
            Thread.sleep(50);
            Host.idle();
        }
        Host.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String savedPhoto() throws Exception {
        String url = (String) Host.read("Users/" + uid + "/vehicles/car1/carPhoto");
        assertTrue(url, url.startsWith(services.uploadPrefix() + "/images/"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(IMAGE, in.readAllBytes());
        }
        return url;
    }

    @Test
    public void theCutOutOfThePickedImageBecomesTheCarPhoto() throws Exception {
        assertEquals("✅ AI background removed!", pickPhoto());
        // The saved URL names the second stored image, while the failure test below saves the
        // first. So on success a second image is stored and that one is kept.
        assertEquals(services.uploadPrefix() + "/images/img2", savedPhoto());
    }

    @Test
    public void whenBackgroundRemovalFailsTheOriginalIsKept() throws Exception {
        System.setProperty("removebg.url", services.uploadPrefix() + "/no-such-service");
        assertEquals("⚠️ AI failed, saved original.", pickPhoto());
        assertEquals(services.uploadPrefix() + "/images/img1", savedPhoto());
    }
}
