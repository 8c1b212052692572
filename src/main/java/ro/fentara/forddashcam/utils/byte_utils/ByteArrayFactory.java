/*
 * Reads little-endian integers and zero-terminated UTF-8 strings from a byte array, and builds
 * such an array by appending integers. Reads use either an explicit offset or an internal cursor
 * that each cursor-based getter advances by the size it reads. Appends always grow the array at
 * its end and never touch the cursor, so one instance can both build and then read the same bytes.
 * build hands back the internal array itself, not a copy.
 */
package ro.fentara.forddashcam.utils.byte_utils;

import java.nio.ByteBuffer;

public class ByteArrayFactory {

    /**
     * Null until the constructor supplies data or the first add call allocates it; offset-based
     * readers return 0 while it is null.
     */
    private byte[] m_ByteArray = null;
    private int m_IndexRead = 0;

    public ByteArrayFactory() {
        //do nothing
    }

    public ByteArrayFactory(byte[] rawData) {
        m_ByteArray = rawData;
        m_IndexRead = 0;
    }

    public byte getUInt8(int offset) {
        byte data = 0;
        if (m_ByteArray != null) {
            // No bounds check here, so an offset past the end throws instead of returning 0.
            data = m_ByteArray[offset];
        }

        return data;
    }

    public byte getUInt8()
    {
        return getUInt8(m_IndexRead++);
    }

    public short getUInt16(int offset) {
        short data = 0;
        if (m_ByteArray != null) {
            byte[] buff = new byte[2];
            try {
                // The first byte becomes the low byte of the big-endian buffer, giving
                // little-endian order: bytes 0x34, 0x12 read as 0x1234.
                buff[1] = m_ByteArray[offset++];
                buff[0] = m_ByteArray[offset];
                data = ByteBuffer.wrap(buff).getShort();
            } catch (Exception e) {
                data = 0;
            }
        }

        return data;
    }

    /**
     * The cursor moves by 2 even when the read fails and returns 0.
     */
    public short getUInt16()
    {
        int offset = m_IndexRead;
        m_IndexRead += 2;
        return getUInt16(offset);
    }

    public long getUInt32(int offset) {
        long data = 0;
        if (m_ByteArray != null) {
            // The four leading zero bytes keep the long non-negative, so the result spans 0 to
            // 4294967295; bytes FF FF FF FF give 4294967295.
            byte[] buff = new byte[8];
            try {
                buff[0] = 0;
                buff[1] = 0;
                buff[2] = 0;
                buff[3] = 0;
                buff[7] = m_ByteArray[offset++];
                buff[6] = m_ByteArray[offset++];
                buff[5] = m_ByteArray[offset++];
                buff[4] = m_ByteArray[offset];

                data = ByteBuffer.wrap(buff).getLong();
            } catch (Exception e) {
                data = 0;
            }
        }

        return data;
    }

    public long getUInt32()
    {
        int offset = m_IndexRead;
        m_IndexRead += 4;
        return getUInt32(offset);
    }

    public int getCurrentPosition()
    {
        return m_IndexRead;
    }

    public String getString(int startPosition)
    {
        int endPosition = 0;
        int size;
        Boolean foundEnd = false;
        String text = null;

        try {
            int i = startPosition;
            // A null array throws here and is caught, so the result is then null.
            for(; i < m_ByteArray.length; i++) {
                if(m_ByteArray[i] == 0)
                {
                    endPosition = i;
                    foundEnd = true;
                    break;
                }
            }
            // Without a zero terminator from startPosition onward the result is null.
            if(foundEnd) {
                size = endPosition - startPosition;
                byte[] temp = new byte[size];
                for(int j = 0; j < size; j++)
                {
                    temp[j] = m_ByteArray[startPosition + j];
                }
                text = new String(temp, "UTF-8");
            }
        } catch(Exception e)
        {
            text = null;
        }

        return text;
    }

    public String getString()
    {
        String text = getString(m_IndexRead);

        if(text != null) {
            // Skips to the terminator that getString(int) already found, then one past it, so the
            // next read starts after the string.
            while(m_ByteArray[m_IndexRead] != 0)
                m_IndexRead++;
            m_IndexRead += 1; //plus null terminator
        }

        return text;
    }

    public void addUInt8(byte data)
    {
        int startIndex = increaseSize(1);
        m_ByteArray[(startIndex + 0)] = data;
    }

    public void addUInt16(short data) {
        int startIndex = increaseSize(2);
        m_ByteArray[(startIndex + 0)] = (byte)((data >> 0) & 0xFF);
        // Low byte first, the same order getUInt16 reads back.
        m_ByteArray[(startIndex + 1)] = (byte)((data >> 8) & 0xFF);
    }

    public void addUInt32(long data) {
        int startIndex = increaseSize(4);
        // Only the low 32 bits of the long are written, least significant first.
        m_ByteArray[(startIndex + 0)] = (byte)((data >> 0) & 0xFF);
        m_ByteArray[(startIndex + 1)] = (byte)((data >> 8) & 0xFF);
        m_ByteArray[(startIndex + 2)] = (byte)((data >> 16) & 0xFF);
        m_ByteArray[(startIndex + 3)] = (byte)((data >> 24) & 0xFF);
    }

    public byte[] build()
    {
        return m_ByteArray;
    }

    /**
     * Copies the whole array into a new one that is size bytes longer and returns the old length,
     * which is where the caller writes the new bytes; every add call reallocates.
     */
    private int increaseSize(int size)
    {
        int arrayPos = 0;
        byte[] temp;

        if(m_ByteArray == null)
        {
            m_ByteArray = new byte[size];
        } else {
            arrayPos = m_ByteArray.length;
            temp = new byte[arrayPos + size];
            for (int i = 0; i < m_ByteArray.length; i++) {
                temp[i] = m_ByteArray[i];
            }
            m_ByteArray = temp;
        }

        return arrayPos;
    }

}
