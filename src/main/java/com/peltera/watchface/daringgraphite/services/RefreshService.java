/*
 * A started service whose receiver, registered in onCreate and removed in onDestroy, hears the
 * minute tick and battery changes; every event redraws the placed widgets through
 * Utils.updateWidgets, and a battery change first writes the level to the shared preferences.
 */
package com.peltera.watchface.daringgraphite.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.daringgraphite.utils.Utils;

/**
 * Keeps the placed widgets current: redraws them each minute, and on each battery change stores
 * the phone's level as "phoneBattery" and redraws.
 */
public class RefreshService extends Service {

    private final String TAG              = "RefreshService";
    private final String SHARED_PREF_NAME = "DaringGraphite_Prefs";

    private SharedPreferences sharedPrefs;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // A missing level reads -1 and is skipped, as is a zero scale, but the widgets are
                // still redrawn. Integer division truncates: 57 of 100 gives "57%", 1 of 3 gives
                // "33%".
                if (level >= 0 && scale > 0) {
                    sharedPrefs.edit().putString("phoneBattery", (level * 100 / scale) + "%").commit();
                }
            }
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();
        // sharedPrefs must be set before registerReceiver, because the receiver uses it and a
        // sticky battery broadcast can be delivered as soon as it registers.
        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(refreshReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed; all work
        // happens in the receiver, so nothing depends on the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
