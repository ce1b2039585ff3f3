/*
 * Compares DateFormatter's two-entry string array with SimpleDateFormat output for today in
 * Locale.US. As the assertions show, a first argument of 2 puts the day name and the date in
 * separate entries, while 1 joins them with a space and leaves the second entry empty; the second
 * argument picks the date pattern, and true shortens the day name.
 */
package com.peltera.watchface.daringgraphite.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatterTest {

    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        // The default locale is pinned to US so that the day and month names DateFormatter
        // produces match those from today().
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static String today(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    @Test
    public void twoLinesInEachFormat() {
        // The index order matters: index i must give formats[i], so 1 gives d/M and 3 gives d MMM.
        String[] formats = { "M/d", "d/M", "MMM, d", "d MMM" };
        for (int i = 0; i < formats.length; i++) {
            assertArrayEquals(new String[] { today("EEEE"), today(formats[i]) },
                    new DateFormatter(2, i, false).getDateStringArray());
        }
    }

    @Test
    public void abbreviatedDayOneLineAndUnknownFormat() {
        assertArrayEquals(new String[] { today("EEE"), today("MMM, d") },
                new DateFormatter(2, 2, true).getDateStringArray());
        assertArrayEquals(new String[] { today("EEEE") + " " + today("d/M"), "" },
                new DateFormatter(1, 1, false).getDateStringArray());
        // Index 9 lies outside the four formats and gives the same output as index 2, MMM, d.
        assertArrayEquals(new String[] { today("EEEE"), today("MMM, d") },
                new DateFormatter(2, 9, false).getDateStringArray());
    }
}
