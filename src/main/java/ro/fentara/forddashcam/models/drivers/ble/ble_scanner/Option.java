/*
 * Gives each BLE scanner option its own bit and merges options into one int mask, through getFlags
 * for an array or the or methods for one more option.
 */
package ro.fentara.forddashcam.models.drivers.ble.ble_scanner;

import ro.fentara.forddashcam.utils.byte_utils.BitwiseEnum;

public enum Option implements BitwiseEnum
{
    CONNECTABLE(0x01),

    /**
     * Scan response will contain the name of the device
     */
    INCLUDE_NAME(0x02),

    /**
     * Scan response will contain the transmission power of the device
     */
    INCLUDE_TX_POWER(0x04);

    public static int getFlags(Option[] options)
    {
        int flags = 0x00;

        // A null array yields 0, and a repeated option sets the same bit once, so two INCLUDE_NAME
        // entries still give 0x02.
        if( options != null )
        {
            for( Option option : options )
            {
                flags |= option.bit();
            }
        }

        return flags;
    }

    private Option(int bit)
    {
        m_bit = bit;
    }

    private final int m_bit;

    public int or(BitwiseEnum bitwiseEnums)
    {
        return m_bit | bitwiseEnums.bit();
    }

    public int or(int bitwiseEnumsMask)
    {
        return bitwiseEnumsMask | bit();
    }

    public int bit()
    {
        return m_bit;
    }

    public boolean overlaps(int bitwiseEnumsMask)
    {
        // A mask of 0x06 overlaps INCLUDE_TX_POWER (0x04) but not CONNECTABLE (0x01).
        return (bitwiseEnumsMask & m_bit) != 0x0;
    }
}
