/*
 * Each start request runs one WeatherTask on the thread pool. Its background step finds a
 * location, calls the weather endpoint and writes temperature, condition and check time to the
 * encrypted store; its main-thread step redraws the widgets when that worked, then stops the
 * service for that request. Readers of these values must open PelteraData with the same name and
 * key, or they see only defaults. Utils.weatherServiceAction starts it, either directly or through
 * the repeating alarm.
 */
package com.peltera.watchface.daringgraphite.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.daringgraphite.R;
import com.peltera.watchface.daringgraphite.utils.PelteraData;
import com.peltera.watchface.daringgraphite.utils.Utils;
import com.peltera.watchface.daringgraphite.weather.OpenWeather.ConvertCondition;
import com.peltera.watchface.daringgraphite.weather.OpenWeather.StringFormater;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the current weather for the device's last known location from OpenWeather, stores it
 * in PelteraData ("currentTemp" in °F, "weatherCondition", "weatherLastChecked") and redraws the
 * widgets. With no location or a failed call, what is stored stays.
 */
public class WeatherService extends Service {

    private final String TAG              = "WeatherService";
    private final String SHARED_PREF_NAME = "DaringGraphite_Prefs";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The network call cannot run on the main thread; the pool lets overlapping start requests
        // run side by side.
        new WeatherTask(startId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // START_NOT_STICKY: a killed service is not restarted; the repeating alarm brings the next
        // check.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class WeatherTask extends AsyncTask<Void, Void, Boolean> {

        private final int startId;

        WeatherTask(int startId) {
            this.startId = startId;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Location location = getLastLocation();
            if (location == null) {
                Log.w(TAG, "No location known: the stored weather stays");
                // false skips the redraw in onPostExecute but still stops the service.
                return false;
            }
            try {
                JSONObject weather = fetchWeather(location);
                // Only the first entry of the weather array is used; a missing array or field
                // throws JSONException before anything is stored.
                JSONObject condition = weather.getJSONArray("weather").getJSONObject(0);
                // units=imperial makes temp Fahrenheit; Math.round takes 61.5 to 62 and -0.5 to 0.
                int temp = (int) Math.round(weather.getJSONObject("main").getDouble("temp"));

                PelteraData pelteraData = new PelteraData(WeatherService.this, "data", "DiaMoND!ThrIlLeR");
                // Each put commits on its own; weatherLastChecked is written last, so it is stored
                // only once the other two are.
                pelteraData.putInt("currentTemp", temp);
                // OpenWeather's condition id goes through ConvertCondition.ConvertConditionResult,
                // and that result is the code WeatherIcons is given.
                pelteraData.putInt("weatherCondition", ConvertCondition.ConvertConditionResult(condition.getInt("id")));
                pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
                Log.d(TAG, weather.optString("name") + ": " + StringFormater.capitalize(condition.optString("description")) + ", " + temp + "°F");
                return true;
            } catch (IOException | JSONException e) {
                Log.w(TAG, "Weather not fetched, the stored weather stays: " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            if (updated) {
                Utils.updateWidgets(WeatherService.this, getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE));
            }
            // stopSelf(startId) stops the service only if no later start has arrived, so an
            // overlapping request keeps it alive until its own task ends.
            stopSelf(startId);
        }
    }

    private Location getLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers, in the order the manager lists them; the first with a last
            // known fix wins, and no new fix is requested.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission getLastKnownLocation throws SecurityException, which is
            // treated like having no fix.
            Log.w(TAG, "No location permission: " + e);
        }
        return null;
    }

    // The address is the "weatherUrl" preference, or OpenWeather's by default.
    private JSONObject fetchWeather(Location location) throws IOException, JSONException {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Latitude and longitude are appended as Java doubles, as in lat=51.48&lon=-0.01; only the
        // API key is URL-encoded.
        String address = sharedPrefs.getString("weatherUrl", getString(R.string.openweather_url))
                + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                + "&units=imperial&appid=" + URLEncoder.encode(getString(R.string.openweather_api_key), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connect and read each time out after 15 s, so a stalled call ends as an IOException
        // instead of holding the task.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 fails the update and keeps the stored weather.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL().getHost());
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads the whole body before parsing; read returns -1 only at the end of the stream.
            for (int read; (read = input.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            return new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
        } finally {
            // disconnect runs whether the read succeeded or threw.
            connection.disconnect();
        }
    }
}
