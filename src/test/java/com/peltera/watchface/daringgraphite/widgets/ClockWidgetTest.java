/*
 * Checks the clock widgets through the shadow AppWidgetManager on a fixed 360 by 640 dp xhdpi
 * screen. Placing a widget sets its active flag, starts RefreshService and draws the face into
 * widget_image. Removing one of two widgets keeps the face active. Preferences read at draw time
 * switch the ambient outline colouring and the third-party complication slots. Each test reads the
 * bitmap back from the view the shadow builds for the widget id.
 */
package com.peltera.watchface.daringgraphite.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.peltera.watchface.daringgraphite.R;
import com.peltera.watchface.daringgraphite.services.RefreshService;
import com.peltera.watchface.daringgraphite.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClockWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sharedPrefs = app.getSharedPreferences("DaringGraphite_Prefs", 0);
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);

    private Bitmap widgetBitmap(int appWidgetId) {
        ImageView view = shadowOf(appWidgetManager).getViewFor(appWidgetId).findViewById(R.id.widget_image);
        // The cast assumes the widget set a BitmapDrawable; any other drawable fails here with a
        // ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void placingTheLargeWidgetShowsTheFace() {
        int id = shadowOf(appWidgetManager).createWidget(ClockWidgetLarge.class, R.layout.widget_large);

        assertTrue(sharedPrefs.getBoolean("isLargeWidgetActive", false));
        assertEquals(RefreshService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Bitmap bitmap = widgetBitmap(id);
        // The bitmap is LARGE_WIDGET_SIZE times 1.4 wide, truncated to an int.
        assertEquals((int) (Utils.LARGE_WIDGET_SIZE * 1.4), bitmap.getWidth());
        // The face's dark background at its centre, inside the frame.
        int centre = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2 + 60);
        // The sampled point lies 60 px below the middle, and full alpha shows something opaque was
        // drawn there instead of being left transparent.
        assertEquals(255, Color.alpha(centre));
    }

    @Test
    public void removingOneOfTwoWidgetsKeepsTheFaceActive() {
        int large = shadowOf(appWidgetManager).createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        int small = shadowOf(appWidgetManager).createWidget(ClockWidgetSmall.class, R.layout.widget_small);
        // The small widget's bitmap must be narrower than the large one's.
        assertTrue(widgetBitmap(small).getWidth() < widgetBitmap(large).getWidth());

        shadowOf(appWidgetManager).getAppWidgetProviderFor(large).onDisabled(app);

        // onDisabled clears only the large flag; the small widget keeps isFaceActive true, so no
        // stop request is queued.
        assertFalse(sharedPrefs.getBoolean("isLargeWidgetActive", true));
        assertTrue(Utils.isFaceActive(sharedPrefs));
        assertNull(shadowOf(app).getNextStoppedService());
    }

    // The face's options are read from preferences on each draw.
    @Test
    public void outlineAmbientModeDrawsInTheAmbientColour() {
        int id = shadowOf(appWidgetManager).createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        sharedPrefs.edit().putInt("ambientColorPicker", Color.RED).commit();
        // Outside ambient mode the red ambient colour must not appear at all, even though it is
        // set.
        assertEquals(0, countRed(widgetBitmap(id)));

        sharedPrefs.edit().putBoolean("inAmbientMode", true).putInt("screenMode", 0).commit();
        // In the test, widgets redraw only on this call, so each preference change is followed by
        // it.
        Utils.updateWidgets(app, sharedPrefs);
        // With ambient on and screenMode 0, over 1000 red pixels show the ambient colour drew a
        // large part of the face, not a stray detail.
        assertTrue(countRed(widgetBitmap(id)) > 1000);

        sharedPrefs.edit().putInt("screenMode", 1).commit();
        Utils.updateWidgets(app, sharedPrefs);
        // screenMode 1 under ambient draws no red at all.
        assertEquals(0, countRed(widgetBitmap(id)));
    }

    // Third-party data whose text holds an underscore shifts its numeric fields.
    @Test
    public void shiftedComplicationDataStillRedrawsTheWatchAndStepSlots() {
        int id = shadowOf(appWidgetManager).createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        Bitmap before = widgetBitmap(id).copy(Bitmap.Config.ARGB_8888, false);

        sharedPrefs.edit().putBoolean("isThirdPartyCompWatch", true).putBoolean("isThirdPartyCompStep", true)
                .putString("COMPLICATION_WATCH_DATA", "false_72_Heart_rate_72_0_200_false")
                .putString("COMPLICATION_STEP_DATA", "false_5000_Steps_today_5000_0_10000_false").commit();
        Utils.updateWidgets(app, sharedPrefs);

        // Only a difference from the first frame is checked, so this proves the slots were
        // redrawn, not which values they show.
        assertFalse(before.sameAs(widgetBitmap(id)));
    }

    private static int countRed(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Red above 200 with green and blue under 60 also counts anti-aliased edges;
                // Color.RED, (255, 0, 0), passes.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60) {
                    count++;
                }
            }
        }
        return count;
    }
}
