/*
 * Runs one game session through ad analytics and checks each event it should post: session start,
 * screen time, half-hour spent time, and screenshots with and without read access. It also checks
 * the app close, the background time, and the waterfall group on the next session. The durations
 * asserted follow from the advance calls.
 */
package com.lorrafen.ads;

import static com.lorrafen.ads.AdScreens.count;
import static com.lorrafen.ads.AdScreens.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorrafen.abtest.unity.AbTestPlugin;
import com.lorrafen.ads.unity.AdsPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.AppTestBase;

/** Ad analytics: session events, screen time, spent time, screenshots, the waterfall A/B group. */
@RunWith(RobolectricTestRunner.class)
public class AdAnalyticsTest extends AppTestBase {

    /** The device's images: 8 a camera photo, 9 a screenshot. */
    public static class Images extends ContentProvider {
        /**
         * Returns one row in the caller's projection. MatrixCursor rejects a row whose length
         * differs from the projection, so the query must ask for three columns in the order id,
         * name, path. Id "8" gives the camera row; any other id gives the screenshot row.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = uri.getLastPathSegment();
            cursor.addRow(id.equals("8") ? new Object[] {8, "IMG_0008.jpg", "/sdcard/DCIM/Camera/IMG_0008.jpg"}
                    : new Object[] {9, "Screenshot_0009.png", "/sdcard/Pictures/Screenshots/Screenshot_0009.png"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as loaded; the other methods are stubs.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void sessionScreenSpentTimeScreenshotAndWaterfallEvents() throws Exception {
        ActivityController<UnityPlayerActivity> game = AdScreens.startGame();
        assertEquals("launch", event("ad_start_session").getString("type"));
        assertNotNull(event("ad_app_opened"));

        AdsPlugin.SetAppScreen("{\"screen\":\"menu\"}");
        advance(3000);
        AdsPlugin.SetAppScreen("{\"screen\":\"level\"}");
        settle();
        assertEquals("menu", event("ad_screen_time").getString("screen"));
        // 3000 ms advanced on the menu screen gives "3" in whole seconds.
        assertEquals("3", event("ad_screen_time").getString("time_1s"));

        // SpentTimeTracker adds each foreground second to the total; every full half hour is an event
        RuntimeEnvironment.getApplication().getSharedPreferences("com.lorrafen.ads.ANALYTICS_SETTINGS", 0).edit()
                .putLong("spent_time", 1798).commit();
        // spent_time is written with commit(), which is synchronous, so the tracker's next
        // addition starts from 1798. Two more seconds reach 1800, which is 30 × 60, the first half
        // hour. The loop stops after 20 rounds, so an event that never comes fails the assert
        // instead of looping forever.
        for (int i = 0; i < 20 && count("ad_spent30mins") == 0; i++) {
            settle(); // the main looper hands each new total to the tracker as it is written
        }
        settle();
        assertEquals(1, count("ad_spent30mins"));

        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), null);
        // Read access is not yet granted, so the row of image 7 cannot be read and any new image
        // counts as a screenshot.
        settle();
        assertEquals(1, count("ad_screenshot_taken"));
        // with read access the new image's row is read: a camera photo is no screenshot
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers Images under the MediaStore authority so the image queries reach it.
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        for (String image : new String[] {"8", "9"}) {
            RuntimeEnvironment.getApplication().getContentResolver()
                    .notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image), null);
            settle();
        }
        // Image 8 is a camera photo and adds nothing; image 9 adds the second screenshot.
        assertEquals(2, count("ad_screenshot_taken"));

        AbTestPlugin.ApplyAbGroup("ab_waterfall", "b");
        advance(2000);
        game.pause().stop();
        settle();
        assertEquals("BACKGROUND", event("ad_app_closed").getString("reason"));
        assertEquals("level", event("ad_app_closed").getString("screen"));
        // The 3000 ms and 2000 ms advanced before leaving add up to 5 s.
        assertEquals("5", event("ad_app_inBackground").getString("time_1s"));
        assertEquals("level", event("ad_screen_time").getString("screen"));

        advance(11000); // past the session timeout: coming back starts session 2, which reports the new group
        game.restart().resume();
        settle();
        assertEquals("altTab", event("ad_start_session").getString("type"));
        // The group applied in session 1 is reported when session 2 starts.
        assertEquals("b", event("ab_waterfall").getString("type"));
    }
}
