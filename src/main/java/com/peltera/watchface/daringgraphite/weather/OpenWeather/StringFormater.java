package com.peltera.watchface.daringgraphite.weather.OpenWeather;

/**
 * Class for formatting strings
 */
public class StringFormater {

    /**
     * Capitalizes each word of the given string
     *
     * @param input String whose words are to be capitalized
     * @return The string with each word starting in upper case and the rest in lower case
     */
    public static String capitalize(String input) {

        // split drops trailing empty strings, so trailing spaces are lost. Empty input gives one
        // empty word, and null input throws.
        String[] words = input.split(" ");
        StringBuilder capitalizeWord = new StringBuilder();


        // When the first word is empty, nothing is appended and an empty string is returned.
        if (words[0].length() > 0) {

            //Adds first character in UpperCase
            capitalizeWord.append(Character.toUpperCase(words[0].charAt(0)));
            capitalizeWord.append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());

            //i starts from 1 because the first word will have been appended already
            for (int i = 1; i < words.length; i++) {
                // The separator is added even for empty words, so runs of inner spaces survive:
                // "light  RAIN" becomes "Light  Rain".
                capitalizeWord.append(" ");
                //Consecutive spaces give empty words
                if (words[i].length() > 0) {
                    capitalizeWord.append(Character.toUpperCase(words[i].charAt(0)));
                    capitalizeWord.append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
                }
            }

        }

        return capitalizeWord.toString();
    }
}
