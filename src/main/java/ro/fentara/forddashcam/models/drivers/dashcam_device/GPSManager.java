/*
 * Parses NMEA sentences from the dashcam into satellite lists and position state, and reports
 * changes on the EventBus. updateWithNMEA is the entry point. GPGSV and GLGSV sentences create or
 * refresh GPSSatellite objects in the GPS or GLONAS list. GPRMC and GNRMC sentences set the fix
 * flag, latitude, longitude and speed. Each satellite calls back through paramsDidChange, which
 * drops it from its list once it reports itself invisible and then posts a GSV-updated event.
 * Every recognized sentence restarts a shared timeout whose expiry clears gpsFound, and coldStart
 * resets all of this state.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import android.util.Log;

import com.fo.ion.ble_library.events.Event;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.utils.conversion.DataConversion;
import ro.fentara.forddashcam.utils.time_util.Timeout;

public class GPSManager implements  GPSSatelliteListener{

    /**
     * Satellites from GPGSV sentences, in order of first sighting; computeAverageSNR reads only
     * the first four, and paramsDidChange removes entries whose own timeout expired.
     */
    ArrayList<GPSSatellite> mutableGPS = new ArrayList<GPSSatellite>();
    /**
     * Satellites from GLGSV sentences, kept like mutableGPS but left out of the average SNR.
     */
    ArrayList<GPSSatellite> mutableGLONAS = new ArrayList<GPSSatellite>();

    /**
     * Watchdog restarted by foundNMEAPacket on each recognized sentence; it fires only when no GSV
     * or RMC sentence arrives before it runs out, and marks the GPS as lost.
     */
    Timeout timeout = new Timeout() {
        @Override
        public void timeoutExpired() {
           gpsFound = false;
           EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_GPS_STATE_CHANGED));
        }
    };

    private String speed;
    private boolean fixDone;
    private String latitude;
    private String longitude;
    /**
     * Integer mean SNR of up to four GPS satellites, rebuilt from zero on each computeAverageSNR
     * call; averageSNR adds the unit, so 35 becomes "35 dB".
     */
    int averageSNRValue = 0;
    /**
     * True from the first recognized sentence until the watchdog expires or coldStart runs.
     */
    private boolean gpsFound;

    String TAG = "GPSManager";

    public ArrayList<GPSSatellite> gpsSatellites() {
       return mutableGPS;
    }

    public ArrayList<GPSSatellite> glonasSatellites() {
        return mutableGLONAS;
    }

    public String averageSNR() {
          return averageSNRValue + " dB";
    }

    public String getSpeed() {
        return speed;
    }

    public boolean isFixDone() {
        return fixDone;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public boolean isGpsFound() {
        return gpsFound;
    }

    public Timeout getTimeout() {
        return timeout;
    }

    public int getAverageSNRValue() {
        return averageSNRValue;
    }

    /**
     * Returns the manager to its empty state and posts all three events so listeners redraw with
     * cleared lists and "---" placeholders; stopping the watchdog first keeps it from posting a
     * state change after the reset.
     */
    public void coldStart() {
     mutableGPS.clear();
     mutableGLONAS.clear();
     timeout.stop();
     fixDone = false;
     gpsFound = false;
     latitude =  "---";
     longitude =  "---";
     speed = "---";
     averageSNRValue = 0;
     EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_GPS_GSV_UPDATED));
     EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_GLONAS_GSV_UPDATED));
     EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_GPS_STATE_CHANGED));
     }
    /**
     * Each of the four tests compares the first comma field with a different tag, so at most one
     * branch runs per sentence. Any other sentence is ignored and does not restart the watchdog.
     */
    void  updateWithNMEA(String NMEA)
    {
        if(isGPGSV(NMEA))
        {
            Log.v(TAG," >>"+ NMEA);
            foundNMEAPacket();
            // A GSV sentence carries up to four satellite blocks; index 0 to 3 picks the block,
            // and the getters return null for a block the sentence lacks.
            for(int index = 0; index < 4; index++)
            {
                String satelliteID = getSatelliteID(NMEA, index);
                String azimuth = getAzimuth(NMEA, index);
                String elevation = getElevation(NMEA, index);
                String snr = getSNR(NMEA, index);
                // Blocks without an ID or with an empty SNR are skipped, so a satellite in view
                // but not tracked never enters the list; getSNR can return an empty string when
                // the SNR is not the last field, hence the length test.
                if (satelliteID != null && snr != null && snr.length() > 0)
                {
                    GPSSatellite gpsSatellite = getGPSSatelliteByID(satelliteID);
                    if(gpsSatellite == null)
                    {
                        Log.v(TAG, "NEW GPS SATELLITE FOUND >>" + satelliteID);
                        gpsSatellite = new GPSSatellite(this, false);
                        mutableGPS.add(gpsSatellite);
                    }
                    // The average is taken before updateSNR, so it reads the SNR values already
                    // stored and this satellite's new value counts on a later call.
                    computeAverageSNR();
                    gpsSatellite.updateSNR(snr, elevation, azimuth, satelliteID);
                }
            }
        }
        if(isGLGSV(NMEA))
        {
            Log.v(TAG," >>"+ NMEA);
            foundNMEAPacket();
            for(int index = 0; index < 4; index++)
            {
                String satelliteID = getSatelliteID(NMEA, index);
                String azimuth = getAzimuth(NMEA, index);
                String elevation = getElevation(NMEA, index);
                String snr = getSNR(NMEA, index);
                if(satelliteID != null && snr != null && snr.length() > 0)
                {
                    GPSSatellite glonasSatellite = getGLONASSatelliteByID(satelliteID);
                    if(glonasSatellite == null)
                    {
                        Log.v(TAG, "NEW GLONAS SATELLITE FOUND >>" + satelliteID);
                        glonasSatellite = new GPSSatellite(this, true);
                        mutableGLONAS.add(glonasSatellite);
                    }
                    glonasSatellite.updateSNR(snr, elevation, azimuth, satelliteID);
                }
            }
        }
        if(isGPRMC(NMEA))
        {
           foundNMEAPacket();
           // Field 2 of an RMC sentence is the status, and only "A" counts as a fix; position and
           // speed are stored either way, as "---" when their fields are empty.
           if(isGPRMCValid(NMEA)) {
               fixDone = true;
           } else {
              fixDone = false;
           }
           latitude =     getLatitude(NMEA);
           longitude =    getLongitude(NMEA);
           speed =        getSpeed(NMEA);
        }
        if(isGNRMC(NMEA))
        {
            foundNMEAPacket();
            // GNRMC has the same field layout, so the GPRMC helpers parse it too.
            if(isGPRMCValid(NMEA)) {
              fixDone = true;
              }
            else {
              fixDone = false;
             }
            latitude =     getLatitude(NMEA);
            longitude =    getLongitude(NMEA);
            speed =        getSpeed(NMEA);
        }
    }


    boolean isGPGSV(String sentence)
    {
        // An empty sentence splits into one empty string, which matches no tag.
        ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
        if(slices.size() > 0)
        {
            return slices.get(0).equals("$GPGSV");
        }
        return false;
    }

    boolean isGLGSV(String sentence)
    {
        ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
        if(slices.size() > 0)
        {
            return slices.get(0).equals("$GLGSV");
        }
        return false;
    }

    /**
     * In a GSV block, field 4 + 4*index is the ID, followed by elevation, azimuth and SNR; for
     * index 1 these are fields 8, 9, 10 and 11. An empty ID is returned as is.
     */
    String getSatelliteID(String sentence, int index) {
     ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
     int offsetSats = index * 4;
     int idx = 4 + offsetSats;
     if (idx < slices.size())
     {
         return slices.get(idx);
     }
     return null;
   }

    String getElevation(String sentence, int index) {
    ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
    int offsetSats = index * 4;
    int idx = 5 + offsetSats;
    if (idx < slices.size())
    {
        String val = slices.get(idx);
        if (val != null && val.length() > 0)
        {
            return val;
        }
    }
    return null;
    }

    String getAzimuth(String sentence, int index) {
    ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
    int offsetSats = index * 4;
    int idx = 6 + offsetSats;
    if (idx < slices.size())
    {
        String val = slices.get(idx);
        if (val != null && val.length() > 0)
        {
            return val;
        }
    }
    return null;
    }

    /**
     * The SNR may be the last field of the sentence, such as "42*7A", which is cut to "42". When a
     * '*' is present, null is returned unless both the value and the part after '*' are longer
     * than one character, so "*7A" and "5*7A" both give null. String.split drops trailing empty
     * fields, so a missing final SNR puts idx out of range and also gives null.
     */
    String getSNR(String sentence, int index) {
    ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
    int offsetSats = index * 4;
    int idx = 7 + offsetSats;
    if (idx < slices.size())
    {
        String val = slices.get(idx);
        // The last field of a sentence carries the checksum after '*'
        if (val.contains("*"))
        {
                ArrayList<String> sValues = new ArrayList<String>(Arrays.asList(val.split("\\*")));
                if(sValues.size()<2) return null;
                val = sValues.get(0);
                String nextValue = sValues.get(1);
                if ((val == null || nextValue == null) || (val.length() <= 1 || nextValue.length() <= 1)) return null;
        }
        return val;
    }
    return null;
    }




        /**
         * Field 3 of a GSV sentence is the satellites-in-view count; null when absent or empty.
         */
        String getSatellitesInView(String sentence) {
        ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
        if(3 < slices.size())  {
        final String val = slices.get(3);
          if (val != null && val.length() > 0)              {
                return val;
            }
          }
        return null;
        }

        boolean isGPRMC(String sentence){
        ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
        if(slices.size() > 0)  {
          return slices.get(0).equals("$GPRMC");
        }
        return false;
    }

    boolean isGNRMC(String sentence){
        ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
        if(slices.size() > 0)  {
         return slices.get(0).equals("$GNRMC");
          }
        return false;
    }

    boolean isGPRMCValid(String sentence){
    ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
    if(slices.size() > 2)
         {
        String slice = slices.get(2);
        return slice.equals("A");
        }
        else   return false;
    }

    /**
     * Joins the latitude from field 3 with its hemisphere letter from field 4, giving text such as
     * "4426.5 N"; returns "---" if either field is empty or the sentence is too short.
     */
    String getLatitude(String sentence) {
        ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
        if(slices.size() > 4)
        {
          String val = slices.get(3);
          String nextVal = slices.get(4);
          if((val != null && nextVal != null) && (val.length() > 0 && nextVal.length() > 0)) {
            return val + " "+ nextVal;
          }
        }
        return "---";
    }

    /**
     * Same as getLatitude, using fields 5 and 6 for the longitude and its hemisphere letter.
     */
    String getLongitude(String sentence) {
        ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
        if(slices.size() > 6)
        {
            String val = slices.get(5);
            String nextVal = slices.get(6);
            if ((val != null && nextVal != null) && (val.length() > 0 && nextVal.length() > 0)) {
                return val + " "+ nextVal;
            }
        }
        return "---";
    }

    /**
     * Field 7 of an RMC sentence, the speed over ground, kept as text; "---" when empty.
     */
    String getSpeed(String sentence) {
        ArrayList<String> slices = new ArrayList<String>(Arrays.asList(sentence.split(",")));
        if(slices.size() > 7) {
            String val = slices.get(7);
            if ((val != null)&& (val.length() > 0)) {
                return val;
            }
        }
        return "---";
    }
    /**
     * Linear search that compares IDs as text, so "05" and "5" count as different satellites.
     * Entries get their ID from updateSNR right after being added, and expired ones are removed
     * before their ID is cleared.
     */
    GPSSatellite getGPSSatelliteByID(final String ID) {
        for(int i =0; i < mutableGPS.size(); i++ )
        {
            GPSSatellite gpsSatellite = mutableGPS.get(i);
            if(gpsSatellite.satelliteID.equals(ID))
            {
                return gpsSatellite;
            }
        }
        return null;
    }

    GPSSatellite getGLONASSatelliteByID(final String ID) {
        for(int i =0; i < mutableGLONAS.size(); i++ )
        {
             GPSSatellite gpsSatellite = mutableGLONAS.get(i);
              if(gpsSatellite.satelliteID.equals(ID))
              {
                 return gpsSatellite;
              }
        }
        return null;
    }
    // Averages the SNR over at most the first four GPS satellites
    void computeAverageSNR() {
        // Example: stored SNRs 30, 40 and 35 give 105 / 3 = 35, and integer division drops any
        // remainder.
        averageSNRValue = 0;
        int satelliteCount = (mutableGPS.size() <= 4)? mutableGPS.size() : 4;
        for(int i = 0; i < satelliteCount; i++)
        {
            GPSSatellite satellite = mutableGPS.get(i);
            averageSNRValue += DataConversion.parseIntegerIos(satellite.SNR);
        }
        averageSNRValue /= satelliteCount;
    }


    /**
     * Called by each GPSSatellite after updateSNR and when its own timeout expires. A satellite
     * marked "False" is removed from the list that matches its isGlonas flag. In every case a
     * GSV-updated event for that constellation is posted.
     */
    @Override
    public void paramsDidChange(GPSSatellite oSatellite) {
        if(oSatellite.isVisible.equals("False"))
        {
            if(oSatellite.isGlonas() == false)
            {
               Log.v(TAG, ">> REMOVE GPS " +oSatellite );
               mutableGPS.remove(oSatellite);
            } else
            {
                Log.v(TAG, ">> REMOVE GLONAS " +oSatellite );
                mutableGLONAS.remove(oSatellite);
                }
        }
        else {
            if(oSatellite.isGlonas() == false) {

                Log.v(TAG, ">> UPDATE GPS " +oSatellite);
            }else
            {
                Log.v(TAG, ">> UPDATE GLONAS " +oSatellite);

            }
        }
        if(oSatellite.isGlonas() == false) {
            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_GPS_GSV_UPDATED));
        } else {
            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_GLONAS_GSV_UPDATED));
        }
    }
    /**
     * Posts a state change only when gpsFound goes from false to true, then restarts the watchdog
     * so it counts from the latest sentence.
     */
    void foundNMEAPacket(){
        if(gpsFound == false) {
            gpsFound = true;
            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_GPS_STATE_CHANGED));

        }
        timeout.stop();
        timeout.start(3000L);
    }
}
