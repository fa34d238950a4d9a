package de.elronex.luatest.helper;

import java.util.Locale;

/**
 * Class containing miscellaneous utility methods related to I18N.
 * 
 */
public final class I18nUtils {
    /**
     * This is a utility class that can not be instantiated.
     */
    private I18nUtils() {
    }
    
    /**
     * Returns a valid Locale constructed from the Locale string given in input.
     * 
     * @param locale A string representation of a Locale
     * @return The Locale constructed from the String
     */
    public static Locale getLocaleFromString(String locale) {
        // null passes through as null; "default" matches in any letter case after trimming.
        if (locale == null) {
            return null;
        }
        locale = locale.trim();
        if (locale.toLowerCase().equals("default")) {
            return Locale.getDefault();
        }

        // parse language, country and variant separated by '_'
        final int i_under = locale.indexOf('_');
        // No underscore: the whole string is the language, e.g. "de" gives language "de" and an
        // empty country.
        if (i_under == -1) {
            return new Locale(locale, "");
        }

        final String language = locale.substring(0, i_under);
        final int i_under2 = locale.indexOf('_', i_under + 1);

        if (i_under2 == -1) {
            final String country = locale.substring(i_under + 1);
            return new Locale(language, country);
        } else {
            final String country = locale.substring(i_under + 1, i_under2);
            // Everything after the second underscore is the variant, e.g. "en_US_POSIX" gives en,
            // US, POSIX; "a_b_c_d" gives variant "c_d".
            final String variant = locale.substring(i_under2 + 1);
            return new Locale(language, country, variant);          
        }
    }
}
