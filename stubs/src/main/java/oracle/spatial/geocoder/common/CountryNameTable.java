/*
 * Stand-in for the country table of the original product's geocoder library (package
 * oracle.spatial.geocoder.common), which may not be fetched. Built on java.util.Locale.
 */
package oracle.spatial.geocoder.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Turns ISO 3166 three-letter codes and English country names into two-letter codes. */
public class CountryNameTable {
    private static final Map<String, String> CODES = new HashMap<>();

    public static synchronized void initialize() {
        if (!CODES.isEmpty()) {
            return;
        }
        for (String iso2 : Locale.getISOCountries()) {
            Locale l = new Locale("", iso2);
            CODES.put(iso2, iso2);
            CODES.put(l.getISO3Country(), iso2);
            CODES.put(l.getDisplayCountry(Locale.ENGLISH).toUpperCase(Locale.ENGLISH), iso2);
        }
        CODES.put("USA", "US");
        CODES.put("UNITED STATES OF AMERICA", "US");
        CODES.put("UK", "GB");
        CODES.put("GREAT BRITAIN", "GB");
    }

    /** The upper-case two-letter code, or null for an unknown country. */
    public static String getCountryCode2(String country) {
        initialize();
        return country == null ? null : CODES.get(country.trim().toUpperCase(Locale.ENGLISH));
    }
}
