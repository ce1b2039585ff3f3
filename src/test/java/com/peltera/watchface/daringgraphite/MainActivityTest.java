/*
 * Drives MainActivity under Robolectric and checks that the watch_face ImageView gets a bitmap
 * that changes as seconds pass, and that time-zone broadcasts reach the face's digital calendar
 * only between resume and pause. The tests reach the activity's watchFace field and its
 * digitalCalendar by reflection, so renaming either private field breaks them. Both tests change
 * the JVM default zone, which tearDown puts back.
 */
package com.peltera.watchface.daringgraphite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.daringgraphite.watchface.DrawWatchFace;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Captured when the test instance is built, before any test changes the default, so tearDown
     * can restore it for the tests that follow.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void theScreenShowsTheFaceAndRedrawsIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView imageView = controller.get().findViewById(R.id.watch_face);
        Host.waitFor(() -> imageView.getDrawable() != null);
        assertNotNull(imageView.getDrawable());
        Bitmap face = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        // The copy freezes the first frame; the later comparison relies on face being the bitmap
        // the activity keeps redrawing in place.
        Bitmap first = face.copy(Bitmap.Config.ARGB_8888, false);

        // A second later the refresh loop has drawn the second hand elsewhere.
        Thread.sleep(1100);
        // The real sleep lets the wall clock pass a second, and idling the looper then runs the
        // refresh posted in the meantime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(first.sameAs(face));
    }

    @Test
    public void timeZoneChangesReachTheFaceOnlyWhileShown() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView imageView = controller.get().findViewById(R.id.watch_face);
        Host.waitFor(() -> imageView.getDrawable() != null);
        // Reflection reads private state, so this line fails if the field is renamed.
        DrawWatchFace watchFace = ReflectionHelpers.getField(controller.get(), "watchFace");
        Calendar digitalCalendar = ReflectionHelpers.getField(watchFace, "digitalCalendar");

        changeZone("Asia/Tokyo");
        assertEquals("Asia/Tokyo", digitalCalendar.getTimeZone().getID());

        // While paused, the Denver change must not reach the calendar, which still reads Tokyo.
        controller.pause();
        changeZone("America/Denver");
        assertEquals("Asia/Tokyo", digitalCalendar.getTimeZone().getID());

        controller.resume();
        changeZone("Europe/Oslo");
        assertEquals("Europe/Oslo", digitalCalendar.getTimeZone().getID());
        assertTrue(watchFace.isWatchfaceReady());
    }

    /**
     * The default zone is set before the broadcast, so the new zone is in place whichever of the
     * two the receiver reads; idling delivers the broadcast on the main looper.
     */
    private static void changeZone(String zone) {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
