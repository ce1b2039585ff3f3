/*
 * Runs WeatherService end to end against a local OpenWeatherStub that serves two stations, Near
 * (12 °C, id 500) and Far. Setup points the weatherUrl preference at the stub, turns weather on
 * and grants coarse location. Each run starts the service and waits until it stops itself. The
 * first test follows placing a large widget through to the alarm, the fetch, the values stored in
 * PelteraData and the temperature text; the second checks that a missing location or a failing URL
 * leaves stored values alone.
 */
package com.peltera.watchface.daringgraphite.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import com.peltera.watchface.daringgraphite.Host;
import com.peltera.watchface.daringgraphite.R;
import com.peltera.watchface.daringgraphite.utils.PelteraData;
import com.peltera.watchface.daringgraphite.utils.Utils;
import com.peltera.watchface.daringgraphite.widgets.ClockWidgetLarge;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Path;

import openweather.OpenWeatherStub;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sharedPrefs = app.getSharedPreferences("DaringGraphite_Prefs", 0);
    /**
     * Opened with the same store name and key that the service writes with, so the test reads back
     * what the service stored.
     */
    private final PelteraData pelteraData = new PelteraData(app, "data", "DiaMoND!ThrIlLeR");
    private OpenWeatherStub stub;

    @Before
    public void setUp() throws Exception {
        // TemporaryFolder gives each test a new file; the columns are name, latitude, longitude,
        // °C, condition id and description.
        Path stations = folder.newFile("stations.csv").toPath();
        Files.write(stations, ("Near,48.85,2.35,12.0,500,light rain\n"
                + "Far,-33.87,151.21,30.0,800,clear sky\n").getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, which url() reads back.
        stub = new OpenWeatherStub(0, stations);
        sharedPrefs.edit().putString("weatherUrl", stub.url()).putBoolean("isWeatherSwitch", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // simulateLocation gives the shadow LocationManager a network fix that the service can
        // read.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    // Android's part: runs the started weather service until it stops itself.
    private void runWeatherService(Intent intent) throws InterruptedException {
        // Guards that the intent taken from the queue belongs to the weather service and not to
        // another started service.
        assertEquals(WeatherService.class.getName(), intent.getComponent().getClassName());
        ServiceController<WeatherService> controller = Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
        // waitFor returns after about 30 s at most, and the assert then fails if the service is
        // still running.
        Host.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void placingAWidgetFetchesTheWeatherOfTheNearestStation() throws Exception {
        // 48.9, 2.3 is a fraction of a degree from Near and about half the globe from Far, so the
        // stub answers with Near's reading.
        setLocation(48.9, 2.3);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
        int id = shadowOf(appWidgetManager).createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        ImageView view = shadowOf(appWidgetManager).getViewFor(id).findViewById(R.id.widget_image);
        Drawable before = view.getDrawable();
        // Before any fetch the text is -18°, which matches 0 °F converted to °C: (0 - 32) × 5 / 9
        // = -17.78, rounded.
        assertEquals("-18°", sharedPrefs.getString("temp", ""));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 45 minutes in milliseconds, 2,700,000.
        assertEquals(45 * 60 * 1000L, alarm.interval);
        // Creating the widget queued two service starts; the refresh service comes first and is
        // skipped, so the next intent is the weather one.
        shadowOf(app).getNextStartedService();  // the refresh service
        runWeatherService(shadowOf(app).getNextStartedService());

        // 12 °C is stored as 54 °F, light rain (500) as 11, and the face shows it in °C.
        assertEquals(54, pelteraData.getInt("currentTemp", 0));
        assertEquals(11, pelteraData.getInt("weatherCondition", -1));
        long lastChecked = pelteraData.getLong("weatherLastChecked", 0);
        // The stamp is taken at fetch time, so it lies within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - lastChecked) < 60000);
        // timeToCheck adds the interval to the stamp, so the next fetch falls 45 minutes after
        // this one.
        assertEquals(lastChecked + alarm.interval, Utils.timeToCheck(pelteraData, "weatherLastChecked", alarm.interval));
        assertEquals("12°", sharedPrefs.getString("temp", ""));
        assertNotSame(before, view.getDrawable());

        sharedPrefs.edit().putBoolean("isCelciusRadio", false).commit();
        Utils.updateWidgets(app, sharedPrefs);
        // With isCelciusRadio off, the redraw shows the stored 54 unconverted.
        assertEquals("54°", sharedPrefs.getString("temp", ""));
    }

    @Test
    public void withNoLocationOrAFailedCallTheStoredWeatherStays() throws Exception {
        // Seeded values that both failing runs must leave untouched.
        pelteraData.putInt("currentTemp", 70);
        pelteraData.putInt("weatherCondition", 32);
        Intent intent = new Intent(app, WeatherService.class);

        // No location has been simulated yet, so this run has no position to ask about.
        runWeatherService(intent);
        assertEquals(70, pelteraData.getInt("currentTemp", 0));

        setLocation(48.9, 2.3);
        // Only the path changes; the stub's server has no handler for /nothing, so the call fails
        // with a 404.
        sharedPrefs.edit().putString("weatherUrl", stub.url().replace("/data/2.5/weather", "/nothing")).commit();
        runWeatherService(intent);
        assertEquals(70, pelteraData.getInt("currentTemp", 0));
        assertEquals(32, pelteraData.getInt("weatherCondition", -1));
    }
}
