/*
 * Static helpers for the form widgets: empty-string and number-shape checks, plus hex colour
 * parsing.
 */
package de.elronex.xmlui;

import android.graphics.Color;

import java.util.regex.Pattern;

public class Util {

    static public boolean isEmptyString(String s)
    {
        return (s == null || s.isEmpty());
    }

    private static final Pattern INTEGER_PATTERN = Pattern.compile("-?\\d+");
    private static final Pattern DOUBLE_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

    public static boolean isIntegerPattern(String i) {
        if (i != null) {
            return INTEGER_PATTERN.matcher(i).matches();
        }
        return false;
    }

    public static boolean isDoublePattern(String d) {
        if (d != null) {
            return DOUBLE_PATTERN.matcher(d).matches();
        }
        return false;
    }

    /**
     * Parses "#RRGGBB" by skipping the first character and reading three two-digit hex pairs, with
     * full alpha. For example "#33B5E5" gives red 51, green 181 and blue 229. Shorter strings
     * throw StringIndexOutOfBoundsException.
     */
    public static int hex2Rgb(String colorStr) {
        return Color.rgb(
                Integer.valueOf( colorStr.substring( 1, 3 ), 16 ),
                Integer.valueOf( colorStr.substring( 3, 5 ), 16 ),
                Integer.valueOf( colorStr.substring( 5, 7 ), 16 ) );
    }
}
