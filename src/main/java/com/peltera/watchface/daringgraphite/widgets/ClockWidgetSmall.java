/*
 * Home-screen widget provider for the small clock widget; it keeps its own placed-flag in shared
 * preferences and drives the same Utils service calls as the large provider. onEnabled sets the
 * flag, starts the refresh service, optionally starts weather, and redraws. onDisabled clears the
 * flag and stops weather only if no face is active. onUpdate re-asserts the flag and redraws.
 * Preferences are fetched inside each callback instead of being trusted from the static fields.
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

public class ClockWidgetSmall extends AppWidgetProvider {

    private final String TAG              = "ClockWidgetSmall";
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
        // commit() blocks until written, so the flag is stored before the refresh and weather
        // services are started.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

        Utils.refreshServiceAction( context, "Start" );

        boolean isWeatherSwitch = sharedPrefs.getBoolean("isWeatherSwitch", false );
        if ( isWeatherSwitch ) {
            // Weather starts only when the isWeatherSwitch preference is true; the age limit
            // passed is 45 minutes (1,800,000 + 900,000 ms).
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
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR" );

        Utils.refreshServiceAction( context.getApplicationContext(), "" );

        boolean isFaceActive = Utils.isFaceActive( sharedPrefs );

        // When Utils.isFaceActive reports true, the weather service and its alarm are kept.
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
        // Writing true on each update keeps the flag set even when onEnabled was not the last
        // callback run.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        Utils.updateWidgets( context, sharedPrefs );
    }

}
