/*
 * Converts a Fahrenheit reading to Celsius, rounded to the nearest whole degree.
 */
package com.peltera.watchface.daringgraphite.watchface;

public class ConverterUtil {

    // Whole degrees Celsius, rounded: 50 gives 10 and 0 gives -18.
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9.0f);
    }
}
