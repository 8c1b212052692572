/*
 * Carries one library event: a type, an optional source, a payload, a number, an exception, an
 * extra map and an error code, plus the moment it was created. Callers pick the constructor that
 * matches what they have, and fields they skip keep their defaults: unknown type, the
 * no-description text and error code -1. The accessors read the extra map and the exception
 * without throwing. toString uses them as fallbacks when there is no payload.
 */
package com.fo.ion.ble_library.events;

import com.fo.ion.ble_library.utils.ByteUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Event implements Serializable
{
    public final String NO_DESCRIPTION = "No description available";
    public EventType eventType = eEVENTS_BLE.EVT_UNKNOWN;
    public Object data;
    public Object eventSource;
    public Number number;
    public Exception error;
    public Map moreData;
    public String description = NO_DESCRIPTION;
    /**
     * Set when the object is built, so it records creation time rather than delivery time.
     */
    private final Date timestamp = new Date();
    /**
     * -1 means no error code was given. Only the two int constructors set it.
     */
    public int errorCode = -1;


    public Event()
    {
    }

    public Event(EventType eType, Object eSource, Object data)
    {
        this.eventType = eType;
        this.data = data;
        this.eventSource = eSource;
        this.description = NO_DESCRIPTION;
    }

    public Event(EventType eType, Object eSource, Object data, String description)
    {
        this.eventType = eType;
        this.data = data;
        this.eventSource = eSource;
        this.description = description;
    }

    /**
     * Leaves eventSource null, unlike the four-argument form.
     */
    public Event(EventType eType, Object data, String description)
    {
        this.eventType = eType;
        this.data = data;
        this.description = description;
    }

    public Event(EventType eType)
    {
        this.eventType = eType;
        this.description = NO_DESCRIPTION;
    }

    public Event(EventType eType, Object data)
    {
        this.eventType = eType;
        this.data = data;
        this.description = NO_DESCRIPTION;
    }

    public Event(EventType eType, Number number)
    {
        this.eventType = eType;
        this.description = NO_DESCRIPTION;
        this.number = number;
    }

    /**
     * The string fills both data and description, so toString prints it as the payload.
     */
    public Event(EventType eType, String number)
    {
        this.eventType = eType;
        this.data = number;
        this.description = number;
    }

    public Event(EventType eType, Object eSource, Exception error)
    {
        this.eventType = eType;
        this.eventSource = eSource;
        // A null error is replaced by a placeholder, so getErrorString returns "N/A" rather than
        // null.
        if(error == null) this.error = new Exception ("N/A");
        else this.error = error;
        this.description = NO_DESCRIPTION;
    }

    public Event(EventType eType, Exception error)
    {
        this.eventType = eType;
        if(error == null) this.error = new Exception ("N/A");
        else this.error = error;
        this.description = NO_DESCRIPTION;
    }

    public Event(EventType eventType, String description, int errorCode)
    {
        this.eventType = eventType;
        this.description = description;
        this.errorCode = errorCode;
    }

    public Event(EventType eventType, int errorCode)
    {
        this.eventType = eventType;
        this.description = NO_DESCRIPTION;
        this.errorCode = errorCode;
    }

    public String getTimestampString()
    {
        try {
            // The pattern renders as, for example, 14:05:09.123+0100. Keeping the first 12
            // characters drops the zone offset and leaves 14:05:09.123.
            return new SimpleDateFormat("HH:mm:ss.SSSZ", Locale.US).format(timestamp).substring(0,12);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    public String getMoreDataString()    {
        try {
            // Returns null instead of throwing when moreData is null or has no Key1 entry, because
            // the exception is swallowed.
            return moreData.get("Key1").toString();
        } catch (Exception e) {
        }
        return null;
    }

    public String getErrorString()    {
        try {
            return error.getMessage();
        } catch (Exception e) {
        }
        return null;
    }

    public Object getPayloadObject()    {
        try {
            // Same null-tolerant read as getMoreDataString, but under the key ObjectKey.
            return moreData.get("ObjectKey");
        } catch (Exception e) {
        }
        return null;
    }
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("eventType : " + eventType + "\n\r");
        sb.append("eventSource : " + eventSource + "\n\r");
        sb.append("eventData : " + data + "\n\r");
        // With a payload, the header lines are returned followed by a length and the content. Byte
        // arrays show their real length and a hex dump, so three bytes give (3) then hex. Any
        // other object always shows (0) and then its toString.
        if(data != null)
        {
            if(data instanceof byte[])
            {
                sb.append("(").append( ((byte[])data).length).append(") ").append(ByteUtils.byteArrayToHexString((byte[])data));
            } else
            {
                sb.append("(").append(0).append(") ").append(data.toString());
            }
            return sb.toString();
        }

        // Without a payload, the first non-null of the Key1 extra, the error message and the
        // ObjectKey payload is returned on its own, without the header lines. Only when all three
        // are null is the header returned.
        String result = getMoreDataString();
        if(result!=null)
            return result;

        result = getErrorString();
        if(result!=null)
            return result;

        Object o = getPayloadObject();
        if(o!=null)
            return o.toString();

        return sb.toString();
    }
}
