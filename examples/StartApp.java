/*
 * Drives the app through Robolectric the way a device would: it writes the user's settings, grants
 * location and sets a fix, opens MainActivity, places both widgets, delivers a battery change,
 * fires the weather alarm, then shows the live wallpaper on a HostSurfaceHolder. Robolectric does
 * not run the services the app starts, so runStartedServices builds them after each step that can
 * start one. The order matters: settings and location must be in place before WeatherService runs,
 * and RefreshService must be running before the battery broadcast for the level to be stored. Four
 * PNGs and a summary line come out at the end.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;


import com.peltera.watchface.daringgraphite.Host;
import com.peltera.watchface.daringgraphite.HostSurfaceHolder;
import com.peltera.watchface.daringgraphite.MainActivity;
import com.peltera.watchface.daringgraphite.R;
import com.peltera.watchface.daringgraphite.services.RefreshService;
import com.peltera.watchface.daringgraphite.utils.PelteraData;
import com.peltera.watchface.daringgraphite.watchface.WatchFaceWallpaper;
import com.peltera.watchface.daringgraphite.weather.WeatherService;
import com.peltera.watchface.daringgraphite.widgets.ClockWidgetLarge;
import com.peltera.watchface.daringgraphite.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;

import openweather.OpenWeatherStub;

/**
 * The start: runs the app's entry points in Robolectric, its Android host, as a user would meet
 * them, and saves what each shows under target/start/. The host's part only: a location, a
 * battery level, the user's settings, the launcher, the home screen and the wallpaper picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * The application Robolectric creates for this test; every shadow call below targets it, so
     * the app's services and receivers share its preferences, permissions and started-service
     * queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the one RefreshService built, so its receiver stays registered for the rest of the
     * test and a second start request does not build another.
     */
    private ServiceController<RefreshService> refreshService;

    @Test
    public void start() throws Exception {
        // Its url() becomes the weatherUrl preference, which WeatherService.fetchWeather reads in
        // place of OpenWeather's address; the finally block stops it even when a step fails.
        OpenWeatherStub stub = new OpenWeatherStub(0, Paths.get("stubs/openweather/stations.csv"));
        try {
            // The user's settings: weather, phone battery and steps on; the weather from the stand-in.
            app.getSharedPreferences("DaringGraphite_Prefs", 0).edit()
                    .putString("weatherUrl", stub.url())
                    .putBoolean("isWeatherSwitch", true)
                    .putBoolean("isPhoneSwitch", true)
                    .putBoolean("isStepSwitch", true)
                    .commit();
            // The device: a location in London, location allowed.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            // The fix is set as the last known location, which WeatherService.getLastLocation
            // reads; latitude and longitude end up in the weather request's query string.
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(51.48);
            location.setLongitude(-0.01);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

            // The launcher opens the app's screen.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The qualifiers make the screen 720 x 1280 pixels (360 x 640 dp at xhdpi's density of
            // 2), so MainActivity draws a face 720 pixels wide, the shorter side.
            ImageView screen = activity.findViewById(R.id.watch_face);
            // The ImageView has no drawable until the face has set its first frame, which the
            // saved app-screen.png needs.
            Host.waitFor(() -> screen.getDrawable() != null);

            // The home screen: both widgets placed; Android runs the services that they start.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
            // createWidget runs the provider's update for a new widget id; the id is kept so
            // widgetBitmap can read that widget's view back.
            int large = shadowOf(appWidgetManager).createWidget(ClockWidgetLarge.class, R.layout.widget_large);
            int small = shadowOf(appWidgetManager).createWidget(ClockWidgetSmall.class, R.layout.widget_small);
            // Runs what the widgets asked to start; RefreshService has to be running before the
            // battery broadcast below, since its receiver is what stores the level.
            runStartedServices();

            // The battery reports 57 %; the weather alarm fires.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
            // Delivers the broadcast to RefreshService's receiver on the main looper: 57 of 100 is
            // stored as "57%" and the widgets are redrawn.
            shadowOf(Looper.getMainLooper()).idle();
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // The next scheduled alarm is taken to be the weather alarm set by
            // Utils.weatherServiceAction; sending its PendingIntent queues a WeatherService start,
            // which the next call runs.
            shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
            runStartedServices();

            // The wallpaper picker shows the live wallpaper on a surface the size of the screen.
            WallpaperService wallpaper = Robolectric.buildService(WatchFaceWallpaper.class).create().get();
            WallpaperService.Engine engine = wallpaper.onCreateEngine();
            HostSurfaceHolder holder = new HostSurfaceHolder(720, 1280);
            // Engine.getSurfaceHolder returns this field, so drawFrame locks and posts the
            // HostSurfaceHolder's canvas and every frame lands in holder.bitmap.
            ReflectionHelpers.setField(engine, "mSurfaceHolder", holder);
            engine.onCreate(holder);
            // Visibility comes before the size: drawFrame returns early while no face exists, and
            // onSurfaceChanged then creates the face, draws it and starts the redraw loop.
            engine.onVisibilityChanged(true);
            // A 720 x 1280 surface gives a face of 720 / 1.6 = 450 pixels.
            engine.onSurfaceChanged(holder, 0, 720, 1280);

            // The app's screen has redrawn itself meanwhile.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // mkdirs creates target/start and any missing parent and does nothing when they exist,
            // so each run overwrites the four files.
            File folder = new File("target/start");
            folder.mkdirs();
            save(((BitmapDrawable) screen.getDrawable()).getBitmap(), new File(folder, "app-screen.png"));
            save(widgetBitmap(large), new File(folder, "widget-large.png"));
            save(widgetBitmap(small), new File(folder, "widget-small.png"));
            save(holder.bitmap, new File(folder, "wallpaper.png"));

            // Opened with the same name and key that WeatherService uses; with any other key get()
            // fails to decrypt and the defaults 0 and -1 are printed.
            PelteraData pelteraData = new PelteraData(app, "data", "DiaMoND!ThrIlLeR");
            System.out.println("Weather the face got: " + pelteraData.getInt("currentTemp", 0) + "°F, condition "
                    + pelteraData.getInt("weatherCondition", -1) + "; shown as "
                    + app.getSharedPreferences("DaringGraphite_Prefs", 0).getString("temp", "") + "; phone battery "
                    + app.getSharedPreferences("DaringGraphite_Prefs", 0).getString("phoneBattery", ""));
        } finally {
            stub.stop();
        }
    }

    // Android's part: builds and runs each service that the app asked it to start, and waits for
    // the weather service to finish its work.
    private void runStartedServices() throws InterruptedException {
        Intent intent;
        // getNextStartedService takes intents off the queue in start order, so the loop ends only
        // when nothing is left, including starts made while a service ran.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(WeatherService.class.getName())) {
                // A fresh WeatherService for each intent; startCommand hands it startId 1, the id
                // its task later passes to stopSelf.
                ServiceController<WeatherService> controller = Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
                // WeatherTask calls stopSelf only after its result is posted, so this waits until
                // the fetch and any widget redraw are done; destroying it then leaves no instance
                // behind.
                Host.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
                controller.destroy();
            } else if (refreshService == null) {
                refreshService = Robolectric.buildService(RefreshService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private Bitmap widgetBitmap(int appWidgetId) {
        // getViewFor gives the view built from the RemoteViews the app last sent for this id, so
        // the image holds the bitmap Utils.updateWidget set.
        ImageView view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(appWidgetId).findViewById(R.id.widget_image);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Saved " + file.getPath() + " (" + bitmap.getWidth() + " x " + bitmap.getHeight() + ")");
    }
}
