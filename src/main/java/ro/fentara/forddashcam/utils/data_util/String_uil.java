/*
 * Static string helpers: numeric test, whitespace removal, trimming of spaces and character 12288
 * at both ends, and UTF-8 byte conversion.
 */
package ro.fentara.forddashcam.utils.data_util;

import java.math.BigDecimal;
import java.nio.charset.Charset;

public class String_uil {

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public static boolean isNumber (String s){
        try {
            // Parses the whole string, so "1e3" passes, while null, empty or space-padded input
            // throws and returns false.
            BigDecimal bigDecimal = new BigDecimal(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String removeAllBlank(String string) {
        return string == null ? null : string.replaceAll("\\s+", "");
    }

    public static String fullSpaceTrim(String string) {
        if (string == null) return null;
        int t = 0;
        int o = string.length();
        while (t < o && (string.charAt(t) == ' ' || string.charAt(t) == 12288 ))
            t++;
        // The t < o guard stops an all-pad string such as "  " at substring(2, 2), which is "".
        while (t < o && (string.charAt(o-1) == ' ' || string.charAt(o-1) == 12288 ))
            o--;
        return t > o ? "" : string.substring(t, o);
    }

    public static String decodeUTF8(byte[] bytes) {
        return new String(bytes, UTF8_CHARSET);
    }

    public static byte[] encodeUTF8(String string) {
        return string.getBytes(UTF8_CHARSET);
    }
}
