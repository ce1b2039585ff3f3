/*
 * Renders an analog watch face with four complication slots into one square off-screen bitmap,
 * then hands that bitmap to an ImageView, to a larger widget bitmap inside a watch frame, or to a
 * live-wallpaper canvas. Setup runs either synchronously through createWatchWidget or on a
 * background AsyncTask through createWatch. Both paths run the same three steps: setupEverything
 * builds paints and opens preferences, scaleAllImages decodes every drawable at the screen scale
 * and lays out the complication boxes, and setPaintTextSizes sizes the text. After setup, nearly
 * every drawing decision is read again from SharedPreferences on each onDraw, which paints the
 * background and complications, the hands, and then a circular mask. The paints are shared mutable
 * state: setupOptions, setColor and setAmbientScreenColors recolor them, and a Handler runnable
 * repeats onDraw at the "updateTime" interval outside widget mode.
 */
package com.peltera.watchface.daringgraphite.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.daringgraphite.R;
import com.peltera.watchface.daringgraphite.utils.DateFormatter;
import com.peltera.watchface.daringgraphite.utils.PelteraData;
import com.peltera.watchface.daringgraphite.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Google API client callbacks on this class only log, and onConnected also clears
 * stepsRequested; all drawing is driven by createWatch, createWatchWidget, onDraw and the
 * preference values.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag for every Log call in this class.
     */
    private final String TAG = "DrawWatchFace";

    // Colors Array
    public static final int BACKGROUND_COLOR    = 0;
    /**
     * These indexes are the optionType values for setupOptions. It acts on BACKGROUND_COLOR,
     * NUMBER_COLOR, HANDS_COLOR, SECONDS_COLOR, MINUTES_COLOR, HOURS_COLOR, HIGHLIGHT_COLOR,
     * TEXT_COLOR and AMBIENT_COLOR, and any other value leaves every paint unchanged.
     */
    public static final int BACKGROUND1_COLOR   = 1;
    public static final int BACKGROUND2_COLOR   = 2;
    public static final int HIGHLIGHT_COLOR     = 3;
    public static final int HIGHLIGHT1_COLOR    = 4;
    public static final int HIGHLIGHT2_COLOR    = 5;
    public static final int GLOW_COLOR          = 6;
    public static final int GLOW1_COLOR         = 7;
    public static final int GLOW2_COLOR         = 8;
    public static final int AMBIENT_COLOR       = 9;
    public static final int NUMBER_COLOR        = 10;
    public static final int TEXT_COLOR          = 11;
    public static final int TEXT1_COLOR         = 12;
    public static final int TEXT2_COLOR         = 13;
    public static final int HANDS_COLOR         = 14;
    public static final int SECONDS_COLOR       = 15;
    public static final int MINUTES_COLOR       = 16;
    public static final int HOURS_COLOR        = 17;


    // Watchface Complications Array.
    public static final int COMPLICATION_DIGITAL = 0;
    /**
     * Complication ids are also the keys of the four layout SparseArrays. COMPLICATION_PHONE and
     * COMPLICATION_WEATHER are not in COMPLICATION_IDS and get no layout entry, so
     * drawComplications may only be called with the other four.
     */
    public static final int COMPLICATION_DATE = 1;
    public static final int COMPLICATION_WATCH = 2;
    public static final int COMPLICATION_PHONE = 3;
    public static final int COMPLICATION_WEATHER = 4;
    public static final int COMPLICATION_STEP = 5;

    // updates the time with the watchface.
    private static final int MSG_UPDATE_TIME = 0;

    // Unique IDs for each complication.
    public static final int[] COMPLICATION_IDS =
            { COMPLICATION_DIGITAL,
                    COMPLICATION_DATE,
                    COMPLICATION_WATCH,
                    COMPLICATION_STEP };

    // Update rate in milliseconds for normal (not ambient mode) nd ambient mode.
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;
    // Alpha value for drawing time when mute mode is on.
    static final int DIGITAL_MUTE_ALPHA = 255;
    // Alpha value for drawing time when in normal (non-ambient) mode.
    static final int DIGITAL_NORMAL_ALPHA = 255;
    // String that represents a colon.
    static final String DIGITAL_COLON_STRING = ":";

    // Drawing objects
    private AppWidgetManager appWidgetManager;
    private ComponentName thisWidget;
    private RemoteViews remoteViews;
    private PutDataRequest requestToSend;
    /**
     * Canvas over palletBitmap, created in setupEverything. onDraw always paints the face through
     * this canvas, and every output path (ImageView, widget, wallpaper) then copies palletBitmap.
     */
    private Canvas canvas;
    /**
     * Two calendars so the hands and the digital time can each follow their own time zone, as set
     * by setTimeZones and by the time-change receiver.
     */
    private Calendar analogCalendar, digitalCalendar;
    /**
     * Loaded from assets in setupEverything before any createTextPaint call, because
     * createTextPaint(int) reads this field and would otherwise get null.
     */
    private Typeface DIGITAL_NORMAL_TYPEFACE;
    /**
     * Set to now on each onDraw, and cleared to a new zone by digitalTimeReceiver when the
     * broadcast carries one.
     */
    protected Time time;
    private Date date;
    /**
     * Both formats are rebuilt by initFormats and bound to digitalCalendar, so they follow the
     * digital time zone.
     */
    private DateFormat dateFormat;
    private SimpleDateFormat dayOfWeekFormat;

    // UI elements
    private Paint watchBatteryTextPaint, phoneBatteryTextPaint, weatherTextPaint,
            stepTextPaint, watchBitmapPaint, phoneBitmapPaint, weatherBitmapPaint,
            clockHandBitmapPaint, clockHandTintBitmapPaint,
            backgroundPaint, backgroundBitmapPaint, digitalSecondsPaint,
            backgroundColorTintPaint, datePaint, digitalHourPaint, digitalHour2Paint, digitalMinutePaint,
            digitalAmPmPaint, digitalColonPaint, colorSecondsTintBitmapPaint, colorMinutesTintBitmapPaint,
            colorHoursTintBitmapPaint, colorHighlightTintBitmapPaint, canvasMaskPaint,
            mHandCenterPaintBitmap, tickPaint, numbersBitmapPaint,
            complicationTextPaint, complicationLongTextPaint, compRangedValue1Paint, compRangedValue2Paint,
            shortcutPaint, shortcutBWPaint, ambientColorTintPaint, ambientCircleCenterPaint;


    // Watch image resources
    private Bitmap   palletBitmap, centerBitmap,   hourHandBitmap, minuteHandBitmap,
            hourHandColorBitmap, minuteHandColorBitmap,   secondHandColorBitmap, secondHandBitmap,
            backgroundBitmap, background2Bitmap, background3Bitmap, chromeBitmap, numbersBitmap, numbersSmallBitmap, chromeColorBitmap,
            hourHandAmbientBitmap, minuteHandAmbientBitmap,
            hourHandShadowBitmap, minuteHandShadowBitmap, secondHandShadowBitmap,
            digitalPlateBitmap, watchIconBitmap, phoneIconBitmap, weatherIconBitmap, stepCounterBitmap,
            plateBitmap, datePlateBitmap, plateAmbientBitmap, digitalAmbientPlateBitmap, dateAmbientPlateBitmap,
            widgetBitmap, ticksBitmap, canvasMaskBitmap, emptyWatch;


    /**
     * Matrices are reused on every frame and reset before each setRotate, so no rotation from a
     * previous frame carries over.
     */
    private Matrix handHourMatrix = new Matrix(), handMinuteMatrix = new Matrix(),
            handSecondMatrix = new Matrix(), handSecondAnimationMatrix = new Matrix();
    /**
     * Shadow matrices use the same rotation as the hands plus the shadow offsets below, so each
     * shadow is drawn shifted down and to the right of its hand.
     */
    private Matrix handHourMatrixShadow = new Matrix(), handMinuteMatrixShadow = new Matrix(),
            handSecondMatrixShadow = new Matrix();

    /**
     * Holds the stored weather condition and the current temperature in Fahrenheit, which
     * setupEverything and setWeather read.
     */
    private PelteraData pelteraData;
    private Context context;
    /**
     * Opened in setupEverything. Almost every draw method reads it, so setupEverything must run
     * before onDraw or any color method.
     */
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    /**
     * Preference file name. getIcon also uses the part before its first underscore as the
     * file-name prefix of complication icons.
     */
    private final String SHARED_PREF_NAME = "DaringGraphite_Prefs";

    // Screen size and offsets
    private boolean isRound;
    /**
     * Set to screenSize in scaleAllImages and zero before that. resetTextPaint scales by
     * screenWidth, so text sizes are valid only after scaleAllImages has run.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Center of the square face, screenSize / 2 on both axes. Hands, ticks and the rotating
     * background pivot here.
     */
    private float mCenterX;
    private float mCenterY;
    private float mXOffset_weatherText;
    private float mYOffset_weatherText;
    private float mXOffset_weatherIcon;
    private float mYOffset_weatherIcon;
    /**
     * Refreshed from the "stepsTotal" preference each time the built-in step slot is drawn.
     */
    private int stepsTotal = 0;

    /**
     * Shadow offsets in pixels, derived in scaleAllImages from fixed base values times scale. With
     * scale 0.5 the hour shadow moves 3 px right and 4.5 px down.
     */
    private float hourShadowX, hourShadowY, minuteShadowX, minuteShadowY,
            secondShadowX, secondShadowY;

    /**
     * Passed unchanged to DateFormatter in setDateStrings. Nothing shown here changes these two
     * values.
     */
    private boolean isAbrev = false;
    private int dateLines = 2;

    /**
     * isWidget selects the widget layout and skips the refresh loop and seconds hand;
     * isLiveWallpaper stops onDraw from updating the ImageView.
     */
    private boolean stepsRequested, digitalMute, isWidget, isLiveWallpaper, digital_mLowBitAmbient;
    private float digital_mLineHeight, digital_amPm_yOffset, date_xOffset, date_yOffset, batteryIcon_xOffset,
            batteryText_xOffset, digital_time_xOffset, digital_time_yOffset, digital_amPm_xOffset,
            watchBatteryIcon_yOffset, watchBatteryText_yOffset, phoneBatteryIcon_yOffset,
            phoneBatteryText_yOffset;

    private int messageIncrement = 0;
    /**
     * Theme colors are read from preferences by setThemeColors; the two temperatures by
     * setWeather; backgroundRotateDegree accumulates the animated background angle between frames.
     */
    private int textColor, textColor2, weatherCondition, tempInFahrenheit, tempInCelcius, numbersColor,
            secondsColor, backgroundColor, highlightColor, minutesColor, hoursColor, handsColor, ambientColor,
            screenSize, screenMode, backgroundRotateDegree;
    /**
     * dateString1 and dateString2 hold the two date lines from setDateStrings and stay null until
     * the first call that gets non-null strings.
     */
    private String digital_mAmString, digital_mPmString, dateString1, dateString2, steps;
    /**
     * Placeholder text that setWeather replaces through setTemp, which writes a number followed by
     * a degree sign.
     */
    private String currentTemp = "-°";

    /**
     * Values of the "screenMode" preference. Its default of 0 means outline mode when the
     * preference is unset.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;
    /**
     * Scroll state of long complication text. Each StartValue is the index of the first visible
     * character, and each LongTextRefresh counts frames between one-character steps; the digital
     * and date slots advance their pairs.
     */
    private int digitalLongTextRefresh, digitalStartValue, dateLongTextRefresh, dateStartValue, watchLongTextRefresh,
            watchStartValue, phoneLongTextRefresh, phoneStartValue, weatherLongTextRefresh, weatherStartValue,
            stepLongTextRefresh, stepStartValue;
    /**
     * Last date strings that were sized, so the date text size is recomputed only when a string
     * changes and not on every frame.
     */
    private String tempDate1 = "", tempDate2 = "";
    /**
     * Last step count text that was sized, with the same purpose as tempDate1 and tempDate2 for
     * the step slot.
     */
    private String tempStep = "";

    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;

    // Redraws the watchface periodically.
    private Handler mHandler;
    /**
     * Created only in SetupTask.onPostExecute and only outside widget mode. It draws one frame and
     * then reposts itself.
     */
    private Runnable refreshWatchRunnable;

    // Indexes of all the elements of the watchface containing the x and y center and the height
    // and width of the complication.
    private SparseArray<Float> compXCenterArray;
    /**
     * The four layout arrays hold each slot's center and box size as fractions of the screen,
     * filled in scaleAllImages. SparseArray.get returns null for a missing key, and unboxing that
     * null into a float throws.
     */
    private SparseArray<Float> compYCenterArray;
    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;

    /**
     * onDraw paints the face only when drawClock and isWatchfaceReady are both true. drawClock is
     * false while bitmaps are being rebuilt, and drawAmbient is chosen by drawBackground on each
     * frame and read by the complication drawing.
     */
    private boolean drawClock, drawAmbient, isWatchfaceReady;

    /**
     * May be null. onDraw checks for null before setting the bitmap.
     */
    private ImageView imageView;
    /**
     * Ratio of the screen width to the width of the mask drawable, from setImageScale. Every
     * decoded bitmap and the shadow offsets are multiplied by it.
     */
    private float scale;

    /**
     * Only stores the arguments. Nothing can be drawn until createWatch or createWatchWidget has
     * run. screenSize is the side of the square face bitmap in pixels.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context    =   context;
        this.imageView  =   imageView;
        this.isWidget   =   isWidget;
        this.screenSize   = screenSize;
    }


    /**
     * Synchronous setup for the widget path. The order matters: setupEverything creates the paints
     * and preferences that scaleAllImages recolors, and scaleAllImages sets the screen width and
     * scale that setPaintTextSizes reads. No Handler is made here, so the face is drawn once and
     * then only when onDraw is called again.
     */
    public synchronized void createWatchWidget() {
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        this.onVisibilityChanged(true);

        // Asks Utils.refreshServiceAction to "Start" when the stored phone battery text is still
        // its "100%" default.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%"))
            Utils.refreshServiceAction(context, "Start");

        // commit writes the flag synchronously before the first frame is drawn.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        onDraw();
    }

    /**
     * Returns at once. Setup runs on the thread pool, and onPostExecute starts drawing on the UI
     * thread afterwards.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does the costly decoding and scaling off the UI thread, then finishes setup and starts the
     * refresh loop on the UI thread.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Errors are only logged, so after a failed decode the face can be left partly built,
            // and onPostExecute still runs.
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the UI thread, so the receiver registration in
            // onVisibilityChanged and the Handler created below both belong to the main looper.
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

            // Only non-widget faces get a Handler and a repeating runnable; widgets are redrawn
            // when onDraw is called from outside.
            if (!isWidget) {
                mHandler = new Handler();

                // Each run draws a frame and then posts itself again after "updateTime"
                // milliseconds. With the default of 20 ms, frames come about every 20 ms plus the
                // time onDraw takes.
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));
                    }
                };

            }
            // Time zones are applied before the first frame, so the first drawn time already uses
            // the chosen zones.
            setTimeZones();
            onDraw();
            // Calling run directly draws the second frame and schedules the next one, which starts
            // the loop.
            refreshWatchRunnable.run();
        }
    }

    /**
     * Posts the runnable once after the "updateTime" delay. It does nothing until SetupTask has
     * created the Handler.
     */
    public void start() {
        if (mHandler != null) {
            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));
        }
    }

    /**
     * Builds every paint, opens preferences and the data store, and creates the face bitmap and
     * its canvas. It must run before scaleAllImages, which recolors these paints.
     */
    private void setupEverything() {
        Resources resources = context.getResources();
        sharedPrefs         = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor          = sharedPrefs.edit();
        // Data store from which the weather condition and the temperature are read later.
        pelteraData          = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

        // Marks setup as unfinished. Both callers set the flag back to true once scaling and text
        // sizing are done.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();
        time                = new Time();

        // Must be loaded before the createTextPaint calls below, since they read this field.
        DIGITAL_NORMAL_TYPEFACE  = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Regular.otf");

        // Square ARGB_8888 bitmap that receives every frame. A screenSize of 400 gives 400 × 400 ×
        // 4 = 640,000 bytes.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);

        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        // Fill paint for the optional color wash over the background. setupOptions later gives it
        // the background color at alpha 30.
        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);

        // Shared by the ambient rings, the ambient plates and the hand center dot. Its style and
        // color are changed before each of those uses.
        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setStrokeWidth(4.0f);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);


        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(2.0f);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        // Stroke paint for the twelve ambient tick lines in drawTicks. Its color is replaced by
        // setupOptions(AMBIENT_COLOR).
        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.digital_hour));
        tickPaint.setStrokeWidth(2.0f);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);

        analogCalendar = Calendar.getInstance();
        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";


        // Initializes background.
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        // Each text paint is created with the loaded typeface and its first color. The colors set
        // here are replaced when scaleAllImages calls setThemeOptions, which applies TEXT_COLOR to
        // them.
        datePaint = createTextPaint(resources.getColor(R.color.digital_date));
        datePaint.setColor(resources.getColor(R.color.digital_date));
        datePaint.setTextAlign(Paint.Align.CENTER);

        digitalHourPaint    = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalHour2Paint    = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHour2Paint.setColor(resources.getColor(R.color.digital_hour));
        digitalHour2Paint.setTextAlign(Paint.Align.CENTER);


        // Starts black. setupOptions(TEXT_COLOR) recolors it during scaleAllImages.
        digitalMinutePaint  = createTextPaint(resources.getColor(R.color.digital_minute));
        digitalMinutePaint.setColor(resources.getColor(R.color.black));

        digitalAmPmPaint    = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

        digitalSecondsPaint    = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

        digitalColonPaint   = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.black));

        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.black));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // SRC_ATOP replaces the color of every icon pixel with the filter color and keeps the
        // icon's alpha, so icons show as solid silhouettes. TEXT_COLOR and setColor later swap in
        // their own filter.
        PorterDuffColorFilter grayColorFilter =
                new PorterDuffColorFilter(resources.getColor(R.color.black),
                        PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(grayColorFilter);

        stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBatteryTextPaint   = createTextPaint(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.black));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(grayColorFilter);

        weatherTextPaint    = createTextPaint(resources.getColor(R.color.digital_weather));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.black));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(grayColorFilter);

        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandBitmapPaint.setFilterBitmap(true);

        clockHandTintBitmapPaint    = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandTintBitmapPaint.setFilterBitmap(true);

        colorSecondsTintBitmapPaint    = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);

        colorMinutesTintBitmapPaint    = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        colorHoursTintBitmapPaint    = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        colorHighlightTintBitmapPaint    = new Paint();
        colorHighlightTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorHighlightTintBitmapPaint.setFilterBitmap(true);

        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.black));
        numbersBitmapPaint.setFilterBitmap(true);


        // DST_IN keeps the face only where the mask bitmap is opaque, so drawing the mask last in
        // onDraw cuts the face to the mask's shape.
        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);

        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);

        // Saturation 0 turns a color into gray. shortcutBWPaint draws complication images in gray
        // while the ambient background is in use.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        shortcutBWPaint.setColorFilter(filter);

        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);


        complicationTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);


        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));


        // Stroke paints for the ranged-value rings: the full gray track and the value arc. The
        // stroke is 15 px in widget mode and 4 px otherwise.
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        if (isWidget) {
            compRangedValue1Paint.setStrokeWidth(15.0f);
        } else {
            compRangedValue1Paint.setStrokeWidth(4.0f);
        }
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if (isWidget) {
            compRangedValue2Paint.setStrokeWidth(15.0f);
        } else {
            compRangedValue2Paint.setStrokeWidth(4.0f);
        }
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);

        // Needs sharedPrefs, which is opened at the top of this method.
        setThemeColors();


        digitalCalendar     = Calendar.getInstance();
        date                = new Date();

        // Stored weather code, or -1 when none was saved.
        weatherCondition    = pelteraData.getInt("weatherCondition", -1);
        currentTemp         = "13°";
    }

    /**
     * Reads the nine theme colors from preferences, each falling back to a color resource. It only
     * fills the fields; setThemeOptions and setupOptions apply them to the paints.
     */
    private void setThemeColors() {
        backgroundColor    = sharedPrefs.getInt("backgroundColorPicker", context.getResources().getColor(R.color.dark_green));
        numbersColor       = sharedPrefs.getInt("numberColorPicker", context.getResources().getColor(R.color.white));
        secondsColor       = sharedPrefs.getInt("secondsColorPicker", context.getResources().getColor(R.color.light_green));
        minutesColor       = sharedPrefs.getInt("minutesColorPicker", context.getResources().getColor(R.color.dark_green));
        hoursColor         = sharedPrefs.getInt("hoursColorPicker", context.getResources().getColor(R.color.darkgreen));
        highlightColor     = sharedPrefs.getInt("highlightColorPicker", context.getResources().getColor(R.color.dark_yellow));
        textColor          = sharedPrefs.getInt("textColorPicker", context.getResources().getColor(R.color.white));
        textColor2         = sharedPrefs.getInt("textColor2Picker", context.getResources().getColor(R.color.black));
        ambientColor       = sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white));
    }


    /**
     * Applies one color to the paints named by optionType. The MULTIPLY filters multiply each
     * channel of a bitmap by the color, so white art becomes exactly the chosen color and black
     * stays black. For example, a gray pixel of 128 under pure red becomes (128, 0, 0). TEXT_COLOR
     * sets text colors directly and uses SRC_ATOP silhouettes for icons.
     */
    public void setupOptions(int optionType, int colorValue) {
        if (optionType == BACKGROUND_COLOR) {
            backgroundColorTintPaint.setColor(colorValue);
            // Alpha 30 of 255 makes the wash about 12% opaque, so the background art shows through
            // it.
            backgroundColorTintPaint.setAlpha(30);
        } else if (optionType == NUMBER_COLOR) {
            PorterDuffColorFilter numberColorFilter =
                    new PorterDuffColorFilter(colorValue,
                            PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(numberColorFilter);
        } else if (optionType == HANDS_COLOR) {
            PorterDuffColorFilter handsColorFilter =
                    new PorterDuffColorFilter(colorValue,
                            PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(handsColorFilter);
        } else if (optionType == SECONDS_COLOR) {
            PorterDuffColorFilter secondsColorFilter =
                    new PorterDuffColorFilter(colorValue,
                            PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(secondsColorFilter);
            // The seconds color is also used by the ranged-value arc and by the digital seconds
            // text.
            compRangedValue2Paint.setColor(colorValue);
            digitalSecondsPaint.setColor(colorValue);
        } else if (optionType == MINUTES_COLOR) {
            PorterDuffColorFilter minutesColorFilter =
                    new PorterDuffColorFilter(colorValue,
                            PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(minutesColorFilter);
        } else if (optionType == HOURS_COLOR) {
            PorterDuffColorFilter hoursColorFilter =
                    new PorterDuffColorFilter(colorValue,
                            PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(hoursColorFilter);
        } else if (optionType == HIGHLIGHT_COLOR) {
            PorterDuffColorFilter highlightColorFilter =
                    new PorterDuffColorFilter(colorValue,
                            PorterDuff.Mode.MULTIPLY);
            colorHighlightTintBitmapPaint.setColorFilter(highlightColorFilter);
        } else if (optionType == TEXT_COLOR) {
            digitalHourPaint.setColor(colorValue);
            digitalHour2Paint.setColor(colorValue);
            digitalMinutePaint.setColor(colorValue);
            digitalAmPmPaint.setColor(colorValue);
            digitalColonPaint.setColor(colorValue);
            watchBatteryTextPaint.setColor(colorValue);
            phoneBatteryTextPaint.setColor(colorValue);
            weatherTextPaint.setColor(colorValue);
            datePaint.setColor(colorValue);
            stepTextPaint.setColor(colorValue);
            complicationTextPaint.setColor(colorValue);
            complicationLongTextPaint.setColor(colorValue);

            PorterDuffColorFilter iconsColorFilter =
                    new PorterDuffColorFilter(colorValue,
                            PorterDuff.Mode.SRC_ATOP);
            watchBitmapPaint.setColorFilter(iconsColorFilter);
            phoneBitmapPaint.setColorFilter(iconsColorFilter);
            weatherBitmapPaint.setColorFilter(iconsColorFilter);
            // stepTextPaint also receives the icon filter. It draws step text, so the filter
            // recolors that text as well.
            stepTextPaint.setColorFilter(iconsColorFilter);

        } else if (optionType == AMBIENT_COLOR) {
            // In ambient mode the hand paint and the ambient tint paint get a MULTIPLY filter and
            // the ticks get the plain color. White hand art therefore appears in the ambient
            // color.
            PorterDuffColorFilter ambientColorFilter =
                    new PorterDuffColorFilter(colorValue,
                            PorterDuff.Mode.MULTIPLY);
            this.ambientColorTintPaint.setColorFilter(ambientColorFilter);

            tickPaint.setColor(colorValue);
            PorterDuffColorFilter ambientColorHandFilter =
                    new PorterDuffColorFilter(colorValue,
                            PorterDuff.Mode.MULTIPLY);
            this.clockHandBitmapPaint.setColorFilter(ambientColorHandFilter);
        }
    }

    /**
     * Drops any color filter from the hand paint, such as the ambient multiply, by replacing it
     * with a fresh white, bitmap-filtering paint.
     */
    private void resetHandsFilter() {
        this.clockHandBitmapPaint.reset();
        this.clockHandBitmapPaint = new Paint();
        this.clockHandBitmapPaint.setColor(Color.WHITE);
        this.clockHandBitmapPaint.setFilterBitmap(true);
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Re-reads the theme colors and applies them. HANDS_COLOR and AMBIENT_COLOR are not part of
     * it, so those paints keep whatever filter they had.
     */
    public void setThemeOptions() {
        setThemeColors();
        setupOptions(BACKGROUND_COLOR, backgroundColor);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(HIGHLIGHT_COLOR, highlightColor);
        setupOptions(TEXT_COLOR, textColor);
    }

    /**
     * Chooses colors from three preferences. "inAmbientMode" is tested before "isAlwaysAmbient";
     * within each, outline mode uses the single ambient color, grayscale mode uses white, and full
     * color mode uses the theme. When neither flag is set, the theme is used. Multiplying by white
     * leaves every pixel unchanged (255 × p / 255 = p), so grayscale mode shows the bitmap art in
     * its own colors.
     */
    public void setAmbientScreenColors() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)
                && sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
            // Outline mode colors all text and icons with the ambient color and also gives that
            // color to the seconds paints and the ambient filters.
            setColor(sharedPrefs.getInt("ambientColorPicker",context.getResources().getColor(R.color.white)));
            setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker",context.getResources().getColor(R.color.white)));
            setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker",context.getResources().getColor(R.color.white)));
            setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker",context.getResources().getColor(R.color.white)));
        } else if (sharedPrefs.getBoolean("inAmbientMode", false)
                && sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
            // Hand paint filters are cleared first so the white filters below start from a plain
            // paint.
            resetHandsFilter();

            setupOptions(BACKGROUND_COLOR, Color.WHITE);
            setupOptions(NUMBER_COLOR, Color.WHITE);
            setupOptions(SECONDS_COLOR, Color.WHITE);
            setupOptions(MINUTES_COLOR, Color.WHITE);
            setupOptions(HOURS_COLOR, Color.WHITE);
            setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
            setupOptions(TEXT_COLOR, Color.WHITE);

        } else if (sharedPrefs.getBoolean("inAmbientMode", false)
                && sharedPrefs.getInt("screenMode", 0) == FULL_COLOR_MODE) {
            resetHandsFilter();
            setThemeOptions();
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)
                && sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
            setColor(sharedPrefs.getInt("ambientColorPicker",context.getResources().getColor(R.color.white)));
            setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)
                && sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
            resetHandsFilter();

            setupOptions(BACKGROUND_COLOR, Color.WHITE);
            setupOptions(NUMBER_COLOR, Color.WHITE);
            // This always-ambient branch also sets HANDS_COLOR to white, which the inAmbientMode
            // grayscale branch above does not.
            setupOptions(HANDS_COLOR, Color.WHITE);
            setupOptions(SECONDS_COLOR, Color.WHITE);
            setupOptions(MINUTES_COLOR, Color.WHITE);
            setupOptions(HOURS_COLOR, Color.WHITE);
            setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
            setupOptions(TEXT_COLOR, Color.WHITE);

        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)
                && sharedPrefs.getInt("screenMode", 0) == FULL_COLOR_MODE) {
            resetHandsFilter();
            setThemeOptions();
        } else {
            resetHandsFilter();
            setThemeOptions();
        }
    }

    /**
     * Uses the typeface loaded in setupEverything, so calls made before it is loaded get a null
     * typeface.
     */
    private Paint createTextPaint(int textColor) {
        return createTextPaint(textColor, DIGITAL_NORMAL_TYPEFACE);
    }

    protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(defaultInteractiveColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Sets the base size of each text paint. Each size is given for a 300 px screen and scaled by
     * resetTextPaint: 23 on a 400 px screen becomes 23 × 400 / 300 ≈ 30.7 px. It relies on
     * scaleAllImages having set screenWidth.
     */
    public void setPaintTextSizes() {
        isRound = true;

        this.resetTextPaint(datePaint, 66, 15);
        this.resetTextPaint(digitalHourPaint, 110, 23);
        this.resetTextPaint(digitalHour2Paint, 110, 23);
        this.resetTextPaint(digitalMinutePaint, 60, 23);
        this.resetTextPaint(digitalAmPmPaint, 55, 11);
        this.resetTextPaint(digitalSecondsPaint, 45, 13);
        this.resetTextPaint(digitalColonPaint, 74, 27);
        this.resetTextPaint(watchBatteryTextPaint, 70, 18);
        this.resetTextPaint(phoneBatteryTextPaint, 70, 18);
        this.resetTextPaint(weatherTextPaint, 75, 18);
        this.resetTextPaint(stepTextPaint, 70, 18);

    }

    // Scales the text size relative to a 300 pixel wide screen; oldTextSize is not used.
    private synchronized void resetTextPaint(Paint paint, int oldTextSize, int newTextSize) {
        paint.setTextSize(newTextSize * (this.screenWidth / 300.0f));
    }


    /**
     * Gives all text paints and icon filters one color. Outline mode uses it so every label takes
     * the ambient color.
     */
    public void setColor(int color) {
        this.digitalHourPaint.setColor(color);
        this.digitalHour2Paint.setColor(color);
        this.digitalColonPaint.setColor(color);
        this.digitalMinutePaint.setColor(color);
        this.digitalAmPmPaint.setColor(color);
        this.digitalSecondsPaint.setColor(color);
        this.datePaint.setColor(color);
        this.watchBatteryTextPaint.setColor(color);
        this.phoneBatteryTextPaint.setColor(color);
        this.weatherTextPaint.setColor(color);
        this.stepTextPaint.setColor(color);
        this.complicationTextPaint.setColor(color);
        this.complicationLongTextPaint.setColor(color);

        PorterDuffColorFilter iconsColorFilter =
                new PorterDuffColorFilter(color,
                        PorterDuff.Mode.SRC_ATOP);

        // Sets the color filters of all icon bitmaps to color.
        this.watchBitmapPaint.setColorFilter(iconsColorFilter);
        this.phoneBitmapPaint.setColorFilter(iconsColorFilter);
        this.weatherBitmapPaint.setColorFilter(iconsColorFilter);
        this.stepTextPaint.setColorFilter(iconsColorFilter);
    }

    /**
     * Pads to two digits, so 7 becomes "07" and 42 stays "42".
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Calendar.AM_PM is 0 for the morning half, so 0 picks the AM text and any other value picks
     * PM.
     */
    private String getAmPmString(int amPm) {
        return amPm == 0 ? digital_mAmString : digital_mPmString;
    }


    /**
     * Rebuilds every image at the current screen size. drawClock stays false meanwhile, so a
     * concurrent onDraw draws only the black placeholder circle. setImageScale must come first,
     * because scaleImage multiplies by the scale it computes.
     */
    public void scaleAllImages() {
        drawClock = false;
        this.screenWidth = this.screenSize;
        this.screenHeight = this.screenSize;
        mCenterX = this.screenSize / 2.0f;
        mCenterY = this.screenSize / 2.0f;


        setImageScale(context.getResources(), R.drawable.watch_bg_mask);
        // Theme colors are applied first, and then the ambient rules may override them for the
        // current mode.
        setThemeOptions();
        setAmbientScreenColors();

        this.compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        this.compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        this.compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
        this.compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);


        // Layout as fractions of the screen. On a 400 px face the digital slot is centered at
        // (200, 76) in a 93.75 × 26 box, the date at (200, 320) in 140 × 28, and the watch and
        // step slots at (96, 200) and (304, 200) in 64 × 28 boxes.
        this.compXCenterArray.put(COMPLICATION_DIGITAL, this.screenWidth * 0.50f);
        this.compXCenterArray.put(COMPLICATION_DATE, this.screenWidth * 0.50f);
        this.compXCenterArray.put(COMPLICATION_WATCH, this.screenWidth * 0.24f);
        this.compXCenterArray.put(COMPLICATION_STEP, this.screenWidth * 0.76f);
        this.compYCenterArray.put(COMPLICATION_DIGITAL, this.screenHeight * 0.19f);
        this.compYCenterArray.put(COMPLICATION_DATE, this.screenHeight * 0.80f);
        this.compYCenterArray.put(COMPLICATION_WATCH, this.screenHeight * 0.50f);
        this.compYCenterArray.put(COMPLICATION_STEP, this.screenHeight * 0.50f);
        this.compWidthArray.put(COMPLICATION_DIGITAL, this.screenWidth * 0.234375f);
        this.compWidthArray.put(COMPLICATION_DATE, this.screenWidth * 0.35f);
        this.compWidthArray.put(COMPLICATION_WATCH, this.screenWidth * 0.16f);
        this.compWidthArray.put(COMPLICATION_STEP, this.screenWidth * 0.16f);
        this.compHeightArray.put(COMPLICATION_DIGITAL, this.screenHeight * 0.065f);
        this.compHeightArray.put(COMPLICATION_DATE, this.screenHeight * 0.07f);
        this.compHeightArray.put(COMPLICATION_WATCH, this.screenHeight * 0.07f);
        this.compHeightArray.put(COMPLICATION_STEP, this.screenHeight * 0.07f);

        // Every drawable is decoded at its own size and multiplied by scale, so all art keeps the
        // proportions it has relative to the mask drawable.
        backgroundBitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_background), this.screenWidth, false);

        background2Bitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_background_2), this.screenWidth, false);

        background3Bitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_background_3), this.screenWidth, false);

        chromeBitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_background_chrome), this.screenWidth, false);

        chromeColorBitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_background_chrome_color), this.screenWidth, false);

        ticksBitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_background_ticks), this.screenWidth, false);

        numbersBitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_numbers), this.screenWidth, false);

        numbersSmallBitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_numbers_small), this.screenWidth, false);

        plateBitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_plate), this.screenWidth, false);

        digitalPlateBitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_digital), this.screenWidth, false);

        datePlateBitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_date), this.screenWidth, false);

        plateAmbientBitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_plate_ambient), this.screenWidth, false);

        digitalAmbientPlateBitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_digital_ambient), this.screenWidth, false);

        dateAmbientPlateBitmap = scaleImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.watch_bg_date_ambient), this.screenWidth, false);

        centerBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_hand_center), this.screenWidth,
                false);

        hourHandBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_hand_hour), this.screenWidth,
                false);

        minuteHandBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_hand_minute), this.screenWidth,
                false);

        hourHandColorBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_hand_hour_color), this.screenWidth,
                false);

        minuteHandColorBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_hand_minute_color), this.screenWidth,
                false);

        secondHandBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_hand_second), this.screenWidth,
                false);

        secondHandColorBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_hand_second_color), this.screenWidth,
                false);


        hourHandAmbientBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_hand_hour_ambient), this.screenWidth,
                false);

        minuteHandAmbientBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_hand_minute_ambient), this.screenWidth,
                false);

        hourHandShadowBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_hand_hour_shadow), this.screenWidth,
                false);

        minuteHandShadowBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_hand_minute_shadow), this.screenWidth,
                false);

        secondHandShadowBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_hand_second_shadow), this.screenWidth,
                false);

        // The watch frame around the face is needed only for the widget composite, so only widget
        // mode loads it.
        if (this.isWidget) {
            this.setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        }

        watchIconBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_ic_watch), this.screenWidth,
                false);

        phoneIconBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_ic_phone), this.screenWidth,
                false);

        stepCounterBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_ic_step_counter), this.screenWidth,
                false);

        // Loads the weather icon and temperature text. setWeather also toggles drawClock and
        // leaves it true.
        setWeather();

        canvasMaskBitmap = scaleImage(BitmapFactory
                        .decodeResource(context.getResources(),
                                R.drawable.watch_bg_mask), this.screenWidth,
                false);

        // Base shadow offsets of 6 × 9 px for the hour and minute hands and 8 × 12 px for the
        // seconds hand, at the mask drawable's native size.
        hourShadowX = 6.0f * this.scale;
        hourShadowY = 9.0f * this.scale;

        minuteShadowX = 6.0f * this.scale;
        minuteShadowY = 9.0f * this.scale;

        secondShadowX = 8.0f * this.scale;
        secondShadowY = 12.0f * this.scale;

        // Images are ready, so onDraw may paint the full face again.
        this.drawClock = true;
    }

    /**
     * Decodes the mask only to measure its width and then frees it. An 800 px mask on a 400 px
     * screen gives a scale of 0.5. The backgroundBitmap field is borrowed here and replaced later
     * in scaleAllImages.
     */
    private void setImageScale(Resources resources, int resourceName) {
        Log.d(TAG, "setImageScale()");
        this.backgroundBitmap = BitmapFactory.decodeResource(resources, resourceName);
        this.scale = (float) this.screenWidth / this.backgroundBitmap.getWidth();

        Log.d(TAG, "screenWidth:" + this.screenWidth);
        Log.d(TAG, "backgroundBitmap.getWidth():" + this.backgroundBitmap.getWidth());
        Log.d(TAG, "Image Scale:" + this.scale);

        recycleBitmap(this.backgroundBitmap);
    }

    /**
     * Scales both sides by this.scale. The screenWidth argument only matters when onlyIfWider is
     * true, in which case a bitmap at most screenWidth + 1 wide is returned unscaled. An 800 × 600
     * bitmap at scale 0.5 becomes 400 × 300; fractional sizes are truncated by the int cast.
     */
    private Bitmap scaleImage(Bitmap bitmap, int screenWidth, boolean onlyIfWider) {

        if (onlyIfWider) {
            return bitmap.getWidth() > screenWidth + 1 ? Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * this.scale), (int) (bitmap.getHeight() * this.scale), true) : bitmap ;
        } else {
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * this.scale), (int) (bitmap.getHeight() * this.scale), true);
        }
    }


    /**
     * Frees the images and rebuilds them in widget mode so that the watch frame is loaded and a
     * widget composite is drawn. It then leaves widget mode and marks the object as a live
     * wallpaper.
     */
    public void resetEverything() {
        this.recycleAllBitmaps();
        this.setWidget(true);
        this.createWatchWidget();
        this.setWidget(false);
        this.setLiveWallpaper(true);
    }

    /**
     * centerX is the x center of the watch, and it is replaced by half the canvas width unless
     * wallpaperSize is 0. wallpaperPlacement 2 is top, 3 is middle and anything else is
     * bottom. Example with a 2000 px canvas and a 600 px frame: top is 50 + 300 = 350, middle is
     * 1320 - 300 = 1020, and bottom is 2000 - 280 - 300 = 1420. emptyWatch must already be loaded,
     * which happens only in widget mode.
     */
    public void setLiveWallpaper(Canvas canvas, float centerX) {
        if (canvas != null) {
            try {
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0)
                    centerX = canvas.getWidth() / 2;

                float centerY;
                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) //Top
                    centerY = canvas.getHeight() * 0.025f + this.emptyWatch.getHeight() / 2;
                    else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) //Middle
                        centerY = canvas.getHeight() * 0.660f - this.emptyWatch.getHeight() / 2;
                    else //Bottom
                        centerY = canvas.getHeight() - canvas.getHeight() * 0.14f - this.emptyWatch.getHeight() / 2;

                // The face is drawn first and the frame on top of it, both centered on the same
                // point, so the frame art overlaps the face's edge.
                canvas.drawBitmap(palletBitmap, centerX - palletBitmap.getWidth() / 2, centerY - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
                canvas.drawBitmap(emptyWatch, centerX - emptyWatch.getWidth() / 2, centerY - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();

                this.recycleAllBitmaps();
                this.setWidget(true);
                this.createWatchWidget();
                this.setWidget(false);
                this.setLiveWallpaper(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Caps the widget bitmap at the shorter display side, using smaller(). Example: a 1080 x 2340
     * display with a 560 px widget bitmap returns the bitmap unscaled, while a 480 px short side
     * scales it to 480 x 480. widgetBitmap is created only by onDraw in widget mode. An
     * OutOfMemoryError while scaling returns null.
     */
    public Bitmap getWidgetBitmap() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        Bitmap bitmap = null;
        int widgetWidth = this.widgetBitmap.getWidth();
        // The test is strictly greater, so a short side equal to the widget width still goes
        // through createScaledBitmap at the same size.
        if (smaller(screenWidth, screenHeight) > widgetWidth) {
            bitmap = this.widgetBitmap;
        } else {
            try {
                bitmap = Bitmap.createScaledBitmap(this.widgetBitmap, smaller(screenWidth, screenHeight), smaller(screenWidth, screenHeight), true);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Picks one of eight frame drawables by index 0 to 7 and sizes it from screenSize × 1.48,
     * which is 592 for a 400 px face, through Utils.getBitmapFromResource. Any other index keeps
     * the previous frame. In widget mode onDraw calls this on every frame.
     */
    public void setupWidgetImage(int widgetImage) {
        switch(widgetImage) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, this.screenSize * 1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, this.screenSize * 1.48f);
            break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, this.screenSize * 1.48f);
            break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, this.screenSize * 1.48f);
            break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, this.screenSize * 1.48f);
            break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, this.screenSize * 1.48f);
            break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, this.screenSize * 1.48f);
            break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, this.screenSize * 1.48f);
            break;
        }
    }

    /**
     * Returns null when scaling fails, so callers have to check the result.
     */
    private Bitmap resizeBitmap(Bitmap image, int maxWidth, int maxHeight) {
        try {
            return Bitmap.createScaledBitmap(image, maxWidth, maxHeight, true);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws twelve radial lines, one per hour, for the ambient face. The inner radius is the
     * center minus 50 px on faces larger than 300 px and minus 10 px otherwise; on a 400 px face
     * the ticks run from radius 150 to 200.
     */
    private void drawTicks(Canvas canvas) {
        float innerTickRadius;
        if (this.screenSize > 300) {
            innerTickRadius = this.mCenterX - 50.0f;
        } else {
            innerTickRadius = this.mCenterX - 10.0f;
        }
        float outerTickRadius = this.mCenterX;
        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {

            // Each tick is 30° further on. Using sin for x and -cos for y puts index 0 at twelve
            // o'clock and index 3 at three o'clock.
            double tickRot = (float)((Math.PI * 2) * tickIndex / 12.0f);

            float innerX = (float)Math.sin(tickRot) * innerTickRadius;
            float innerY = (float)-Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float)-Math.cos(tickRot) * outerTickRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY,  mCenterX + outerX,  mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Draws one frame into palletBitmap and then publishes it. In order: background and
     * complications, hands, mask, and then the widget composite or the ImageView update.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }
        final long timeMs = System.currentTimeMillis();

        this.analogCalendar.setTimeInMillis(timeMs);
        this.time.setToNow();

        // Widgets get no time broadcasts and no refresh loop, so weather, frame, colors and time
        // zones are reloaded on every widget frame.
        if (this.isWidget) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }

        // While images are being rebuilt only a black disk is drawn. With isWatchfaceReady false
        // nothing is drawn and the previous frame stays.
        if (drawClock) {
            if (isWatchfaceReady) {
                drawBackground(this.canvas);
                drawAnalog(this.canvas, this.time);
            }
        } else {
            this.canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, this.backgroundPaint);
        }

        // The mask is applied last so it also clips the hands and complications. Any failure
        // drawing it is logged and the frame is kept unmasked.
        try{
            this.canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException noPointer) {
            noPointer.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new composite is made each widget frame, 1.4 times the face size: 560 px for a 400 px
        // face. The 592 px frame is centered on it, so 16 px of frame are cut off on each side.
        if (isWidget) {
            this.widgetBitmap = Bitmap.createBitmap((int)(screenSize * 1.4), (int)(screenSize * 1.4), Bitmap.Config.ARGB_8888);
            Canvas widgetCanvas = new Canvas(this.widgetBitmap);
            widgetCanvas.drawBitmap(palletBitmap, widgetCanvas.getWidth() / 2 - palletBitmap.getWidth() / 2, widgetCanvas.getHeight() / 2 - palletBitmap.getHeight() / 2, this.backgroundBitmapPaint);
            widgetCanvas.drawBitmap(emptyWatch, widgetCanvas.getWidth() / 2 - emptyWatch.getWidth() / 2, widgetCanvas.getHeight() / 2 - emptyWatch.getHeight() / 2, this.backgroundBitmapPaint);
        } else {
            // Live wallpapers take palletBitmap through setLiveWallpaper(Canvas, float), so only
            // the plain face case updates the ImageView.
            if (!isLiveWallpaper) {
                if (this.imageView != null) {
                    this.imageView.setImageBitmap(palletBitmap);
                }
            }
        }
    }

    /**
     * Uses the outline ambient background only in outline mode, when either "inAmbientMode" or
     * "isAlwaysAmbient" is set. All other cases use the full background. drawAmbient records the
     * choice for the complication and plate drawing in the same frame.
     */
    private void drawBackground(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)
                && sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
            this.drawAmbient = true;
            this.backgroundAmbient(canvas);
        } else if (sharedPrefs.getBoolean("inAmbientMode", false)
                && sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE) {
            this.drawAmbient = false;
            this.backgroundNonAmbient(canvas);
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)
                && sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
            this.drawAmbient = true;
            this.backgroundAmbient(canvas);
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)
                && sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE) {
            this.drawAmbient = false;
            this.backgroundNonAmbient(canvas);
        } else {
            this.drawAmbient = false;
            this.backgroundNonAmbient(canvas);
        }
    }

    /**
     * Outline face: black disk, two rings at 78% and 87% of the radius (156 and 174 px on a 400 px
     * face), then the complications, then the ticks on top.
     */
    private void backgroundAmbient(Canvas canvas) {
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);

        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        // The rings are set to white. Under the AMBIENT_COLOR multiply filter set by setupOptions,
        // white comes out in the ambient color.
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.78f, ambientColorTintPaint);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.87f, ambientColorTintPaint);

        if (this.drawComps()) {
            this.drawDigital(canvas, System.currentTimeMillis());
        }
        this.drawTicks(canvas);
    }

    /**
     * Full face, drawn in layers from back to front: rotating background, optional color wash,
     * optional small numbers, complications, second background layer, ticks in the hand color,
     * chrome, chrome in the highlight color, third background layer, and numbers.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        // The angle advances only when animation is on, outside ambient, outside widget mode and
        // outside always-ambient. Otherwise the background is drawn at the last angle, which is 0
        // if it never advanced.
        if (!sharedPrefs.getBoolean("inAmbientMode", false)
                && sharedPrefs.getBoolean("isAnimated", false)
                && !isWidget
                && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            // Canvas rotation is clockwise for positive degrees, so the decreasing angle turns the
            // background counterclockwise. At the default speed of 5 a full turn takes 72 frames.
            setBackgroundRotateDegree(sharedPrefs.getInt("animationSpeed", 5));
            canvas.save();
            canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);
            canvas.restore();
        }

        if (sharedPrefs.getBoolean("isBackgroundSwitch", false)) {
            // The wash covers 86.5% of the radius, 173 px on a 400 px face, and leaves the outer
            // ring of the background untinted.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.865f, backgroundColorTintPaint);
        }

        // With this preference unset the small numbers are skipped, while drawNumbers defaults the
        // same preference to true and draws the large numbers.
        if (sharedPrefs.getBoolean("isNumbersSwitch", false)) {
            canvas.drawBitmap(numbersSmallBitmap,
                    canvas.getWidth() / 2 - numbersSmallBitmap.getWidth() / 2,
                    canvas.getHeight() / 2 - numbersSmallBitmap.getHeight() / 2,
                    colorHighlightTintBitmapPaint);
        }

        if (this.drawComps()) {
            this.drawDigital(canvas, System.currentTimeMillis());
        }
        canvas.drawBitmap(background2Bitmap, 0, 0, backgroundBitmapPaint);
        canvas.drawBitmap(ticksBitmap, canvas.getWidth() / 2 - ticksBitmap.getWidth() / 2, canvas.getHeight() / 2 - ticksBitmap.getHeight() / 2, this.clockHandTintBitmapPaint);
        canvas.drawBitmap(chromeBitmap, 0, 0, backgroundBitmapPaint);
        canvas.drawBitmap(chromeColorBitmap, 0, 0, colorHighlightTintBitmapPaint);

        canvas.drawBitmap(background3Bitmap, 0, 0, backgroundBitmapPaint);
        this.drawNumbers(canvas);
    }

    /**
     * Builds the path under the app's data directory as
     * icons/<prefix>_COMPLICATION_<slot>_icon.png and decodes it as ARGB_8888. A missing or
     * unreadable file gives null, and an id without a matching file name ends in the caught
     * exception and also returns null.
     */
    private Bitmap getIcon(int complicationId) {
        File dataDirectorySource = new File(Environment.getDataDirectory()+"/data/"+context.getPackageName()+"/icons/");
        File imageFile = null;
        String[] parts = SHARED_PREF_NAME.split("_");
        if (complicationId == COMPLICATION_DIGITAL) {
            imageFile = new File(dataDirectorySource + "/" +  parts[0] + "_COMPLICATION_DIGITAL_icon.png");
        } else if (complicationId == COMPLICATION_DATE) {
            imageFile = new File(dataDirectorySource + "/" +  parts[0] + "_COMPLICATION_DATE_icon.png");
        } else if (complicationId == COMPLICATION_WATCH) {
            imageFile = new File(dataDirectorySource + "/" +  parts[0] + "_COMPLICATION_WATCH_icon.png");
        } else if (complicationId == COMPLICATION_PHONE) {
            imageFile = new File(dataDirectorySource + "/" +  parts[0] + "_COMPLICATION_PHONE_icon.png");
        } else if (complicationId == COMPLICATION_WEATHER) {
            imageFile = new File(dataDirectorySource + "/" +  parts[0] + "_COMPLICATION_WEATHER_icon.png");
        } else if (complicationId == COMPLICATION_STEP) {
            imageFile = new File(dataDirectorySource + "/" +  parts[0] + "_COMPLICATION_STEP_icon.png");
        }
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new  BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Fits the bitmap inside a maxWidth square and keeps its aspect ratio. A 200 × 100 bitmap with
     * maxWidth 50 gets ratio min(0.25, 0.5) = 0.25 and becomes 50 × 25. On a null bitmap or any
     * failure the input is returned unchanged.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float maxWidth, boolean filter) {
        try {
            float ratio = Math.min( maxWidth / bitmap.getWidth(), maxWidth / bitmap.getHeight());
            int width = Math.round(ratio * bitmap.getWidth());
            int height = Math.round(ratio * bitmap.getHeight());

            return Bitmap.createScaledBitmap(bitmap, width, height, filter);
        } catch (NullPointerException nullPointer) {
            nullPointer.printStackTrace();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Returns a window of at most maxCharacterCount characters starting at startCharacter. For
     * "Meeting at noon" with maximum 7, start 3 gives "ting at", and start 10 runs past the end
     * and gives " noon". Strings that already fit are returned whole, and an index error returns
     * the full string.
     */
    private String getTickerText(String completeString, int startCharacter, int maxCharacterCount) {
        try {
            // Uses the startCharacter to get the visible part of the string, this allows the
            // scroll effect of the long strings.
            if (completeString.length() > maxCharacterCount) {
                int endIndex = startCharacter + maxCharacterCount;
                if (endIndex < completeString.length()) {
                    completeString = completeString.substring(startCharacter, startCharacter + maxCharacterCount);
                } else {
                    endIndex = completeString.length();
                    completeString = completeString.substring(startCharacter, endIndex);
                }
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return completeString;
    }

    /**
     * Moves the window one character only on frames where the refresh counter is 0, and wraps to 0
     * after the last index. For a 15-character text, 14 becomes 0.
     */
    private int setStartCharacter(String completeString, int value, int refreshStatus) {
        if (refreshStatus == 0) {
            if (value < completeString.length() - 1) {
                value = value + 1;
            } else {
                value = 0;
            }
        }
        return value;
    }

    /**
     * Shrinks the paint by 1 px per step until the text fits maxWidth, and leaves the final size
     * on the paint as well as returning it. Text measuring 90 px at size 20 against 80 px ends
     * near size 17, since the width scales about linearly with size. The size is never raised, so
     * callers reset it first.
     */
    private float resizePaintTextSize(String tickerText, float maxWidth, Paint paint) {
        float textSize = paint.getTextSize();
        boolean lengthFound = false;

        while (!lengthFound) {
            if (paint.measureText(tickerText) > maxWidth) {
                textSize = textSize - 1.0f;
            } else {
                lengthFound = true;
            }
            paint.setTextSize(textSize);
        }
        return textSize;
    }

    /**
     * Draws one slot. Each slot either shows its built-in content or, when its "isThirdPartyComp"
     * preference is set, a "_DATA" string split on underscores: [0] icon flag, [1] text, [2] short
     * text, [3] to [5] value, range start and range end, and [6] long-text flag. With fewer than
     * seven fields, the text stays empty and nothing is drawn.
     */
    private void drawComplications(int complicationId, Bitmap icon, String line1, String line2, Canvas canvas) {
        float maxWidth = this.compWidthArray.get(complicationId);
        float maxHeight = this.compHeightArray.get(complicationId);
        float x = this.compXCenterArray.get(complicationId);
        float y = this.compYCenterArray.get(complicationId);

        // COMPLICATION_PHONE and COMPLICATION_WEATHER have no case of their own; the phone battery
        // and the weather are drawn inside the watch and step cases.
        switch(complicationId) {
            // Built-in digital clock: plate, hours:minutes, then seconds and AM/PM to the right of
            // the time.
            case COMPLICATION_DIGITAL:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                        if (this.drawAmbient) {
                            // The plate center is 20.08% of the height from the top, about 80 px
                            // on a 400 px face, slightly below the slot center of 19%.
                            canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.20078126f - digitalAmbientPlateBitmap.getHeight() / 2, this.ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() / 2 - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.20078126f - digitalPlateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                        }

                        // The digital time uses its own calendar, so it can show a different time
                        // zone than the hands.
                        final long timeMs = System.currentTimeMillis();
                        this.digitalCalendar.setTimeInMillis(timeMs);
                        this.date.setTime(timeMs);

                        String secondText = formatTwoDigitNumber(this.digitalCalendar.get(Calendar.SECOND));

                        String hourText;
                        if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            hourText = formatTwoDigitNumber(this.digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            // Calendar.HOUR runs 0 to 11, so 0 is shown as 12: half past midnight
                            // gives "12:30". The 12-hour hour is not padded, so nine o'clock gives
                            // "9".
                            int hour = this.digitalCalendar.get(Calendar.HOUR);
                            if (hour == 0) {
                                hour = 12;
                            }
                            hourText = String.valueOf(hour);
                        }
                        String minuteText = formatTwoDigitNumber(this.digitalCalendar.get(Calendar.MINUTE));
                        String timeText = hourText + DIGITAL_COLON_STRING + minuteText;
                        // The time is moved left by 60% of the AM/PM width so that the time and
                        // its suffix sit together around the slot center. The baseline is 35% of
                        // the text size below the center, so the digits look vertically centered.
                        canvas.drawText(timeText, x - this.digitalAmPmPaint.measureText(getAmPmString(this.digitalCalendar.get(Calendar.AM_PM))) * 0.60f, y + this.digitalHourPaint.getTextSize() * 0.35f, this.digitalHourPaint);

                        // Seconds are drawn only when the face is interactive and not a widget,
                        // since neither ambient frames nor widgets are redrawn every second.
                        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
                            canvas.drawText(secondText, x + this.digitalHourPaint.measureText(timeText) / 2.0f + this.digitalSecondsPaint.measureText(secondText) * 0.30f, y - this.digitalSecondsPaint.getTextSize() * 0.10f, this.digitalSecondsPaint);
                        }

                        // The AM/PM suffix appears only in 12-hour mode.
                        if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            canvas.drawText(getAmPmString(this.digitalCalendar.get(Calendar.AM_PM)), x + this.digitalHourPaint.measureText(timeText) / 2.0f + this.digitalAmPmPaint.measureText(getAmPmString(this.digitalCalendar.get(Calendar.AM_PM))) * 0.30f, y + this.digitalHourPaint.getTextSize() * 0.35f, this.digitalAmPmPaint);
                        }
                    }
                } else {
                    // Third-party data for the top slot.
                    String complicationData = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA","");
                    String[] parts = complicationData.split("_");
                    boolean isAnIcon = false;
                    boolean isLongText = false;
                    String typeData = "";
                    String shortText = "";
                    // Fields are read only when all seven are present, so a short or empty string
                    // leaves the empty defaults that draw nothing.
                    if (parts.length >= 7) {
                        isAnIcon = Boolean.parseBoolean(parts[0]);
                        isLongText = Boolean.parseBoolean(parts[6]);
                        typeData = parts[1];
                        shortText = parts[2];
                    }

                    // drawDigital passes null for icon. So when the icon flag is off there is no
                    // bitmap, and the text-only layouts are used.
                    Bitmap iconBitmap = null;
                    if (isAnIcon) {
                        iconBitmap = getIcon(complicationId);
                    } else {
                        iconBitmap = icon;
                    }

                    // TYPE-ICON centers the icon alone, scaled to 1.5 times the slot height: 39 px
                    // on a 400 px face.
                    if (typeData.equals("TYPE-ICON") && iconBitmap != null) {
                        if (this.drawAmbient) {
                            canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.20078126f - digitalAmbientPlateBitmap.getHeight() / 2, this.ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() / 2 - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.20078126f - digitalPlateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                        }
                        if (iconBitmap != null) {
                            iconBitmap = this.scaleBitmap(iconBitmap, maxHeight * 1.5f, true);
                            canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.weatherBitmapPaint);
                        }
                    } else if (typeData.equals("TYPE-SMALL-IMAGE") && iconBitmap != null) {
                        if (this.drawAmbient) {
                            canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.20078126f - digitalAmbientPlateBitmap.getHeight() / 2, this.ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() / 2 - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.20078126f - digitalPlateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                        }
                        if (iconBitmap != null) {
                            // Small images fit a square of 12% of the screen width, 48 px on a 400
                            // px face. A short text of "1" keeps that size, and any other value
                            // uses 75% of it (36 px).
                            float maxImageWidth = this.screenWidth * 0.12003001f;

                            if (shortText.equals("1")) {
                                iconBitmap = this.scaleBitmap(iconBitmap, maxImageWidth, true);
                            } else {
                                iconBitmap = this.scaleBitmap(iconBitmap, maxImageWidth * 0.75f, true);
                            }

                            if (this.drawAmbient) {
                                canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.shortcutPaint);
                            }
                        }
                    } else if (isLongText) {
                        // Long text scrolls as a ticker: 7 visible characters next to an icon, 10
                        // without one. It scrolls only when longer than that and not in widget
                        // mode, where frames are not drawn continuously.
                        if (this.drawAmbient) {
                            canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.20078126f - digitalAmbientPlateBitmap.getHeight() / 2, this.ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() / 2 - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.20078126f - digitalPlateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                        }
                        // Left alignment makes the ticker start at the box's left edge. The side
                        // slots set center alignment on this paint before they use it.
                        complicationLongTextPaint.setTextAlign(Paint.Align.LEFT);
                        if (iconBitmap != null) {
                            iconBitmap = this.scaleBitmap(iconBitmap, maxHeight, true);
                            // The text starts just past the icon, 95% of the icon width from the
                            // box's left edge, and the icon is centered 40% of the box width left
                            // of the center.
                            canvas.drawText(getTickerText(typeData, digitalStartValue, 7),                                      x - maxWidth / 2.0f + iconBitmap.getWidth() * 0.95f, y + complicationLongTextPaint.getTextSize() * 0.36f, complicationLongTextPaint);
                            if (typeData.length() > 7 && !isWidget) {
                                digitalStartValue = setStartCharacter(typeData, digitalStartValue, digitalLongTextRefresh);
                                digitalLongTextRefresh = updateLongTextRefresh(digitalLongTextRefresh);
                            }
                            canvas.drawBitmap(iconBitmap, x - maxWidth * 0.40f - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.watchBitmapPaint);
                        } else {
                            canvas.drawText(getTickerText(typeData, digitalStartValue, 10),                                     x - maxWidth / 2.0f, y + complicationLongTextPaint.getTextSize() * 0.36f, complicationLongTextPaint);
                            if (typeData.length() > 10 && !isWidget) {
                                digitalStartValue = setStartCharacter(typeData, digitalStartValue, digitalLongTextRefresh);
                                digitalLongTextRefresh = updateLongTextRefresh(digitalLongTextRefresh);
                            }
                        }
                    } else {
                            // Plain text fallback: with an icon, text sits to the right of the
                            // center and the icon to its left; without one, the text and the short
                            // text form two centered lines.
                            if (typeData.length() >= 1) {
                                if (this.drawAmbient) {
                                    canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.20078126f - digitalAmbientPlateBitmap.getHeight() / 2, this.ambientColorTintPaint);
                                } else {
                                    canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() / 2 - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.20078126f - digitalPlateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                                }
                                // When the icon flag is set the file is read again here, the same
                                // file that was read above.
                                if (isAnIcon) {
                                    iconBitmap = getIcon(complicationId);
                                }
                                if (iconBitmap != null) {
                                    iconBitmap = this.scaleBitmap(iconBitmap, maxHeight, true);
                                    // Each size starts again from a base of 18 (for a 300 px
                                    // screen) before it is shrunk to fit, because
                                    // resizePaintTextSize can only make text smaller.
                                    this.resetTextPaint(this.digitalHour2Paint, 110, 18);
                                    this.resizePaintTextSize(typeData, maxWidth, this.digitalHour2Paint);
                                    canvas.drawText(typeData, x + iconBitmap.getWidth() * 0.40f + iconBitmap.getWidth() * 0.20f, y + canvas.getHeight() * 0.025f, this.digitalHour2Paint);
                                    canvas.drawBitmap(iconBitmap, x - this.digitalHour2Paint.measureText(typeData) / 2.0f - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.watchBitmapPaint);
                                } else {
                                    this.resetTextPaint(this.digitalHour2Paint, 110, 18);
                                    this.resizePaintTextSize(typeData, maxWidth, this.digitalHour2Paint);
                                    canvas.drawText(typeData, x, y - canvas.getHeight() * 0.01f, this.digitalHour2Paint);

                                    this.resizePaintTextSize(shortText, maxWidth, this.digitalHour2Paint);
                                    canvas.drawText(shortText, x, y + canvas.getHeight() * 0.046f, this.digitalHour2Paint);
                                }
                            }
                    }
                }
                break;
            case COMPLICATION_DATE:
                // Built-in date slot: plate centered at 78.83% of the height, then two date lines
                // from setDateStrings.
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    if (sharedPrefs.getBoolean("isDateSwitch", true)) {
                        if (this.drawAmbient) {
                            canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.78828126f - dateAmbientPlateBitmap.getHeight() / 2, this.ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(datePlateBitmap, canvas.getWidth() / 2 - datePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.78828126f - datePlateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                        }

                        // Rebuilds the date text on every frame through DateFormatter.
                        this.setDateStrings();

                        // When either string changes, the size restarts at 17 and is shrunk for
                        // each changed line in turn, so both lines share one size. On the first
                        // frame both caches are empty, so both lines are measured.
                        if (!this.dateString1.equals(tempDate1) || !this.dateString2.equals(tempDate2)) {
                            this.resetTextPaint(datePaint, 66, 17);
                        }
                        if (!this.dateString1.equals(tempDate1)) {
                            resizePaintTextSize(this.dateString1, maxWidth, datePaint);
                            tempDate1 = this.dateString1;
                        }
                        if (!this.dateString2.equals(tempDate2)) {
                            resizePaintTextSize(this.dateString2, maxWidth, datePaint);
                            tempDate2 = this.dateString2;
                        }
                        // The first line's baseline is 0.3 text heights above the slot center and
                        // the second line's is 0.8 below it, so the pair sits around the center.
                        canvas.drawText(this.dateString1, x, y - datePaint.getTextSize() * 0.3f, this.datePaint);
                        canvas.drawText(this.dateString2, x, y + datePaint.getTextSize() * 0.8f, this.datePaint);
                    }
                } else {
                    // Third-party data for the bottom slot, using the same seven-field format as
                    // the top slot.
                    String complicationData = sharedPrefs.getString("COMPLICATION_DATE_DATA","");
                    String[] parts = complicationData.split("_");
                    boolean isAnIcon = false;
                    boolean isLongText = false;
                    String typeData = "";
                    String shortText = "";
                    if (parts.length >= 7) {
                        isAnIcon = Boolean.parseBoolean(parts[0]);
                        isLongText = Boolean.parseBoolean(parts[6]);
                        typeData = parts[1];
                        shortText = parts[2];
                    }
                    Bitmap iconBitmap = null;
                    if (isAnIcon) {
                        iconBitmap = getIcon(complicationId);
                    } else {
                        iconBitmap = icon;
                    }
                    if (typeData.equals("TYPE-ICON") && iconBitmap != null) {
                        if (this.drawAmbient) {
                            canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.78828126f - dateAmbientPlateBitmap.getHeight() / 2, this.ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(datePlateBitmap, canvas.getWidth() / 2 - datePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.78828126f - datePlateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                        }
                        if (iconBitmap != null) {
                            iconBitmap = this.scaleBitmap(iconBitmap, maxHeight * 1.5f, true);
                            canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.weatherBitmapPaint);
                        }
                    } else if (typeData.equals("TYPE-SMALL-IMAGE") && iconBitmap != null) {
                        if (this.drawAmbient) {
                            canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.78828126f - dateAmbientPlateBitmap.getHeight() / 2, this.ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(datePlateBitmap, canvas.getWidth() / 2 - datePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.78828126f - datePlateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                        }
                        if (iconBitmap != null) {
                            float maxImageWidth = this.screenWidth * 0.12003001f;
                            if (shortText.equals("1")) {
                                iconBitmap = this.scaleBitmap(iconBitmap, maxImageWidth, true);
                            } else {
                                iconBitmap = this.scaleBitmap(iconBitmap, maxImageWidth * 0.75f, true);
                            }
                            if (this.drawAmbient) {
                                canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.shortcutPaint);
                            }
                        }
                    } else if (isLongText) {
                        if (this.drawAmbient) {
                            canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.78828126f - dateAmbientPlateBitmap.getHeight() / 2, this.ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(datePlateBitmap, canvas.getWidth() / 2 - datePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.78828126f - datePlateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                        }
                        complicationLongTextPaint.setTextAlign(Paint.Align.LEFT);
                        // The ticker box width is 35% of the canvas height, the same as the slot
                        // width on a square face. The ticker shows 14 characters next to an icon
                        // and 15 without one.
                        float width = canvas.getHeight() * 0.35f;

                        if (iconBitmap != null) {
                            iconBitmap = this.scaleBitmap(iconBitmap, maxHeight, true);
                            canvas.drawText(getTickerText(typeData, dateStartValue, 14),
                                    x - width / 2.0f + iconBitmap.getWidth() * 0.95f,
                                    y + complicationLongTextPaint.getTextSize() * 0.36f, this.complicationLongTextPaint);
                            if (typeData.length() > 14 && !isWidget) {
                                dateStartValue = setStartCharacter(typeData, dateStartValue, dateLongTextRefresh);
                                dateLongTextRefresh = updateLongTextRefresh(dateLongTextRefresh);
                            }
                            canvas.drawBitmap(iconBitmap, x - width * 0.40f - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.watchBitmapPaint);
                        } else {
                            canvas.drawText(getTickerText(typeData, dateStartValue, 15),
                                    x - width / 2.0f, y + complicationLongTextPaint.getTextSize() * 0.36f, this.complicationLongTextPaint);
                            if (typeData.length() > 15 && !isWidget) {
                                dateStartValue = setStartCharacter(typeData, dateStartValue, dateLongTextRefresh);
                                dateLongTextRefresh = updateLongTextRefresh(dateLongTextRefresh);
                            }
                        }
                    } else {
                            if (typeData.length() >= 1) {
                                if (this.drawAmbient) {
                                    canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.78828126f - dateAmbientPlateBitmap.getHeight() / 2, this.ambientColorTintPaint);
                                } else {
                                    canvas.drawBitmap(datePlateBitmap, canvas.getWidth() / 2 - datePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.78828126f - datePlateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                                }
                                // Plain text here shrinks to 22% of the canvas height instead of
                                // the 35% slot width, which leaves room around the text.
                                float width = canvas.getHeight() * 0.22f;
                                if (isAnIcon) {
                                    iconBitmap = getIcon(complicationId);
                                }
                                if (iconBitmap != null) {
                                    iconBitmap = this.scaleBitmap(iconBitmap, maxHeight, true);
                                    this.resetTextPaint(this.digitalHour2Paint, 110, 18);
                                    this.resizePaintTextSize(typeData, width, this.digitalHour2Paint);
                                    canvas.drawText(typeData, x + iconBitmap.getWidth() * 0.40f + iconBitmap.getWidth() * 0.20f, y + canvas.getHeight() * 0.025f, this.digitalHour2Paint);
                                    canvas.drawBitmap(iconBitmap, x - this.digitalHour2Paint.measureText(typeData) / 2.0f - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.watchBitmapPaint);
                                } else {
                                    this.resetTextPaint(this.digitalHour2Paint, 110, 18);
                                    this.resizePaintTextSize(typeData, width, this.digitalHour2Paint);
                                    canvas.drawText(typeData, x, y - canvas.getHeight() * 0.01f, this.digitalHour2Paint);

                                    this.resizePaintTextSize(shortText, width, this.digitalHour2Paint);
                                    canvas.drawText(shortText, x, y + canvas.getHeight() * 0.046f, this.digitalHour2Paint);
                                }
                            }
                    }
                }
                break;
            case COMPLICATION_WATCH:
                // Built-in left slot: the watch and phone battery levels, read as text from
                // preferences.
                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    // The plate is drawn when at least one of the two batteries is enabled. Its
                    // center is at 25.08% of the width.
                    if (sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isWatchSwitch", false)) {
                        if (this.drawAmbient) {
                            canvas.drawBitmap(plateAmbientBitmap, canvas.getWidth() * 0.25078124f - plateAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(plateBitmap, canvas.getWidth() * 0.25078124f - plateBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                        }

                        // Both enabled: the watch is drawn above the center and the phone below
                        // it. Each row puts the text right of the center and the icon to its left,
                        // offset by half the text width so the row stays centered.
                        if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), x + watchIconBitmap.getWidth() * 0.55f, y - watchBatteryTextPaint.getTextSize() * 0.60f, this.watchBatteryTextPaint);
                            canvas.drawBitmap(watchIconBitmap, x - watchIconBitmap.getWidth() * 0.55f - watchBatteryTextPaint.measureText(sharedPrefs.getString("watchBattery", "100%")) / 2.0f, y - watchIconBitmap.getHeight() * 1.35f, this.watchBitmapPaint);
                            canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), x + phoneIconBitmap.getWidth() * 0.55f, y + phoneBatteryTextPaint.getTextSize() * 1.10f, this.phoneBatteryTextPaint);
                            canvas.drawBitmap(phoneIconBitmap, x - phoneIconBitmap.getWidth() * 0.55f - phoneBatteryTextPaint.measureText(sharedPrefs.getString("phoneBattery", "100%")) / 2.0f, y + phoneIconBitmap.getHeight() * 0.25f, this.phoneBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            // Only one battery: its icon is drawn above the center and its text
                            // below it.
                            canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), x, y + watchBatteryTextPaint.getTextSize() * 1.00f, this.watchBatteryTextPaint);
                            canvas.drawBitmap(watchIconBitmap, x - watchIconBitmap.getWidth() / 2, y - watchIconBitmap.getHeight() * 1.2f, this.watchBitmapPaint);
                        } else if (!sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), x, y + phoneBatteryTextPaint.getTextSize() * 1.00f, this.phoneBatteryTextPaint);
                            canvas.drawBitmap(phoneIconBitmap, x - phoneIconBitmap.getWidth() / 2, y - phoneIconBitmap.getHeight() * 1.2f, this.phoneBitmapPaint);
                        }
                    }
                } else {
                    // Third-party data for the left slot. Unlike the top and bottom slots, it can
                    // also show a ranged value.
                    String complicationData = sharedPrefs.getString("COMPLICATION_WATCH_DATA","");
                    String[] parts = complicationData.split("_");
                    boolean isAnIcon = false;
                    boolean isLongText = false;
                    String typeData = "";
                    String shortText = "";
                    float dataPercent = -1.0f;
                    float dataFrom = -1.0f;
                    float dataTo = -1.0f;
                    if (parts.length >= 7) {
                        isAnIcon = Boolean.parseBoolean(parts[0]);
                        isLongText = Boolean.parseBoolean(parts[6]);
                        typeData = parts[1];
                        shortText = parts[2];
                        // Fields 3 to 5 are the value, the range start and the range end. An
                        // underscore inside the text shifts them, and a field that is then no
                        // number leaves the slot without a ranged value.
                        try {
                            dataPercent = Float.parseFloat(parts[3]);
                            dataFrom = Float.parseFloat(parts[4]);
                            dataTo = Float.parseFloat(parts[5]);
                        } catch (NumberFormatException e) {
                            dataPercent = -1.0f;
                            dataFrom = -1.0f;
                            dataTo = -1.0f;
                        }
                        // A range start of exactly -1 means there is no range, and dataTo then
                        // keeps the raw maximum. Otherwise dataTo becomes the span of the range
                        // and the value its distance from the start: -20 to 40 gives 60, and a
                        // value of 10 then gives 30. A value below the start is turned into 0
                        // here, because x + (-x) is 0, so its arc has no sweep.
                        if (dataFrom != -1.0f) {
                            if (dataFrom < 0.0f) {
                                dataTo = dataTo + (dataFrom * -1.0f);
                            } else {
                                dataTo = dataTo - dataFrom;
                            }
                            dataPercent = dataPercent - dataFrom;
                            if (dataPercent < 0.0f) {
                                dataPercent = dataPercent + (dataPercent * -1.0f);
                            }
                        }
                    }
                    Bitmap iconBitmap = null;
                    if (isAnIcon) {
                        iconBitmap = getIcon(complicationId);
                    } else {
                        iconBitmap = icon;
                    }
                    // The type checks come first, so a ranged value is drawn only when the text is
                    // not an icon or image type and the long-text flag is off.
                    if (typeData.equals("TYPE-ICON") && iconBitmap != null) {
                        if (this.drawAmbient) {
                            canvas.drawBitmap(plateAmbientBitmap, canvas.getWidth() * 0.25078124f - plateAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(plateBitmap, canvas.getWidth() * 0.25078124f - plateBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                        }
                        if (iconBitmap != null) {
                            iconBitmap = this.scaleBitmap(iconBitmap, maxHeight * 1.5f, true);
                            canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.weatherBitmapPaint);
                        }
                    } else if (typeData.equals("TYPE-SMALL-IMAGE") && iconBitmap != null) {
                        if (this.drawAmbient) {
                            canvas.drawBitmap(plateAmbientBitmap, canvas.getWidth() * 0.25078124f - plateAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(plateBitmap, canvas.getWidth() * 0.25078124f - plateBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                        }
                        if (iconBitmap != null) {
                            // Side-slot images fit 20.33% of the screen width, about 81 px on a
                            // 400 px face, or 75% of that when the short text is not "1".
                            float maxImageWidth = this.screenWidth * 0.20330082f;
                            if (shortText.equals("1")) {
                                iconBitmap = this.scaleBitmap(iconBitmap, maxImageWidth, true);
                            } else {
                                iconBitmap = this.scaleBitmap(iconBitmap, maxImageWidth * 0.75f, true);
                            }
                            if (this.drawAmbient) {
                                canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.shortcutPaint);
                            }
                        }
                    } else if (isLongText) {
                        // Empty long text draws nothing, not even the plate. This check also means
                        // splitLongText returns three entries, so get(1) and get(2) below are
                        // always in range.
                        if (typeData.length() >= 1) {
                            if (this.drawAmbient) {
                                canvas.drawBitmap(plateAmbientBitmap, canvas.getWidth() * 0.25078124f - plateAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(plateBitmap, canvas.getWidth() * 0.25078124f - plateBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                            }
                            // Long text in the side slots is wrapped into up to three lines by
                            // splitLongText. With an icon, only two lines are shown and the third is
                            // dropped.
                            ArrayList<String> lines = splitLongText(typeData);
                            complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

                            if (iconBitmap != null) {
                                iconBitmap = this.scaleBitmap(iconBitmap, maxHeight, true);
                                canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() * 1.2f, this.watchBitmapPaint);
                                // With an icon above the center, up to two lines are drawn below
                                // it. Both are shrunk with one paint, so the longer line sets the
                                // shared size.
                                if (!lines.get(1).isEmpty()) {
                                    this.resetTextPaint(complicationLongTextPaint, 85, 19);
                                    this.resizePaintTextSize(lines.get(0), maxWidth, complicationLongTextPaint);
                                    this.resizePaintTextSize(lines.get(1), maxWidth, complicationLongTextPaint);
                                    canvas.drawText(lines.get(0), x, y + complicationLongTextPaint.getTextSize() * 0.5f, complicationLongTextPaint);
                                    canvas.drawText(lines.get(1), x, y + complicationLongTextPaint.getTextSize() * 1.5f, complicationLongTextPaint);
                                } else {
                                    this.resetTextPaint(complicationLongTextPaint, 85, 19);
                                    this.resizePaintTextSize(lines.get(0), maxWidth, complicationLongTextPaint);
                                    canvas.drawText(lines.get(0), x, y + complicationLongTextPaint.getTextSize() * 0.35f, complicationLongTextPaint);
                                }
                            } else {
                                // Three lines are spaced around the center at -0.9, +0.35 and +1.8
                                // text heights, so the middle line sits on the center.
                                if (!lines.get(2).isEmpty()) {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(lines.get(0), maxWidth, complicationLongTextPaint);
                                    resizePaintTextSize(lines.get(1), maxWidth, complicationLongTextPaint);
                                    resizePaintTextSize(lines.get(2), maxWidth, complicationLongTextPaint);
                                    canvas.drawText(lines.get(0), x, y - complicationLongTextPaint.getTextSize() * 0.9f, complicationLongTextPaint);
                                    canvas.drawText(lines.get(1), x, y + complicationLongTextPaint.getTextSize() * 0.35f, complicationLongTextPaint);
                                    canvas.drawText(lines.get(2), x, y + complicationLongTextPaint.getTextSize() * 1.8f, complicationLongTextPaint);
                                } else if (!lines.get(1).isEmpty()) {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(lines.get(0), maxWidth, complicationLongTextPaint);
                                    resizePaintTextSize(lines.get(1), maxWidth, complicationLongTextPaint);
                                    canvas.drawText(lines.get(0), x, y - complicationLongTextPaint.getTextSize() * 0.3f, complicationLongTextPaint);
                                    canvas.drawText(lines.get(1), x, y + complicationLongTextPaint.getTextSize() * 0.9f, complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(lines.get(0), maxWidth, complicationLongTextPaint);
                                    canvas.drawText(lines.get(0), x, y + complicationLongTextPaint.getTextSize() * 0.35f, complicationLongTextPaint);
                                }
                            }
                        }
                    } else if (dataPercent != -1.0f) {
                        if (this.drawAmbient) {
                            canvas.drawBitmap(plateAmbientBitmap, canvas.getWidth() * 0.25078124f - plateAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(plateBitmap, canvas.getWidth() * 0.25078124f - plateBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                        }
                        // The drawArc overload that takes four floats needs API 21 (Lollipop).
                        // Older systems skip the rings but still draw the text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Maps the value onto a 340° sweep, so the ring always leaves a 20°
                            // gap. At this point dataTo holds the span of the range. dataPercent
                            // is the value's distance from the range start. Example: a
                            // range of 0 to 100 and a value of 25 give 340 / 100 * 25 = 85°, and a
                            // value of 50 gives 170°. A span of 0 makes the float division yield
                            // Infinity or NaN rather than throw.
                            float progress = (360.0f - 20.0f) / dataTo * dataPercent;

                            //Draw the shadow circle
                            if (!this.drawAmbient) {
                                // The ring's bounds are a square 90% of the slot width: on a 400
                                // px face the width is 64 px and the radius 28.8 px. Angles count
                                // clockwise from three o'clock, so a start of -80° is 10° past
                                // twelve, and the 340° track ends 10° before twelve.
                                canvas.drawArc(x - maxWidth * 0.45f, y - maxWidth * 0.45f,
                                        x + maxWidth * 0.45f, y + maxWidth * 0.45f,
                                        -80, 340, false, this.compRangedValue1Paint);
                            }

                            //Draw the percent circle
                            canvas.drawArc(x - maxWidth * 0.45f, y - maxWidth * 0.45f,
                                    x + maxWidth * 0.45f, y + maxWidth * 0.45f,
                                    -80, progress, false, this.compRangedValue2Paint);
                        }
                        // With an icon, the icon is drawn above the center and the value text
                        // below it. Without one, the text and the short text are stacked; both are
                        // shrunk to half the slot width so they fit inside the ring.
                        if (isAnIcon) {
                            iconBitmap = getIcon(complicationId);
                        }
                        if (iconBitmap != null) {
                            iconBitmap = this.scaleBitmap(iconBitmap, maxHeight * 0.8f, true);
                            canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y -iconBitmap.getHeight() * 1.1f, this.weatherBitmapPaint);
                            this.resetTextPaint(this.complicationTextPaint, 70, 16);
                            this.resizePaintTextSize(typeData, maxWidth * 0.50f, this.complicationTextPaint);
                            canvas.drawText(typeData, x, y + complicationTextPaint.getTextSize() * 1.00f, this.complicationTextPaint);
                        } else {
                            this.resetTextPaint(this.complicationTextPaint, 70, 16);
                            this.resizePaintTextSize(typeData, maxWidth * 0.50f, this.complicationTextPaint);
                            canvas.drawText(typeData, x, y - complicationTextPaint.getTextSize() * 0.30f, this.complicationTextPaint);

                            this.resetTextPaint(this.complicationTextPaint, 70, 16);
                            this.resizePaintTextSize(shortText, maxWidth * 0.50f, this.complicationTextPaint);
                            canvas.drawText(shortText, x, y + complicationTextPaint.getTextSize() * 0.90f, this.complicationTextPaint);
                        }
                    } else {
                        // Plain text fallback, laid out the same way as in the top slot.
                        if (typeData.length() >= 1) {
                            if (this.drawAmbient) {
                                canvas.drawBitmap(plateAmbientBitmap, canvas.getWidth() * 0.25078124f - plateAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(plateBitmap, canvas.getWidth() * 0.25078124f - plateBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                            }

                            if (isAnIcon) {
                                iconBitmap = getIcon(complicationId);
                            }
                            if (iconBitmap != null) {
                                iconBitmap = this.scaleBitmap(iconBitmap, maxHeight, true);
                                this.resetTextPaint(this.digitalHour2Paint, 110, 18);
                                this.resizePaintTextSize(typeData, maxWidth, this.digitalHour2Paint);
                                canvas.drawText(typeData, x + iconBitmap.getWidth() * 0.40f + iconBitmap.getWidth() * 0.20f, y + canvas.getHeight() * 0.025f, this.digitalHour2Paint);
                                canvas.drawBitmap(iconBitmap, x - this.digitalHour2Paint.measureText(typeData) / 2.0f - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.watchBitmapPaint);
                            } else {
                                this.resetTextPaint(this.digitalHour2Paint, 110, 18);
                                this.resizePaintTextSize(typeData, maxWidth, this.digitalHour2Paint);
                                canvas.drawText(typeData, x, y - canvas.getHeight() * 0.01f, this.digitalHour2Paint);

                                this.resizePaintTextSize(shortText, maxWidth, this.digitalHour2Paint);
                                canvas.drawText(shortText, x, y + canvas.getHeight() * 0.046f, this.digitalHour2Paint);
                            }
                        }
                    }
                }
                break;
            case COMPLICATION_STEP:
                // Built-in right slot: weather and step count. The plate is the same art as the
                // left slot's.
                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                    if (sharedPrefs.getBoolean("isStepSwitch", false) || sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        if (this.drawAmbient) {
                            // The plate is rotated a half turn about its own center at 74.14% of
                            // the width, so the left slot's art is reused facing the other way.
                            // save and restore keep the rotation from reaching later drawing.
                            canvas.save();
                            canvas.rotate(180.0f, canvas.getWidth() * 0.74140626f, canvas.getHeight() / 2);
                            canvas.drawBitmap(plateAmbientBitmap, canvas.getWidth() * 0.74140626f - plateAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
                            canvas.restore();
                        } else {
                            canvas.save();
                            canvas.rotate(180.0f, canvas.getWidth() * 0.74140626f, canvas.getHeight() / 2);
                            canvas.drawBitmap(plateBitmap, canvas.getWidth() * 0.74140626f - plateBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                            canvas.restore();
                        }

                        // Both enabled: the temperature and weather icon go above the center, the
                        // step count and its icon below.
                        if (sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)) {
                            canvas.drawText(this.currentTemp, this.compXCenterArray.get(complicationId) + this.weatherIconBitmap.getWidth() * 0.55f, this.compYCenterArray.get(complicationId) - this.weatherTextPaint.getTextSize() * 0.36f, this.weatherTextPaint);
                            canvas.drawBitmap(this.weatherIconBitmap, this.compXCenterArray.get(complicationId) - this.weatherTextPaint.measureText(this.currentTemp) / 2.0f - this.weatherIconBitmap.getWidth() * 0.55f, this.compYCenterArray.get(complicationId) - this.weatherIconBitmap.getHeight() * 1.1f, this.weatherBitmapPaint);
                            // The count is formatted with the default locale's grouping, so 12345
                            // becomes "12,345" in English.
                            this.stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                            String stepsText = NumberFormat.getNumberInstance(Locale.getDefault()).format(this.stepsTotal);
                            if (!stepsText.equals(tempStep)) {
                                this.resetTextPaint(this.stepTextPaint, 57, 17);
                                // The step text has to fit beside its icon, so the icon's width is
                                // subtracted from the box. It is resized only when the text
                                // changes.
                                resizePaintTextSize(stepsText, maxWidth - this.stepCounterBitmap.getWidth(), this.stepTextPaint);
                                tempStep = stepsText;
                            }
                            canvas.drawText(stepsText, this.compXCenterArray.get(complicationId) + this.stepCounterBitmap.getWidth() * 0.55f, this.compYCenterArray.get(complicationId) + this.stepTextPaint.getTextSize() * 1.05f, this.stepTextPaint);
                            canvas.drawBitmap(this.stepCounterBitmap, this.compXCenterArray.get(complicationId) - this.stepTextPaint.measureText(stepsText) / 2.0f - this.stepCounterBitmap.getWidth() * 0.55f, this.compYCenterArray.get(complicationId) + this.stepCounterBitmap.getHeight() * 0.05f, this.weatherBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWeatherSwitch", false) && !sharedPrefs.getBoolean("isStepSwitch", false)) {
                            // Only weather: the icon is drawn above the center and the temperature
                            // below it.
                            canvas.drawText(this.currentTemp, this.compXCenterArray.get(complicationId), this.compYCenterArray.get(complicationId) + this.weatherTextPaint.getTextSize() * 1.0f, this.weatherTextPaint);
                            canvas.drawBitmap(this.weatherIconBitmap, this.compXCenterArray.get(complicationId) - this.weatherIconBitmap.getWidth() / 2, this.compYCenterArray.get(complicationId) - this.weatherIconBitmap.getHeight() * 1.2f, this.weatherBitmapPaint);
                        } else if (!sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)) {
                            // Only steps: the text can use the full slot width because the icon is
                            // drawn above it, not beside it.
                            this.stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                            String stepsText = NumberFormat.getNumberInstance(Locale.getDefault()).format(this.stepsTotal);
                            if (!stepsText.equals(tempStep)) {
                                this.resetTextPaint(this.stepTextPaint, 57, 17);
                                resizePaintTextSize(stepsText, maxWidth, this.stepTextPaint);
                                tempStep = stepsText;
                            }

                            canvas.drawText(stepsText, this.compXCenterArray.get(complicationId), this.compYCenterArray.get(complicationId) + this.stepTextPaint.getTextSize() * 1.0f, this.stepTextPaint);
                            canvas.drawBitmap(this.stepCounterBitmap, this.compXCenterArray.get(complicationId) - this.stepCounterBitmap.getWidth() / 2, this.compYCenterArray.get(complicationId) - this.stepCounterBitmap.getHeight() * 1.2f, this.weatherBitmapPaint);
                        }
                    }

                } else {
                    // Third-party data for the right slot. Its layout matches the left slot, apart
                    // from the rotated plate.
                    String complicationData = sharedPrefs.getString("COMPLICATION_STEP_DATA","");
                    String[] parts = complicationData.split("_");
                    boolean isAnIcon = false;
                    boolean isLongText = false;
                    String typeData = "";
                    String shortText = "";
                    float dataPercent = -1.0f;
                    float dataFrom = -1.0f;
                    float dataTo = -1.0f;
                    if (parts.length >= 7) {
                        isAnIcon = Boolean.parseBoolean(parts[0]);
                        isLongText = Boolean.parseBoolean(parts[6]);
                        typeData = parts[1];
                        shortText = parts[2];
                        // As in the watch slot, fields that are no numbers leave no ranged value.
                        try {
                            dataPercent = Float.parseFloat(parts[3]);
                            dataFrom = Float.parseFloat(parts[4]);
                            dataTo = Float.parseFloat(parts[5]);
                        } catch (NumberFormatException e) {
                            dataPercent = -1.0f;
                            dataFrom = -1.0f;
                            dataTo = -1.0f;
                        }
                        // Uses the same range handling as the watch slot. Without the -1 marker,
                        // the maximum becomes the span, so -5 to 5 gives 10, the value is taken
                        // from the start, and a value below the start is set to 0.
                        if (dataFrom != -1.0f) {
                            if (dataFrom < 0.0f) {
                                dataTo = dataTo + (dataFrom * -1.0f);
                            } else {
                                dataTo = dataTo - dataFrom;
                            }
                            dataPercent = dataPercent - dataFrom;
                            if (dataPercent < 0.0f) {
                                dataPercent = dataPercent + (dataPercent * -1.0f);
                            }
                        }
                    }
                    Bitmap iconBitmap = null;
                    if (isAnIcon) {
                        iconBitmap = getIcon(complicationId);
                    } else {
                        iconBitmap = icon;
                    }
                    // Same branch order as the left slot: icon, small image, long text, ranged
                    // value, then plain text.
                    if (typeData.equals("TYPE-ICON") && iconBitmap != null) {
                        if (this.drawAmbient) {
                            canvas.save();
                            canvas.rotate(180.0f, canvas.getWidth() * 0.74140626f, canvas.getHeight() / 2);
                            canvas.drawBitmap(plateAmbientBitmap, canvas.getWidth() * 0.74140626f - plateAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
                            canvas.restore();
                        } else {
                            canvas.save();
                            canvas.rotate(180.0f, canvas.getWidth() * 0.74140626f, canvas.getHeight() / 2);
                            canvas.drawBitmap(plateBitmap, canvas.getWidth() * 0.74140626f - plateBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                            canvas.restore();
                        }
                        if (iconBitmap != null) {
                            iconBitmap = this.scaleBitmap(iconBitmap, maxHeight * 1.5f, true);
                            canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.weatherBitmapPaint);
                        }
                    } else if (typeData.equals("TYPE-SMALL-IMAGE") && iconBitmap != null) {
                        if (this.drawAmbient) {
                            canvas.save();
                            canvas.rotate(180.0f, canvas.getWidth() * 0.74140626f, canvas.getHeight() / 2);
                            canvas.drawBitmap(plateAmbientBitmap, canvas.getWidth() * 0.74140626f - plateAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
                            canvas.restore();
                        } else {
                            canvas.save();
                            canvas.rotate(180.0f, canvas.getWidth() * 0.74140626f, canvas.getHeight() / 2);
                            canvas.drawBitmap(plateBitmap, canvas.getWidth() * 0.74140626f - plateBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                            canvas.restore();
                        }
                        if (iconBitmap != null) {
                            float maxImageWidth = this.screenWidth * 0.20330082f;
                            if (shortText.equals("1")) {
                                iconBitmap = this.scaleBitmap(iconBitmap, maxImageWidth, true);
                            } else {
                                iconBitmap = this.scaleBitmap(iconBitmap, maxImageWidth * 0.75f, true);
                            }
                            if (this.drawAmbient) {
                                canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.shortcutPaint);
                            }
                        }
                    } else if (isLongText) {
                        if (typeData.length() >= 1) {
                            if (this.drawAmbient) {
                                canvas.save();
                                canvas.rotate(180.0f, canvas.getWidth() * 0.74140626f, canvas.getHeight() / 2);
                                canvas.drawBitmap(plateAmbientBitmap, canvas.getWidth() * 0.74140626f - plateAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
                                canvas.restore();
                            } else {
                                canvas.save();
                                canvas.rotate(180.0f, canvas.getWidth() * 0.74140626f, canvas.getHeight() / 2);
                                canvas.drawBitmap(plateBitmap, canvas.getWidth() * 0.74140626f - plateBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                                canvas.restore();
                            }
                            ArrayList<String> lines = splitLongText(typeData);
                            complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

                            if (iconBitmap != null) {
                                iconBitmap = this.scaleBitmap(iconBitmap, maxHeight, true);
                                canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() * 1.2f, this.watchBitmapPaint);
                                if (!lines.get(1).isEmpty()) {
                                    this.resetTextPaint(complicationLongTextPaint, 85, 19);
                                    this.resizePaintTextSize(lines.get(0), maxWidth, complicationLongTextPaint);
                                    this.resizePaintTextSize(lines.get(1), maxWidth, complicationLongTextPaint);
                                    canvas.drawText(lines.get(0), x, y + complicationLongTextPaint.getTextSize() * 0.5f, complicationLongTextPaint);
                                    canvas.drawText(lines.get(1), x, y + complicationLongTextPaint.getTextSize() * 1.5f, complicationLongTextPaint);
                                } else {
                                    this.resetTextPaint(complicationLongTextPaint, 85, 19);
                                    this.resizePaintTextSize(lines.get(0), maxWidth, complicationLongTextPaint);
                                    canvas.drawText(lines.get(0), x, y + complicationLongTextPaint.getTextSize() * 0.35f, complicationLongTextPaint);
                                }
                            } else {
                                if (!lines.get(2).isEmpty()) {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(lines.get(0), maxWidth, complicationLongTextPaint);
                                    resizePaintTextSize(lines.get(1), maxWidth, complicationLongTextPaint);
                                    resizePaintTextSize(lines.get(2), maxWidth, complicationLongTextPaint);
                                    canvas.drawText(lines.get(0), x, y - complicationLongTextPaint.getTextSize() * 0.9f, complicationLongTextPaint);
                                    canvas.drawText(lines.get(1), x, y + complicationLongTextPaint.getTextSize() * 0.35f, complicationLongTextPaint);
                                    canvas.drawText(lines.get(2), x, y + complicationLongTextPaint.getTextSize() * 1.8f, complicationLongTextPaint);
                                } else if (!lines.get(1).isEmpty()) {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(lines.get(0), maxWidth, complicationLongTextPaint);
                                    resizePaintTextSize(lines.get(1), maxWidth, complicationLongTextPaint);
                                    canvas.drawText(lines.get(0), x, y - complicationLongTextPaint.getTextSize() * 0.3f, complicationLongTextPaint);
                                    canvas.drawText(lines.get(1), x, y + complicationLongTextPaint.getTextSize() * 0.9f, complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(lines.get(0), maxWidth, complicationLongTextPaint);
                                    canvas.drawText(lines.get(0), x, y + complicationLongTextPaint.getTextSize() * 0.35f, complicationLongTextPaint);
                                }
                            }
                        }
                    } else if (dataPercent != -1.0f) {
                        if (this.drawAmbient) {
                            canvas.save();
                            canvas.rotate(180.0f, canvas.getWidth() * 0.74140626f, canvas.getHeight() / 2);
                            canvas.drawBitmap(plateAmbientBitmap, canvas.getWidth() * 0.74140626f - plateAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
                            canvas.restore();
                        } else {
                            canvas.save();
                            canvas.rotate(180.0f, canvas.getWidth() * 0.74140626f, canvas.getHeight() / 2);
                            canvas.drawBitmap(plateBitmap, canvas.getWidth() * 0.74140626f - plateBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                            canvas.restore();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Same 340° mapping as the left slot: with the range -5 to 5, a value
                            // of 0 spans 5 of 10 and sweeps 170°.
                            float progress = (360.0f - 20.0f) / dataTo * dataPercent;

                            //Draw the shadow circle
                            if (!this.drawAmbient) {
                                canvas.drawArc(x - maxWidth * 0.45f, y - maxWidth * 0.45f,
                                        x + maxWidth * 0.45f, y + maxWidth * 0.45f,
                                        -80, 340, false, this.compRangedValue1Paint);
                            }

                            //Draw the percent circle
                            canvas.drawArc(x - maxWidth * 0.45f, y - maxWidth * 0.45f,
                                    x + maxWidth * 0.45f, y + maxWidth * 0.45f,
                                    -80, progress, false, this.compRangedValue2Paint);
                        }
                        if (isAnIcon) {
                            iconBitmap = getIcon(complicationId);
                        }
                        if (iconBitmap != null) {
                            iconBitmap = this.scaleBitmap(iconBitmap, maxHeight * 0.8f, true);
                            canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() * 1.1f, this.weatherBitmapPaint);
                            this.resetTextPaint(this.complicationTextPaint, 70, 16);
                            this.resizePaintTextSize(typeData, maxWidth * 0.50f, this.complicationTextPaint);
                            canvas.drawText(typeData, x, y + complicationTextPaint.getTextSize() * 1.00f, this.complicationTextPaint);
                        } else {
                            this.resetTextPaint(this.complicationTextPaint, 70, 16);
                            this.resizePaintTextSize(typeData, maxWidth * 0.50f, this.complicationTextPaint);
                            canvas.drawText(typeData, x, y - complicationTextPaint.getTextSize() * 0.30f, this.complicationTextPaint);

                            this.resetTextPaint(this.complicationTextPaint, 70, 16);
                            this.resizePaintTextSize(shortText, maxWidth * 0.50f, this.complicationTextPaint);
                            canvas.drawText(shortText, x, y + complicationTextPaint.getTextSize() * 0.90f, this.complicationTextPaint);
                        }
                    } else {
                        if (typeData.length() >= 1) {
                            if (this.drawAmbient) {
                                canvas.save();
                                canvas.rotate(180.0f, canvas.getWidth() * 0.74140626f, canvas.getHeight() / 2);
                                canvas.drawBitmap(plateAmbientBitmap, canvas.getWidth() * 0.74140626f - plateAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
                                canvas.restore();
                            } else {
                                canvas.save();
                                canvas.rotate(180.0f, canvas.getWidth() * 0.74140626f, canvas.getHeight() / 2);
                                canvas.drawBitmap(plateBitmap, canvas.getWidth() * 0.74140626f - plateBitmap.getWidth() / 2, canvas.getHeight() / 2 - plateBitmap.getHeight() / 2, this.backgroundBitmapPaint);
                                canvas.restore();
                            }

                            if (isAnIcon) {
                                iconBitmap = getIcon(complicationId);
                            }
                            if (iconBitmap != null) {
                                iconBitmap = this.scaleBitmap(iconBitmap, maxHeight, true);
                                this.resetTextPaint(this.digitalHour2Paint, 110, 18);
                                this.resizePaintTextSize(typeData, maxWidth, this.digitalHour2Paint);
                                canvas.drawText(typeData, x + iconBitmap.getWidth() * 0.40f + iconBitmap.getWidth() * 0.20f, y + canvas.getHeight() * 0.025f, this.digitalHour2Paint);
                                canvas.drawBitmap(iconBitmap, x - this.digitalHour2Paint.measureText(typeData) / 2.0f - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, this.watchBitmapPaint);
                            } else {
                                this.resetTextPaint(this.digitalHour2Paint, 110, 18);
                                this.resizePaintTextSize(typeData, maxWidth, this.digitalHour2Paint);
                                canvas.drawText(typeData, x, y - canvas.getHeight() * 0.01f, this.digitalHour2Paint);

                                this.resizePaintTextSize(shortText, maxWidth, this.digitalHour2Paint);
                                canvas.drawText(shortText, x, y + canvas.getHeight() * 0.046f, this.digitalHour2Paint);
                            }
                        }
                    }
                }
                break;
        }
    }

    // Splits the text into three lines of up to about nine characters each.
    private ArrayList<String> splitLongText(String completeString) {
        // Splits on single spaces. Each of three passes takes the first word still left, then
        // appends following words while the line length plus the next word's length is at most 9.
        // The added space is not counted, so a line can reach 10 characters. Words that do not fit
        // in three lines are dropped, and empty input returns an empty list.
        ArrayList<String> strings = new ArrayList<>(Arrays.asList(completeString.split(" ")));
        ArrayList<String> lines = new ArrayList<>();
        if (completeString.length() >= 1) {
            // Example: "Team sync at five today" gives "Team sync" (4 + 4 = 8), then "at five" (2
            // + 4 = 6), then "today". A single word longer than 9 characters is kept whole on its
            // own line.
            for (int j = 0; j < 3; j++) {
                StringBuilder stringBuilder = new StringBuilder();
                ArrayList<Integer> indexes = new ArrayList<>();
                if (strings.size() >= 1) {
                    // Once one word fails to fit, this flag stops later shorter words from being
                    // appended, which keeps the words in their original order.
                    boolean underline = true;
                    for (int i = 0; i < strings.size(); i++) {
                        if (stringBuilder.length() == 0) {
                            stringBuilder.append(strings.get(i));
                            indexes.add(i);
                        } else {
                            if (stringBuilder.length() + strings.get(i).length() <= 9 && underline) {
                                stringBuilder.append(" ");
                                stringBuilder.append(strings.get(i));
                                indexes.add(i);
                            } else {
                                underline = false;
                            }
                        }
                    }
                    if (indexes.size() >= 1) {
                        // Taken words are removed from the highest index down, so the lower
                        // indexes stay valid while removing.
                        Collections.reverse(indexes);
                        for (Integer integer : indexes) {
                            strings.remove(integer.intValue());
                        }
                    }
                }
                // Every pass adds an entry, empty when no words are left, so non-empty input
                // always yields exactly three entries.
                if (stringBuilder.length() >= 1) {
                    lines.add(stringBuilder.toString());
                } else {
                    lines.add("");
                }
            }
        }
        return lines;
    }

    /**
     * Complications are hidden only when the face is in ambient mode and "isDrawCompsSwitch" has
     * been set to false; the default is to draw them.
     */
    private boolean drawComps() {
        return !sharedPrefs.getBoolean("inAmbientMode", false) || sharedPrefs.getBoolean("isDrawCompsSwitch", true);
    }

    /**
     * Draws the four slots in a fixed order (top, bottom, left, right) with no icon, so
     * third-party icons come only from getIcon files.
     */
    private void drawDigital(Canvas canvas, long time) {
        this.drawComplications(COMPLICATION_DIGITAL, null, null, null, canvas);
        this.drawComplications(COMPLICATION_DATE, null, null, null, canvas);
        this.drawComplications(COMPLICATION_WATCH, null, null, null, canvas);
        this.drawComplications(COMPLICATION_STEP, null, null, null, canvas);
    }

    /**
     * Hour angle is 30° per hour plus 0.5° per minute: 3:40 gives 90 + 20 = 110°, and the minute
     * hand 240°. The int cast truncates, so 3:41 gives 110.5 and then 110. Hands are drawn only
     * when "isAnalogSwitch" is on, with the same mode rules as drawBackground.
     */
    private void drawAnalog(Canvas canvas, Time time) {
        final long timeMs = System.currentTimeMillis();
        this.analogCalendar.setTimeInMillis(timeMs);
        // With smooth seconds the hand uses fractional seconds, so 15.5 s * 6 = 93°. Otherwise it
        // uses whole seconds, so 15 s gives 90°.
        float exactSeconds = this.analogCalendar.get(Calendar.SECOND) + this.analogCalendar.get(Calendar.MILLISECOND) / 1000.0f;
        float secondRotation = (!sharedPrefs.getBoolean("isSmoothSwitch", false) ? this.analogCalendar.get(Calendar.SECOND) : exactSeconds) * 6.0f;

        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            int hours = this.analogCalendar.get(Calendar.HOUR);
            int minutes = this.analogCalendar.get(Calendar.MINUTE);
            int hoursDegrees = (int) (hours * 30.0f + minutes * 0.5f);
            int minutesDegrees = minutes * 6;
            if (sharedPrefs.getBoolean("inAmbientMode", false)
                    && sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                analogAmbient(canvas, hoursDegrees, minutesDegrees);
            } else if (sharedPrefs.getBoolean("inAmbientMode", false)
                    && sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE) {
                analogNonAmbient(canvas, hoursDegrees, minutesDegrees, secondRotation);
            } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)
                    && sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                analogAmbient(canvas, hoursDegrees, minutesDegrees);
            } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)
                    && sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE) {
                analogNonAmbient(canvas, hoursDegrees, minutesDegrees, secondRotation);
            } else {
                analogNonAmbient(canvas, hoursDegrees, minutesDegrees, secondRotation);
            }
        }



    }

    /**
     * Outline hands: the two ambient hand bitmaps with no shadows and no seconds hand. Their pivot
     * and size come from the normal hand bitmaps, so the ambient art must match those dimensions.
     */
    private void analogAmbient(Canvas canvas, int hoursDegrees, int minutesDegrees) {
        this.handHourMatrix.reset();
        // The pivot sits at the horizontal middle and 83% down the hour hand bitmap. The
        // translation then moves that pivot onto the face center, so the hand turns around the
        // center.
        this.handHourMatrix.setRotate(hoursDegrees, this.hourHandBitmap.getWidth() / 2, this.hourHandBitmap.getHeight() * 0.83f);
        this.handHourMatrix.postTranslate(mCenterX - this.hourHandBitmap.getWidth() / 2, mCenterY - this.hourHandBitmap.getHeight() * 0.83f);
        canvas.drawBitmap(this.hourHandAmbientBitmap, this.handHourMatrix, this.clockHandBitmapPaint);

        this.handMinuteMatrix.reset();
        this.handMinuteMatrix.setRotate(minutesDegrees, this.minuteHandBitmap.getWidth() / 2, this.minuteHandBitmap.getHeight() * 0.78f );
        this.handMinuteMatrix.postTranslate(mCenterX - this.minuteHandBitmap.getWidth() / 2, mCenterY - this.minuteHandBitmap.getHeight() * 0.78f);
        canvas.drawBitmap(this.minuteHandAmbientBitmap, this.handMinuteMatrix, this.clockHandBitmapPaint);

        // The center dot is first filled black and then outlined in white, with a radius of 4.5%
        // of half the width (9 px on a 400 px face). The paint is left in stroke style for the
        // next ring drawing.
        this.ambientColorTintPaint.setStyle(Paint.Style.FILL);
        this.ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.045f, ambientColorTintPaint);
        this.ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        this.ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.045f, ambientColorTintPaint);
    }

    /**
     * Each hand is drawn in three layers: shadow shifted by the shadow offsets, base hand, and a
     * color overlay through its tint paint. The hour hand comes first, then the minute hand, then
     * the seconds hand, and the center cap last on top.
     */
    private void analogNonAmbient(Canvas canvas, int hoursDegrees, int minutesDegrees, float secondDegrees) {
        this.handHourMatrixShadow.reset();
        this.handHourMatrix.reset();
        this.handHourMatrixShadow.setRotate(hoursDegrees, this.hourHandShadowBitmap.getWidth() / 2, this.hourHandShadowBitmap.getHeight() * 0.83f);
        this.handHourMatrix.setRotate(hoursDegrees, this.hourHandBitmap.getWidth() / 2, this.hourHandBitmap.getHeight() * 0.83f);
        this.handHourMatrixShadow.postTranslate(mCenterX - this.hourHandShadowBitmap.getWidth() / 2 + this.hourShadowX, mCenterY - this.hourHandShadowBitmap.getHeight() * 0.83f + this.hourShadowY);
        this.handHourMatrix.postTranslate(mCenterX - this.hourHandBitmap.getWidth() / 2, mCenterY - this.hourHandBitmap.getHeight() * 0.83f);
        canvas.drawBitmap(this.hourHandShadowBitmap, this.handHourMatrixShadow, this.clockHandBitmapPaint);
        canvas.drawBitmap(this.hourHandBitmap, this.handHourMatrix, this.clockHandBitmapPaint);
        canvas.drawBitmap(this.hourHandColorBitmap, this.handHourMatrix, this.colorHoursTintBitmapPaint);


        this.handMinuteMatrixShadow.reset();
        this.handMinuteMatrix.reset();
        this.handMinuteMatrixShadow.setRotate(minutesDegrees, this.minuteHandShadowBitmap.getWidth() / 2, this.minuteHandShadowBitmap.getHeight() * 0.78f);
        this.handMinuteMatrix.setRotate(minutesDegrees, this.minuteHandBitmap.getWidth() / 2, this.minuteHandBitmap.getHeight() * 0.78f);
        this.handMinuteMatrixShadow.postTranslate(mCenterX - this.minuteHandShadowBitmap.getWidth() / 2 + this.minuteShadowX, mCenterY - this.minuteHandShadowBitmap.getHeight() * 0.78f + this.minuteShadowY);
        this.handMinuteMatrix.postTranslate(mCenterX - this.minuteHandBitmap.getWidth() / 2, mCenterY - this.minuteHandBitmap.getHeight() * 0.78f);
        canvas.drawBitmap(this.minuteHandShadowBitmap, this.handMinuteMatrixShadow, this.clockHandBitmapPaint);
        canvas.drawBitmap(this.minuteHandBitmap, this.handMinuteMatrix, this.clockHandBitmapPaint);
        canvas.drawBitmap(this.minuteHandColorBitmap, this.handMinuteMatrix, this.colorMinutesTintBitmapPaint);

        // The seconds hand is left out in ambient mode and in widgets, which are not redrawn every
        // second.
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            this.handSecondMatrixShadow.reset();
            this.handSecondMatrix.reset();
            this.handSecondMatrixShadow.setRotate(secondDegrees, this.secondHandShadowBitmap.getWidth() / 2, this.secondHandShadowBitmap.getHeight() * 0.84f);
            this.handSecondMatrix.setRotate(secondDegrees, this.secondHandBitmap.getWidth() / 2, this.secondHandBitmap.getHeight() * 0.84f);
            this.handSecondMatrixShadow.postTranslate(mCenterX - this.secondHandShadowBitmap.getWidth() / 2 + this.secondShadowX, mCenterY - this.secondHandBitmap.getHeight() * 0.84f + this.secondShadowY);
            this.handSecondMatrix.postTranslate(mCenterX - this.secondHandShadowBitmap.getWidth() / 2, mCenterY - this.secondHandBitmap.getHeight() * 0.84f);
            canvas.drawBitmap(this.secondHandShadowBitmap, this.handSecondMatrixShadow, this.clockHandBitmapPaint);
            canvas.drawBitmap(this.secondHandBitmap, this.handSecondMatrix, this.clockHandBitmapPaint);
            canvas.drawBitmap(this.secondHandColorBitmap, this.handSecondMatrix, this.colorSecondsTintBitmapPaint);
        }

        canvas.drawBitmap(this.centerBitmap, mCenterX - this.centerBitmap.getWidth() / 2, mCenterY - this.centerBitmap.getHeight() / 2, this.backgroundPaint);
    }

    /**
     * Draws the large numbers unless the face is in ambient outline mode. "isNumbersSwitch"
     * defaults to true here.
     */
    private void drawNumbers(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)
                && sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE) {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersBitmap,
                        canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                        canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2,
                        numbersBitmapPaint);
            }
        } else if (!sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersBitmap,
                        canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                        canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2,
                        numbersBitmapPaint);
            }
        }

    }

    /**
     * Registers for time changes when visible and unregisters when hidden, outside widget mode.
     * Formats are rebuilt on becoming visible, and the face is marked ready in both cases.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget) {
                registerReceiver();
            }
            initFormats();
        } else {
            if (!isWidget) {
                // Android's unregisterReceiver throws IllegalArgumentException for a receiver that
                // is not registered, so a hide has to follow a show.
                unregisterReceiver();
            }
        }
        this.isWatchfaceReady = true;
    }

    public void registerReceiver() {
        // Listens for both time-zone and clock changes, so the calendars and formats follow manual
        // clock changes as well.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(digitalTimeReceiver, filter);
    }


    public void unregisterReceiver() {
        context.unregisterReceiver(digitalTimeReceiver);
    }

    private void initFormats() {
        // Full weekday name, bound to digitalCalendar, so it follows the digital time zone.
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(this.digitalCalendar);
        // Abbreviated month, a comma and the day number, also bound to digitalCalendar.
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(this.digitalCalendar);
    }


    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected GoogleAPI");
        this.stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "connectionFailed GoogleAPI");

    }

    /**
     * Subtracts speed degrees per frame and jumps back to 0 once -360 is reached. The remainder is
     * not carried over, so with speed 7 the step after -357 lands on 0, not on -4.
     */
    private void setBackgroundRotateDegree(int speed) {
        backgroundRotateDegree = backgroundRotateDegree - speed;
        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    public boolean isWatchfaceReady() {
        return this.isWatchfaceReady;
    }

    /**
     * Chooses the stored Celsius or Fahrenheit value and appends a degree sign, so 21 becomes
     * "21°". The text is also written to the "temp" preference.
     */
    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "°";
            this.prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "°";
            this.prefEditor.putString("temp", currentTemp).commit();
        }
    }

    /**
     * Gets up to two lines from DateFormatter using the line count, the "dateFormat" preference
     * (default 2) and the abbreviation flag. A null entry keeps that line's previous text.
     */
    public void setDateStrings() {
        DateFormatter dateFormatter = new DateFormatter(this.dateLines, sharedPrefs.getInt("dateFormat", 2), this.isAbrev);
        String[] dateStringArray = dateFormatter.getDateStringArray();
        if (dateStringArray[0] != null) {
            this.dateString1 = dateStringArray[0];
        }
        if (dateStringArray[1] != null) {
            this.dateString2 = dateStringArray[1];
        }
    }

    /**
     * Reads the stored temperature as Fahrenheit, derives Celsius with ConverterUtil, and replaces
     * the weather icon. drawClock is false while the old icon is freed and the new one loaded, so
     * a frame drawn meanwhile shows only the placeholder.
     */
    public void setWeather() {
        this.drawClock = false;
        this.tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(this.pelteraData.getInt("currentTemp", 0));
        this.tempInFahrenheit = this.pelteraData.getInt("currentTemp", 0);
        setTemp();
        this.recycleBitmap(this.weatherIconBitmap);
        this.weatherIconBitmap = this.scaleImage(WeatherIcons.getWeatherIcon(this.pelteraData.getInt("weatherCondition", -1), context), this.screenWidth, false);
        this.drawClock = true;
    }

    /**
     * Posts MSG_UPDATE_TIME to the Handler after "updateTime" milliseconds. It does nothing before
     * SetupTask has created the Handler.
     */
    public void updateSeconds() {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 20));
        }
    }

    /**
     * The value "default" means the device time zone; any other value is passed to
     * TimeZone.getTimeZone as an id. Java returns GMT for an id it does not recognise.
     */
    public void setTimeZones() {
        if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
            this.analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
        } else {
            this.analogCalendar.setTimeZone(TimeZone.getDefault());
        }
        if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
            this.digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
        } else {
            this.digitalCalendar.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Removes the pending redraw, which stops the loop started in SetupTask.
     */
    public void endWatchRefresh() {
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }

    public boolean isWidget() {
        return this.isWidget;
    }

    /**
     * Switching modes changes how the next onDraw publishes the frame, but images loaded only for
     * widgets, such as the frame, are loaded by scaleAllImages.
     */
    public void setWidget(boolean status) {
        this.isWidget = status;
    }

    public boolean isLiveWallpaper() {
        return this.isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean status) {
        this.isLiveWallpaper = status;
    }

    /**
     * Null-safe, so it can run before an image has ever been loaded.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Frees every decoded image except palletBitmap, canvasMaskBitmap and widgetBitmap. Drawing a
     * freed bitmap throws, so scaleAllImages has to run before the next onDraw, as resetEverything
     * does.
     */
    public void recycleAllBitmaps() {
        Log.d(TAG, "recycleAllBitmaps()");
        this.recycleBitmap(this.backgroundBitmap);
        this.recycleBitmap(this.background2Bitmap);
        this.recycleBitmap(this.background3Bitmap);
        this.recycleBitmap(this.chromeBitmap);
        this.recycleBitmap(this.chromeColorBitmap);
        this.recycleBitmap(this.ticksBitmap);
        this.recycleBitmap(this.numbersBitmap);
        this.recycleBitmap(this.numbersSmallBitmap);
        this.recycleBitmap(this.plateBitmap);
        this.recycleBitmap(this.digitalPlateBitmap);
        this.recycleBitmap(this.datePlateBitmap);
        this.recycleBitmap(this.plateAmbientBitmap);
        this.recycleBitmap(this.digitalAmbientPlateBitmap);
        this.recycleBitmap(this.dateAmbientPlateBitmap);
        this.recycleBitmap(this.centerBitmap);
        this.recycleBitmap(this.hourHandBitmap);
        this.recycleBitmap(this.minuteHandBitmap);
        this.recycleBitmap(this.hourHandColorBitmap);
        this.recycleBitmap(this.minuteHandColorBitmap);
        this.recycleBitmap(this.secondHandBitmap);
        this.recycleBitmap(this.secondHandColorBitmap);

        this.recycleBitmap(this.hourHandAmbientBitmap);
        this.recycleBitmap(this.minuteHandAmbientBitmap);
        this.recycleBitmap(this.hourHandShadowBitmap);
        this.recycleBitmap(this.minuteHandShadowBitmap);
        this.recycleBitmap(this.secondHandShadowBitmap);

        this.recycleBitmap(this.emptyWatch);
        this.recycleBitmap(this.watchIconBitmap);
        this.recycleBitmap(this.phoneIconBitmap);
        this.recycleBitmap(this.weatherIconBitmap);
        this.recycleBitmap(this.stepCounterBitmap);
    }

    /**
     * Returns the smaller of the two values; equal inputs return that value.
     */
    private int smaller(int x, int y) {
        return x > y ? y : x;
    }


    public void setNumbers() {

    }

    /**
     * Counts 0, 1, 2, 3, 4 and then back to 0. Since the ticker moves only when the count is 0,
     * long text advances one character every five frames.
     */
    private int updateLongTextRefresh(int longTextRefresh) {
        if (longTextRefresh > 3) {
            longTextRefresh = 0;
        } else {
            longTextRefresh = longTextRefresh + 1;
        }
        return longTextRefresh;
    }

    /**
     * Handles the time and time-zone broadcasts registered in registerReceiver.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only calendars set to follow the device are moved to the new default zone; a zone
            // chosen in preferences is kept.
            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            // The broadcast can carry the new zone id in "time-zone"; the Time object is cleared
            // into that zone before being set to now.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            // Formats are rebuilt so the date text follows the changed time zone.
            initFormats();
        }
    };
}
