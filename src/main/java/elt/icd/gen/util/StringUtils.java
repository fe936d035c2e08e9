package elt.icd.gen.util;

/**
 * String helpers for names and xs:boolean values.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * First letter upper case, the rest unchanged.
     */
    public static String capitalize(final String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        // Only the first char is raised: "fooBar" gives "FooBar".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * An xs:boolean: "true" or "1" is true; null and anything else are false.
     */
    public static boolean parseBoolean(final String s) {
        if (s == null) {
            return false;
        }
        // Surrounding whitespace is ignored, but case is not: " 1 " is true and "TRUE" is false.
        final String value = s.trim();
        return "true".equals(value) || "1".equals(value);
    }
}
