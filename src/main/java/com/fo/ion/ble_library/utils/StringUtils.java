package com.fo.ion.ble_library.utils;

import java.math.BigDecimal;
import java.nio.charset.Charset;

public class StringUtils {

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Tells if the specified string is a number
     */
    public static boolean isNumber(String str) {
        try {
            // A null input also throws here, so it yields false; forms like "1e3" and "-0.5" count
            // as numbers.
            new BigDecimal(str);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Remove all blank characters: Spaces, Tabs, LineBreaks
     */
    public static String removeAllBlank(String aParam) {
        if (aParam == null) {
            return null;
        }
        return aParam.replaceAll("\\s+", "");
    }

    /**
     * Trim leading and trailing spaces and full-width spaces
     */
    public static String fullSpaceTrim(String value) {
        if (value == null) {
            return null;
        }
        int len = value.length();
        int st = 0;
        char[] val = value.toCharArray();
        // U+3000 is the full-width space. Tabs and other whitespace are kept, unlike String.trim.
        char full_space = (char) 12288;
        char space = (char) 32;
        while ((st < len) && (val[st] == space || val[st] == full_space)) {
            st++;
        }
        // For an all-space input st already equals len, so this loop stops at once and the result
        // is empty.
        while ((st < len) && (val[len - 1] == space || val[len - 1] == full_space)) {
            len--;
        }
        String result = "";
        if (st > len) {
            result = "";
        } else {
            result = value.substring(st, len);
        }
        return result;
    }

    /**
     * Decodes an UTF8-encoded string from the specified bytes
     */
    public static String decodeUTF8(byte[] bytes) {
        // Malformed bytes decode to replacement characters instead of throwing.
        return new String(bytes, UTF8_CHARSET);
    }

    /**
     * Encodes the specified string into UTF8 bytes
     */
    public static byte[] encodeUTF8(String string) {
        // Unlike the helpers above, this does not accept null.
        return string.getBytes(UTF8_CHARSET);
    }

}
