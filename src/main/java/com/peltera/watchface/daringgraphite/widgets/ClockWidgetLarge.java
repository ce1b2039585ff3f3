/*
 * Home-screen widget provider that records in a shared preferences flag whether a large clock
 * widget is placed, and starts or stops background work to match. The system calls onEnabled when
 * the first instance appears, onUpdate on each update request and onDisabled when the last one is
 * removed. Each callback fetches the preferences itself rather than relying on the static fields
 * set by an earlier callback. Service control and widget redraws go through Utils, while
 * PelteraData supplies the stored weather check time.
 */
package com.peltera.watchface.daringgraphite.widgets;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.daringgraphite.utils.PelteraData;
import com.peltera.watchface.daringgraphite.utils.Utils;

public class ClockWidgetLarge extends AppWidgetProvider {

    private final String TAG              = "ClockWidgetLarge";
    private final String SHARED_PREF_NAME = "DaringGraphite_Prefs";

    private static SharedPreferences        sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    private PelteraData pelteraData;

    static final String UPDATE_TIME = "com.peltera.watchface.daringgraphite.WIDGET_UPDATE";

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);

        sharedPrefs = context.getSharedPreferences( SHARED_PREF_NAME, Context.MODE_PRIVATE );
        prefEditor = sharedPrefs.edit();
        // commit() writes synchronously, so the flag is stored before the service calls that
        // follow.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

        Utils.refreshServiceAction( context, "Start" );

        boolean isWeatherSwitch = sharedPrefs.getBoolean("isWeatherSwitch", false );
        if ( isWeatherSwitch ) {
            Log.d(TAG, "isWeatherSwitch");

            // The allowed age is 30 plus 15 minutes, or 2,700,000 ms, and the value returned is
            // passed straight to the weather service start.
            long lastChecked = Utils.timeToCheck( pelteraData, "weatherLastChecked", AlarmManager.INTERVAL_HALF_HOUR + (AlarmManager.INTERVAL_HALF_HOUR / 2 ));

            Utils.weatherServiceAction( context, "Start", lastChecked );


        }

        Utils.updateWidgets( context, sharedPrefs );
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR" );

        Utils.refreshServiceAction( context.getApplicationContext(), "" );

        boolean isFaceActive = Utils.isFaceActive( sharedPrefs );

        // The weather stop and the alarm cancel run only when Utils.isFaceActive reports false;
        // otherwise the weather work is left alone.
        if ( !isFaceActive ) {
            long lastChecked = Utils.timeToCheck( pelteraData, "weatherLastChecked", AlarmManager.INTERVAL_HALF_HOUR + (AlarmManager.INTERVAL_HALF_HOUR /2 ));
            Utils.weatherServiceAction( context.getApplicationContext(), "Stop", lastChecked );
            Utils.cancelWeatherAlarm( context.getApplicationContext() );
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");

        sharedPrefs = context.getSharedPreferences( SHARED_PREF_NAME, Context.MODE_PRIVATE );
        prefEditor = sharedPrefs.edit();
        // Setting the flag on every update means it reads true after any update broadcast, not
        // only after onEnabled.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        Utils.updateWidgets( context, sharedPrefs );
    }

}
