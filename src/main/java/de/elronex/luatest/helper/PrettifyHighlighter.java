/*
 * Maps prettify token class ids such as "kwd" or "str" to colors, choosing a dark or light palette
 * once at construction from the night-mode setting; any id missing from the chosen map gets the
 * plain text color.
 */
package de.elronex.luatest.helper;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public class PrettifyHighlighter {
    private final Map<String, Integer> COLORS;

    private final int colorPln;

    public PrettifyHighlighter(Context context) {
        if (Util.isNightMode(context)) {
            COLORS = buildColorsMapDark();

            colorPln = PrettifyHighlighter.hex2Rgb("#ffffff");

        } else {
            COLORS = buildColorsMap();

            colorPln = Color.BLACK;
        }
    }

    /**
     * Falls back to the plain color for unknown ids; e.g. in light mode "dec" has no entry, so
     * getColor("dec") returns black.
     */
    public int getColor(String id) {
        return COLORS.containsKey(id) ? COLORS.get(id) : colorPln;
    }

    private Map<String, Integer> buildColorsMap() {
        Map<String, Integer> colors = new HashMap<String, Integer>();
        // type
        colors.put("typ", Color.rgb(11, 86, 171));

        // keyword
        colors.put("kwd", Color.rgb(29, 72, 225));

        // like 1, 2
        colors.put("lit", Color.rgb(109, 7, 7));

        // comment
        colors.put("com", Color.rgb(152, 153, 153));

        // " or '
        colors.put("str", Color.rgb(0, 128, 0));

        // .
        colors.put("pun", Color.DKGRAY);

        // Same value as the fallback colorPln, so "pln" resolves identically with or without this
        // entry.
        colors.put("pln", Color.BLACK);

        return colors;
    }

    /**
     * Reads fixed two-character hex pairs, so the input must be "#rrggbb" with a leading character
     * and seven characters; e.g. "#ffffff" gives "ff" at 1–3, 3–5 and 5–7, so 255 for each
     * channel. There is no alpha, and shorter strings make substring throw.
     */
    public static int hex2Rgb(String colorStr) {
        return Color.rgb( Integer.valueOf( colorStr.substring( 1, 3 ), 16 ),
                Integer.valueOf( colorStr.substring( 3, 5 ), 16 ),
                Integer.valueOf( colorStr.substring( 5, 7 ), 16 ));
    }

    private Map<String, Integer> buildColorsMapDark() {
        Map<String, Integer> colors = new HashMap<String, Integer>();

        colors.put("str", PrettifyHighlighter.hex2Rgb("#65B042"));
        colors.put("kwd", PrettifyHighlighter.hex2Rgb("#E28964"));
        colors.put("com", PrettifyHighlighter.hex2Rgb("#AEAEAE"));
        colors.put("typ", PrettifyHighlighter.hex2Rgb("#89bdff"));
        colors.put("lit", PrettifyHighlighter.hex2Rgb("#3387CC"));
        colors.put("pun", PrettifyHighlighter.hex2Rgb("#ffffff"));
        colors.put("dec", PrettifyHighlighter.hex2Rgb("#3387CC"));
        colors.put("pln", PrettifyHighlighter.hex2Rgb("#ffffff"));

        return colors;
    }
}
