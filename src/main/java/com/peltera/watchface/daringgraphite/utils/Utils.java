/*
 * Static helpers that the services and widget code share: they start and stop RefreshService and
 * WeatherService, set and cancel the repeating weather alarm, work out when the next weather check
 * is due, and redraw placed widgets by drawing a DrawWatchFace into a bitmap and sending it
 * through RemoteViews. All of them read the same DaringGraphite_Prefs file, whose
 * isLargeWidgetActive and isSmallWidgetActive flags decide both which widget kinds are redrawn and
 * whether RefreshService may stop.
 */
package com.peltera.watchface.daringgraphite.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.daringgraphite.R;
import com.peltera.watchface.daringgraphite.services.RefreshService;
import com.peltera.watchface.daringgraphite.watchface.DrawWatchFace;
import com.peltera.watchface.daringgraphite.weather.WeatherService;
import com.peltera.watchface.daringgraphite.widgets.ClockWidgetLarge;
import com.peltera.watchface.daringgraphite.widgets.ClockWidgetSmall;

public class Utils {

    private static final String SHARED_PREF_NAME = "DaringGraphite_Prefs";

    // Side of the face drawn for each widget kind; its frame makes the bitmap 1.4 times this.
    public static final int LARGE_WIDGET_SIZE = 400;
    public static final int SMALL_WIDGET_SIZE = 240;

    /**
     * 30 plus 15 minutes: the weather is checked about every 45 minutes.
     */
    private static final long WEATHER_INTERVAL = AlarmManager.INTERVAL_HALF_HOUR + (AlarmManager.INTERVAL_HALF_HOUR / 2);

    /**
     * "Start" starts the refresh service; any other action stops it, unless a widget is still
     * placed.
     */
    public static void refreshServiceAction(Context context, String action) {
        Intent intent = new Intent(context, RefreshService.class);
        if (action.equals("Start")) {
            context.startService(intent);
        } else if (!isFaceActive(context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE))) {
            context.stopService(intent);
        }
    }

    /**
     * "Start" sets the repeating weather alarm from checkTime and starts the service at once when
     * that time has come; "Stop" stops the service.
     */
    public static void weatherServiceAction(Context context, String action, long checkTime) {
        Intent intent = new Intent(context, WeatherService.class);
        if (action.equals("Start")) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC alarms do not wake the device, and setInexactRepeating lets the system shift
            // them; each call replaces the earlier alarm because the PendingIntent is the same.
            alarmManager.setInexactRepeating(AlarmManager.RTC, checkTime, WEATHER_INTERVAL, getWeatherAlarmIntent(context));
            // When checkTime comes from timeToCheck, an overdue check yields the time of that
            // call, which has already passed here, so the service starts at once instead of
            // waiting for the first alarm.
            if (checkTime <= System.currentTimeMillis()) {
                context.startService(intent);
            }
        } else if (action.equals("Stop")) {
            context.stopService(intent);
        }
    }

    public static void cancelWeatherAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getWeatherAlarmIntent(context));
    }

    private static PendingIntent getWeatherAlarmIntent(Context context) {
        // Request code 0 and the same intent give the same PendingIntent every time, which is what
        // lets cancelWeatherAlarm match the alarm set above.
        return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * When the next check falls due: the stored last check plus the interval, or now when that
     * has passed or none is stored.
     */
    public static long timeToCheck(PelteraData pelteraData, String name, long interval) {
        // With a last check L and a 45-minute interval the result is L + 45 minutes while that
        // lies ahead; once it has passed, or with nothing stored (0), it is now.
        return Math.max(pelteraData.getLong(name, 0) + interval, System.currentTimeMillis());
    }

    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false) || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    // Redraws every placed widget of each kind whose flag is set.
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, ClockWidgetLarge.class, R.layout.widget_large, LARGE_WIDGET_SIZE);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, ClockWidgetSmall.class, R.layout.widget_small, SMALL_WIDGET_SIZE);
        }
    }

    private static void updateWidget(Context context, Class<?> provider, int layout, int size) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, provider));
        // No widget of this kind is placed, so nothing is drawn.
        if (appWidgetIds.length == 0) {
            return;
        }
        // One face is drawn per kind, and the same bitmap goes to every widget id of that kind.
        DrawWatchFace watchFace = new DrawWatchFace(context, null, true, size);
        watchFace.createWatchWidget();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        remoteViews.setImageViewBitmap(R.id.widget_image, watchFace.getWidgetBitmap());
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        // Freed only after updateAppWidget has been handed the views.
        watchFace.recycleAllBitmaps();
    }

    // The drawable scaled to the given width, keeping its aspect.
    public static Bitmap getBitmapFromResource(Resources resources, int resourceId, float width) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        // width is a float, so the division is not truncated before rounding: a 200 x 100 drawable
        // at width 50 gives 50 x 25.
        int height = Math.round(width * bitmap.getHeight() / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, Math.round(width), height, true);
    }
}
