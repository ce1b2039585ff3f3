/*
 * Maps a condition code to a drawable and decodes it, giving a new bitmap on every call. Several
 * codes share an icon, such as 11 and 12 for rain or 2, 17 and 24 for wind.
 */
package com.peltera.watchface.daringgraphite.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.daringgraphite.R;

/**
 * The icon for a condition code as ConvertCondition.ConvertConditionResult gives it. 3200, -1
 * (nothing stored yet) and any other code get the "no data" icon.
 */
public class WeatherIcons {

    public static Bitmap getWeatherIcon(int condition, Context context) {
        return BitmapFactory.decodeResource(context.getResources(), getWeatherIconId(condition));
    }

    private static int getWeatherIconId(int condition) {
        // A code with no case here, 3200 and -1 included, falls to the default; a new condition
        // needs its own case to get an icon.
        switch (condition) {
            case 4:
            case 37:
                return R.drawable.weather_thunderstorm;
            case 9:
                return R.drawable.weather_drizzle;
            case 11:
            case 12:
                return R.drawable.weather_rain;
            case 10:
                return R.drawable.weather_freezing_rain;
            case 14:
            case 16:
            case 41:
                return R.drawable.weather_snow;
            case 5:
            case 8:
                return R.drawable.weather_sleet;
            case 15:
            case 20:
                return R.drawable.weather_fog;
            case 2:
            case 17:
            case 24:
                return R.drawable.weather_wind;
            case 32:
                return R.drawable.weather_clear;
            case 44:
                return R.drawable.weather_partly_cloudy;
            case 25:
                return R.drawable.weather_cold;
            case 36:
                return R.drawable.weather_hot;
            default:
                return R.drawable.weather_no_data;
        }
    }
}
