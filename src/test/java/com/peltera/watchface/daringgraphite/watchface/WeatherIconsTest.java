/*
 * Checks ConverterUtil's Fahrenheit-to-Celsius rounding, and that WeatherIcons gives the same
 * picture for codes of one kind, different pictures across kinds, and one shared no-data picture
 * for unknown codes.
 */
package com.peltera.watchface.daringgraphite.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherIconsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fahrenheitToCelsiusRoundsOnBothSidesOfZero() {
        // The cases pin the rounding to the nearest degree on both sides of zero: 33 °F is 0.56 °C
        // and gives 1, 31 °F is -0.56 °C and gives -1, and 0 °F is -17.78 °C and gives -18.
        // Truncation would give 0, 0 and -17.
        assertEquals(10, ConverterUtil.convertFahrenheitToCelsius(50));
        assertEquals(-18, ConverterUtil.convertFahrenheitToCelsius(0));
        assertEquals(1, ConverterUtil.convertFahrenheitToCelsius(33));
        assertEquals(-1, ConverterUtil.convertFahrenheitToCelsius(31));
        assertEquals(-40, ConverterUtil.convertFahrenheitToCelsius(-40));
    }

    @Test
    public void eachKindHasItsIconAndUnknownCodesShowNoData() {
        Bitmap clear = WeatherIcons.getWeatherIcon(32, context);
        Bitmap rain = WeatherIcons.getWeatherIcon(11, context);
        Bitmap thunder = WeatherIcons.getWeatherIcon(4, context);
        // 3200 is the code ConvertCondition returns for ids outside every range, as
        // OpenWeatherTest shows.
        Bitmap noData = WeatherIcons.getWeatherIcon(3200, context);
        assertFalse(clear.sameAs(rain));
        assertFalse(rain.sameAs(thunder));
        assertFalse(clear.sameAs(noData));
        // sameAs compares pixels, so codes 11 and 12 may return separate objects as long as they
        // look alike.
        assertTrue(rain.sameAs(WeatherIcons.getWeatherIcon(12, context)));
        assertTrue(thunder.sameAs(WeatherIcons.getWeatherIcon(37, context)));
        assertTrue(noData.sameAs(WeatherIcons.getWeatherIcon(-1, context)));
        // -1 and 999 must also fall to the no-data picture.
        assertTrue(noData.sameAs(WeatherIcons.getWeatherIcon(999, context)));
    }
}
