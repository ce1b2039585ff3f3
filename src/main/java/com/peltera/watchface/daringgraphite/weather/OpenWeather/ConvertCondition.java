/*
 * Translates an integer weather condition id into a different integer code set, through one static
 * lookup method that keeps no state. The method runs a chain of range and equality tests from low
 * ids to high, and the first test that matches sets the result. An id that matches no test keeps
 * the default.
 */
package com.peltera.watchface.daringgraphite.weather.OpenWeather;

public class ConvertCondition {

    public static int ConvertConditionResult(int OW_condition) {
        // Default for unmatched ids, including gaps such as 233–299, 505–510, 603–610, 623–700,
        // 805–899 and 907–950, anything above 962 and negatives; for example, 510 skips every
        // branch and returns 3200.
        int result = 3200;
        //Thunderstorm
        if (OW_condition >= 200 && OW_condition <= 232) {
            result = 4;
        } else if (OW_condition >= 300 && OW_condition <= 321) {
            result = 9;
        } else if (OW_condition >= 500 && OW_condition <= 501) {
            result = 11;
        } else if (OW_condition >= 502 && OW_condition <= 504) {
            result = 12;
        } else if (OW_condition == 511) {
            result = 10;
        } else if (OW_condition >= 520 && OW_condition <= 521) {
            result = 11;
        } else if (OW_condition >= 522 && OW_condition <= 531) {
            result = 12;
        } else if (OW_condition == 600) {
            result = 14;
        } else if (OW_condition == 601) {
            result = 16;
        } else if (OW_condition == 602) {
            result = 41;
        } else if (OW_condition >= 611 && OW_condition <= 612) {
            result = 8;
        } else if (OW_condition >= 615 && OW_condition <= 620) {
            result = 5;
        } else if (OW_condition >= 621 && OW_condition <= 622) {
            result = 10;
        } else if (OW_condition >= 701 && OW_condition <= 771) {
            result = 15;
        } else if (OW_condition == 781) {
            result = 2;
        } else if (OW_condition == 800) {
            result = 32;
        } else if (OW_condition >= 801 && OW_condition <= 804) {
            result = 44;
        } else if (OW_condition >= 900 && OW_condition <= 902) {
            result = 2;
        } else if (OW_condition == 903) {
            result = 25;
        } else if (OW_condition == 904) {
            result = 36;
        } else if (OW_condition == 905) {
            result = 24;
        } else if (OW_condition == 906) {
            result = 17;
        } else if (OW_condition == 951) {
            result = 44;
        } else if (OW_condition >= 952 && OW_condition <= 955) {
            result = 20;
        } else if (OW_condition == 956) {
            result = 24;
        } else if (OW_condition >= 957 && OW_condition <= 959) {
            result = 24;
        } else if (OW_condition == 960 ) {
            result = 37;
        } else if (OW_condition == 961 || OW_condition == 962) {
            result = 2;
        }
        return result;
    }
}
