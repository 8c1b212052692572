/*
 * Builds an Android Location from a pair of NMEA sentences sent by the DVR: latitude, longitude,
 * time, speed and course come from $GPRMC, altitude and accuracy from $GPGGA. Each decoder checks
 * the sentence type by its first comma-separated field, reads one fixed field and falls back to
 * zero (or to the current time for the timestamp) on any parse failure. After the fields are set,
 * initPoint caches a LatLng, and isValid treats a missing point or exactly 0,0 as invalid.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DvrLocation extends Location {

    public static final String DVR_PROVIDER = "DVR_LOCATION_PROVIDER";

    private LatLng mLatLng=null;

    /**
     * Either sentence may be null or of the wrong type: the decoders then return their defaults,
     * so a result is always produced.
     */
    public static Location locationFromGPRMC(String gprmc, String gpgga) {

        double  lat  = decodeLatitude(gprmc);
        double  lon  = decodeLongitude(gprmc);
        double  alt  = decodeAltitude(gpgga);
        long    time = decodeTimestamp(gprmc);
        float   spd  = decodeSpeed(gprmc);
        float   cou  = decodeCourse(gprmc);
        float   acc  = decodeAccuracy(gpgga);
                acc  = decodeAccuracy(gpgga);

        DvrLocation location = new DvrLocation();
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setTime(time);
        location.setSpeed(spd);
        location.setBearing(cou);
        location.setAccuracy(acc);

        // The LatLng is a snapshot of latitude and longitude at this moment; later setLatitude or
        // setLongitude calls do not update it.
        location.initPoint();

        return location;

    }

    public DvrLocation() {
        super(DVR_PROVIDER);
    }

    public void initPoint()
    {
        mLatLng = new LatLng(this.getLatitude(),this.getLongitude());
    }

    public LatLng getLatLng()
    {
        return mLatLng;
    }

    public boolean isValid()
    {
        if(mLatLng == null) return false;
        // 0,0 is what the latitude and longitude decoders return on failure, so it is rejected as
        // a missing fix.
        if (this.getLatitude() == 0 && this.getLongitude() == 0 ) return false;

        return true;
    }

    // speed is given in knots, converted to m/s
    private static float decodeSpeed(String gprmc){
        float speed=0.0f;

        if (isGPRMCValid(gprmc)){
            try{
                // Field 7 is speed over ground; an empty field throws NumberFormatException and
                // leaves speed at 0.
                speed=Float.valueOf((gprmc.split(",")[7]));
                // For example 10 knots becomes 5.14444 m/s.
                speed*=0.514444;
            }
            catch(Exception e)
            { speed=0.0f; }
        }

        return speed;
    }

    private static float decodeAccuracy(String gpgga){
        float accuray=0.0f;

        if (isGPGGAValid(gpgga)){
            try{
                // GGA field 8 is stored unscaled as the accuracy.
                accuray=Float.valueOf((gpgga.split(",")[8]));
            }
            catch(Exception e)
            { accuray=0.0f; }
        }

        return accuray;
    }

    private static double decodeAltitude(String gpgga){
        double altitude=0.0;

        if (isGPGGAValid(gpgga)){
            try{
                altitude=Double.valueOf((gpgga.split(",")[9]));
            }
            catch(Exception e)
            { altitude=0.0; }
        }

        return altitude;
    }

    private static long decodeTimestamp(String gprmc){
        // The current time is kept when the sentence is not $GPRMC or its date or time cannot be
        // parsed.
        long ts = new Date().getTime();

        if (isGPRMCValid(gprmc)) {
            try {
                String[] values = gprmc.split(",");
                String time = values[1];
                String date = values[9];
                // Date field 9 (ddMMyy) and time field 1 (HHmmss) are read as UTC and the fraction
                // is dropped: "230394" and "123519.00" give 23 March 1994 12:35:19 UTC.
                SimpleDateFormat format = new SimpleDateFormat("ddMMyyHHmmss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                ts = format.parse(date + time.split("\\.")[0]).getTime();
            } catch (Exception e) {}
        }

        return ts;
    }

    private static double decodeLatitude(String gprmc){
        double latitude = 0.0;

        if (isGPRMCValid(gprmc)) {
            try {
                String[] values = gprmc.split(",");
                String lat = values[3];
                int lSign = 1;
                // Hemisphere letters are compared case-insensitively; anything other than "s" is
                // treated as north.
                if (values[4].toLowerCase().equals("s")) lSign = -1;
                // For example "4807.038" with "N" becomes "+4807.038" and then 48 + 7.038/60 =
                // 48.1173 degrees.
                latitude = decimalDegreeFromDegreesAndMinutes((lSign == 1 ? "+" : "-") + lat);
            } catch (Exception e) {}
        }

        return latitude;
    }

    private static double decodeLongitude(String gprmc){
        double longitude=0.0;

        if (isGPRMCValid(gprmc)){
            try{
                String lon= (gprmc.split(",")[5]);
                int lSign=1;
                // Only "w" in field 6 makes the longitude negative; every other value is treated
                // as east.
                if (gprmc.split(",")[6].toLowerCase().equals("w")) lSign=-1;

                longitude=decimalDegreeFromDegreesAndMinutes ((lSign==1 ? "+" : "-") + lon);
            }
            catch(Exception e)
            { longitude=0.0; }
        }

        return longitude;
    }

    private static float decodeCourse(String gprmc)
    {
        float course=0.0f;

        if (isGPRMCValid(gprmc)){
            try{
                // Field 8 is course over ground in degrees, passed unchanged to setBearing.
                course=Float.valueOf((gprmc.split(",")[8]));
            }
            catch(Exception e)
            { course=0.0f; }
        }

        return course;
    }

    private static boolean isDataValid(String gprmc){
        boolean flag=false;

        if (isGPRMCValid(gprmc)){
            try{
                String flagData= (gprmc.split(",")[2]);
                if (flagData.toLowerCase().equals("a")) flag=true;
            }
            catch(Exception e)
            { flag=false; }
        }

        return flag;
    }

    private static boolean isGPRMCValid(String gprmc){
        boolean flag=false;

        try{
            String gps= (gprmc.split(",")[0]);
            // A null sentence throws on split and yields false; the talker prefix must be exactly
            // GP, so "$GNRMC" is rejected.
            if (gps.toLowerCase().equals("$gprmc")) flag=true;
        }
        catch(Exception e)
        { flag=false;
        }

        return flag;
    }

    private static boolean isGPGGAValid(String gpgga){
        boolean flag=false;

        try{
            String gps= (gpgga.split(",")[0]);
            if (gps.toLowerCase().equals("$gpgga")) flag=true;
        }
        catch(Exception e)
        { flag=false;
        }

        return flag;
    }

    // converts a signed "[+-]DDMM.mmmm" value into decimal degrees
    private static double decimalDegreeFromDegreesAndMinutes(String degreesAndMinutes){
        double decimalDegrees=0.0;

        try{
            // The input must contain a decimal point; without one temp[1] throws and the result is
            // 0.0.
            String[] temp=degreesAndMinutes.split("\\.");
            String dm=temp[0];
            String ms=temp[1];
            String m=dm.substring(dm.length()-2);
            String d=dm.substring(0,dm.length()-2);
            m=m + "." + ms;
            double minutes = Double.valueOf(m)/60;
            // the sign applies to the whole value, minutes included
            decimalDegrees= d.startsWith("-") ? Double.valueOf(d) - minutes : Double.valueOf(d) + minutes;
        }
        catch(Exception e)
        { decimalDegrees=0.0; }

        return decimalDegrees;
    }

}
