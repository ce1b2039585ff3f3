/*
 * Checks RefreshService's two duties: a battery broadcast is stored as a percentage string in
 * preferences and the widgets are redrawn, and the service is stopped only once both the large and
 * the small widget are disabled. Creating a widget through the shadow AppWidgetManager queues the
 * service start that the first test picks up and runs.
 */
package com.peltera.watchface.daringgraphite.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.daringgraphite.R;
import com.peltera.watchface.daringgraphite.widgets.ClockWidgetLarge;
import com.peltera.watchface.daringgraphite.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefreshServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);

    @Test
    public void batteryChangeIsStoredAndRedrawsTheWidgets() {
        int id = shadowOf(appWidgetManager).createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        // getNextStartedService returns the intent queued when the widget was created, and
        // startCommand runs the service, so whatever it registers is in place before the broadcast
        // is sent.
        Robolectric.buildService(RefreshService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ImageView view = shadowOf(appWidgetManager).getViewFor(id).findViewById(R.id.widget_image);
        // Kept by reference: a redraw sets a new drawable, which assertNotSame detects.
        Drawable before = view.getDrawable();

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("57%", app.getSharedPreferences("DaringGraphite_Prefs", 0).getString("phoneBattery", ""));
        assertNotSame(before, view.getDrawable());
    }

    @Test
    public void removingTheLastWidgetStopsTheService() {
        int large = shadowOf(appWidgetManager).createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        int small = shadowOf(appWidgetManager).createWidget(ClockWidgetSmall.class, R.layout.widget_small);

        // With the small widget still placed, disabling the large provider must leave the service
        // running, so no stop is queued.
        shadowOf(appWidgetManager).getAppWidgetProviderFor(large).onDisabled(app);
        assertNull(shadowOf(app).getNextStoppedService());

        shadowOf(appWidgetManager).getAppWidgetProviderFor(small).onDisabled(app);
        assertEquals(RefreshService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
