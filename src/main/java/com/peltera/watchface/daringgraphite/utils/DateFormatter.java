/*
 * Builds the date text anew on each call with fresh SimpleDateFormat objects, so a change of
 * default locale or zone shows on the next call.
 */
package com.peltera.watchface.daringgraphite.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date complication's text for the current date, in the device's zone and locale: the day of
 * the week, and the date in one of a short list of month and day orders.
 */
public class DateFormatter {

    // Index 2 is the default, as DrawWatchFace.initFormats writes it.
    private static final String[] DATE_FORMATS = { "M/d", "d/M", "MMM, d", "d MMM" };
    private static final int DEFAULT_FORMAT = 2;

    private final int dateLines;
    private final int dateFormat;
    private final boolean isAbrev;

    public DateFormatter(int dateLines, int dateFormat, boolean isAbrev) {
        this.dateLines = dateLines;
        // An index outside 0 to 3 falls back to 2, "MMM, d", so a bad stored setting cannot index
        // past the array.
        this.dateFormat = dateFormat >= 0 && dateFormat < DATE_FORMATS.length ? dateFormat : DEFAULT_FORMAT;
        this.isAbrev = isAbrev;
    }

    /**
     * Two lines: the day of the week, then the date. With one line, both stand on the first and
     * the second is empty.
     */
    public String[] getDateStringArray() {
        Date now = new Date();
        // EEE gives the abbreviated weekday name, EEEE the full one.
        String day = new SimpleDateFormat(isAbrev ? "EEE" : "EEEE", Locale.getDefault()).format(now);
        String date = new SimpleDateFormat(DATE_FORMATS[dateFormat], Locale.getDefault()).format(now);
        // Any value other than 1 gives the two-line form.
        if (dateLines == 1) {
            return new String[] { day + " " + date, "" };
        }
        return new String[] { day, date };
    }
}
