/*
 * Static helpers that test, set or clear bits of an int, either one bit by position or a group of
 * bits by mask; each returns a new int and leaves the argument as it was.
 */
package ro.fentara.forddashcam.utils.byte_utils;

public class Bitfield
{
    private Bitfield()
    {

    }

    static public boolean testBit(@BITS_NO.BITS int index, final int bitfield)
    {
        final int mask = 1 << index;
        return ((bitfield & mask) == mask);
    }

    static public int setBit(@BITS_NO.BITS int index, final int bitfield)
    {
        return (1 << index) | bitfield;
    }

    static public int clearBit(@BITS_NO.BITS int index, final int bitfield)
    {
        return ~(1 << index) & bitfield;
    }

    static public int addNum(final int num, final int bitfield)
    {
        return num | bitfield;
    }

    static public int clearNum(final int num, final int bitfield)
    {
        return ~num & bitfield;
    }

    static public boolean testNum(final int num, final int bitfield)
    {
        // True only when every bit of num is set: num 0b0110 against 0b0100 gives false, and num 0
        // always gives true.
        return (bitfield & num) == num;
    }
}
