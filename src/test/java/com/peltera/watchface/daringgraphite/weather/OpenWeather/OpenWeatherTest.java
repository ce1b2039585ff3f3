/*
 * Table-tests ConvertCondition, which maps OpenWeather condition ids to the app's condition codes,
 * at the first and last id of each range and just outside them, where it returns 3200. It also
 * checks that StringFormater.capitalize lowercases each word and uppercases that word's first
 * letter.
 */
package com.peltera.watchface.daringgraphite.weather.OpenWeather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OpenWeatherTest {

    @Test
    public void convertConditionMapsEachRangeAndItsEdges() {
        // Each pair is {OpenWeather id, expected code}; for example, 501 gives 11 but 502 gives
        // 12, so that split lies between them.
        int[][] cases = {
                {200, 4}, {232, 4}, {300, 9}, {321, 9}, {500, 11}, {501, 11}, {502, 12}, {504, 12},
                {511, 10}, {520, 11}, {521, 11}, {522, 12}, {531, 12}, {600, 14}, {601, 16}, {602, 41},
                {611, 8}, {612, 8}, {615, 5}, {620, 5}, {621, 10}, {622, 10}, {701, 15}, {771, 15},
                {781, 2}, {800, 32}, {801, 44}, {804, 44}, {900, 2}, {902, 2}, {903, 25}, {904, 36},
                {905, 24}, {906, 17}, {951, 44}, {952, 20}, {955, 20}, {956, 24}, {957, 24}, {959, 24},
                {960, 37}, {961, 2}, {962, 2},
                // Outside every range.
                {199, 3200}, {233, 3200}, {505, 3200}, {613, 3200}, {623, 3200}, {999, 3200}, {-1, 3200}};
        for (int[] c : cases) {
            // The message carries the input id, so a failure names the row that broke.
            assertEquals("code " + c[0], c[1], ConvertCondition.ConvertConditionResult(c[0]));
        }
    }

    @Test
    public void capitalizeEachWordKeepingInnerSpaces() {
        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        // The double space survives, so empty words between separators are kept; an empty input
        // returns an empty string.
        assertEquals("Scattered  Clouds", StringFormater.capitalize("sCATTERED  clouds"));
        assertEquals("", StringFormater.capitalize(""));
    }
}
