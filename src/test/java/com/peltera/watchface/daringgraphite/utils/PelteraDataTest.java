/*
 * Checks that ints and longs put through PelteraData persist in the data store and read back
 * through a new instance built with the same name and key, and that an instance with a different
 * key gets the caller's defaults instead of the stored values.
 */
package com.peltera.watchface.daringgraphite.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PelteraDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesReadBackWithTheirKey() {
        PelteraData pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
        pelteraData.putInt("currentTemp", -7);
        pelteraData.putLong("weatherLastChecked", 1765824000000L);

        // A fresh instance shows the values come from storage, not from anything held by the first
        // object.
        PelteraData reopened = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
        assertEquals(-7, reopened.getInt("currentTemp", 0));
        assertEquals(1765824000000L, reopened.getLong("weatherLastChecked", 0));
        // A name that was never put returns the supplied default, here -1.
        assertEquals(-1, reopened.getInt("weatherCondition", -1));
    }

    @Test
    public void anotherKeyReadsTheDefaults() {
        new PelteraData(context, "data", "DiaMoND!ThrIlLeR").putInt("currentTemp", 64);

        // Same store name but another key: the stored 64 is not seen, and the default 0 comes
        // back.
        PelteraData otherKey = new PelteraData(context, "data", "YOUR_DATA_KEY_HERE");
        assertEquals(0, otherKey.getInt("currentTemp", 0));
        assertEquals(-1, otherKey.getInt("weatherCondition", -1));
    }
}
