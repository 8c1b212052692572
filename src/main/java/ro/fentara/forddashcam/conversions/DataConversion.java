package ro.fentara.forddashcam.conversions;

/**
 * Reads the strings the dashcam sends the way the iOS app reads them with NSString intValue and
 * boolValue: a null, empty or non-numeric string gives 0 or false.
 */
public class DataConversion {

    /**
     * Leading whitespace, then an optional sign and the leading digits; anything after them is
     * ignored. "42", " 42abc" and "+42" give 42, "-7" gives -7, "abc" gives 0. Values beyond the
     * int range are clamped to it.
     */
    public static int parseIntegerIos(String value) {
        if (value == null) {
            return 0;
        }
        int i = skipWhitespace(value);
        boolean negative = false;
        if (i < value.length() && (value.charAt(i) == '+' || value.charAt(i) == '-')) {
            negative = value.charAt(i) == '-';
            i++;
        }
        long result = 0;
        while (i < value.length() && value.charAt(i) >= '0' && value.charAt(i) <= '9') {
            // Stops growing once past the int range; the clamp below gives the limit.
            if (result <= Integer.MAX_VALUE) {
                result = result * 10 + (value.charAt(i) - '0');
            }
            i++;
        }
        if (negative) {
            return (int) Math.max(-result, Integer.MIN_VALUE);
        }
        return (int) Math.min(result, Integer.MAX_VALUE);
    }

    /**
     * True when, after leading whitespace, an optional sign and leading zeros, the string starts
     * with Y, y, T, t or a digit 1-9. "1", "YES", "true" and "007" give true; "0", "no", "false"
     * and "" give false.
     */
    public static boolean parseBooleanIos(String value) {
        if (value == null) {
            return false;
        }
        int i = skipWhitespace(value);
        if (i < value.length() && (value.charAt(i) == '+' || value.charAt(i) == '-')) {
            i++;
        }
        while (i < value.length() && value.charAt(i) == '0') {
            i++;
        }
        if (i >= value.length()) {
            return false;
        }
        char c = value.charAt(i);
        return c == 'Y' || c == 'y' || c == 'T' || c == 't' || (c >= '1' && c <= '9');
    }

    private static int skipWhitespace(String value) {
        int i = 0;
        while (i < value.length() && Character.isWhitespace(value.charAt(i))) {
            i++;
        }
        return i;
    }
}
