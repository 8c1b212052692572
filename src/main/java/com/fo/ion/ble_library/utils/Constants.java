/*
 * Shared formatting constants: a date-time pattern and a number formatter limited to two decimals.
 */
package com.fo.ion.ble_library.utils;

import java.text.DecimalFormat;

public class Constants {

    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    //Double to 2 digit
    public static final DecimalFormat DOUBLE_TWO_DIGIT_ACCURACY = new DecimalFormat("#.##");

}
