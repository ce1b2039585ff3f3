/*
 * Runs the WatchFaceWallpaper engine on a 360 by 640 bitmap surface and finds the drawn face by
 * its non-black rows. It checks that the wallpaperPlacement preference moves the face down the
 * screen (the unset placement above 3, and 3 above 0), and that a hidden engine draws no more
 * frames. After each preference edit, the test relies on a redraw happening within 20 ms of
 * main-looper time.
 */
package com.peltera.watchface.daringgraphite.watchface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.peltera.watchface.daringgraphite.HostSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WatchFaceWallpaperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theFaceSitsWherePlacementPutsIt() {
        WallpaperService.Engine engine = Robolectric.buildService(WatchFaceWallpaper.class).create().get().onCreateEngine();
        HostSurfaceHolder holder = new HostSurfaceHolder(360, 640);
        // Set by reflection so that getSurfaceHolder, which returns this field, hands the engine
        // the bitmap-backed holder rather than one the system would attach.
        ReflectionHelpers.setField(engine, "mSurfaceHolder", holder);
        // Created, then made visible, then given its size, so that the first frame is drawn at 360
        // by 640.
        engine.onCreate(holder);
        engine.onVisibilityChanged(true);
        engine.onSurfaceChanged(holder, 0, 360, 640);
        int top = faceCentreRow(holder.bitmap);

        app.getSharedPreferences("DaringGraphite_Prefs", 0).edit().putInt("wallpaperPlacement", 3).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        int middle = faceCentreRow(holder.bitmap);

        app.getSharedPreferences("DaringGraphite_Prefs", 0).edit().putInt("wallpaperPlacement", 0).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        int bottom = faceCentreRow(holder.bitmap);
        // top < 200 also checks that the unset placement keeps the face in the upper part of the
        // 640-row screen.
        assertTrue(top < 200 && top < middle && middle < bottom);

        // Hidden, it draws no more frames.
        engine.onVisibilityChanged(false);
        // Filling with blue exposes any later frame, which would paint over the centre pixel.
        holder.bitmap.eraseColor(Color.BLUE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(holder.bitmap.getPixel(180, 320) == Color.BLUE);
    }

    // Halfway between the first and the last row that is not black.
    private static int faceCentreRow(Bitmap bitmap) {
        // Both stay -1 on an all-black bitmap, so the result is then (-1 + -1) / 2 = -1.
        int first = -1, last = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // Only every fourth column is sampled, which cuts the work; a mark narrower than four
            // pixels can be missed.
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                if (bitmap.getPixel(x, y) != Color.BLACK) {
                    if (first < 0) {
                        first = y;
                    }
                    last = y;
                    // One non-black pixel settles the row, so the scan moves on to the next row.
                    break;
                }
            }
        }
        // For example, non-black rows from 100 to 460 give 280.
        return (first + last) / 2;
    }
}
