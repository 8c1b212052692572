/*
 * Named bit positions 0 through 31 of an int, kept in a source-only annotation that Bitfield's
 * index parameters carry to mark an argument as a bit position.
 */
package ro.fentara.forddashcam.utils.byte_utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class BITS_NO
{
    /**
     * SOURCE retention means the compiler discards the annotation, so it checks nothing at run
     * time; an index outside 0 to 31 is still accepted, and Java masks shift counts to five bits,
     * so 1 << 32 equals 1.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BITS {
        /**
         * B0 is the least significant bit (mask 1 << 0 = 1) and B31 is the sign bit.
         */
        public static final int B0  = 0;
        public static final int B1  = 1;
        public static final int B2  = 2;
        public static final int B3  = 3;
        public static final int B4  = 4;
        public static final int B5  = 5;
        public static final int B6  = 6;
        public static final int B7  = 7;
        public static final int B8  = 8;
        public static final int B9  = 9;
        public static final int B10 = 10;
        public static final int B11 = 11;
        public static final int B12 = 12;
        public static final int B13 = 13;
        public static final int B14 = 14;
        public static final int B15 = 15;
        public static final int B16 = 16;
        public static final int B17 = 17;
        public static final int B18 = 18;
        public static final int B19 = 19;
        public static final int B20 = 20;
        public static final int B21 = 21;
        public static final int B22 = 22;
        public static final int B23 = 23;
        public static final int B24 = 24;
        public static final int B25 = 25;
        public static final int B26 = 26;
        public static final int B27 = 27;
        public static final int B28 = 28;
        public static final int B29 = 29;
        public static final int B30 = 30;
        public static final int B31 = 31;
    }
}
