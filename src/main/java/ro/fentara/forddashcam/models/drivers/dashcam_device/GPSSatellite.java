/*
 * Holds one satellite's ID, elevation, azimuth and SNR as raw NMEA text and tells its delegate
 * about each change. updateSNR stores new values, marks the satellite visible and restarts a
 * 10000L timeout. If no update comes before that timeout expires, the satellite marks itself
 * "False", notifies the delegate and clears its values.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import ro.fentara.forddashcam.utils.ios.ns.NSString;
import ro.fentara.forddashcam.utils.time_util.Timeout;

public class GPSSatellite {

    String SNR;
    String azimuth;
    String elevation;
    String  satelliteID;
    boolean isGlonas;
    /**
     * Visibility as the text "True" or "False", which GPSManager.paramsDidChange compares as a
     * string.
     */
    String isVisible;
    GPSSatelliteListener listener;
    GPSSatelliteListener delegate;
    Timeout timeout;

    /**
     * True only when all four values are non-null and non-empty; after expiry all are null, so it
     * returns false.
     */
    public boolean isComplete() {
        return ((azimuth != null) &&(elevation != null) && (SNR != null) && (satelliteID != null)) &&
                ((azimuth.length() > 0) && (elevation.length() > 0) && (SNR.length() > 0) && (satelliteID.length() > 0));
    }

    public Timeout getTimeout() {
        return timeout;
    }

    public GPSSatelliteListener getDelegate() {
        return delegate;
    }

    public String getSNR() {
        return SNR;
    }

    public String getAzimuth() {
        return azimuth;
    }

    public String getElevation() {
        return elevation;
    }

    public String getSatelliteID() {
        return satelliteID;
    }

    public String getIsVisible() {
        return isVisible;
    }

    public boolean isGlonas() {
        return isGlonas;
    }

    public GPSSatelliteListener getListener() {
        return listener;
    }

    /**
     * The listener is kept in delegate, and the satellite starts invisible with no values until
     * its first updateSNR.
     */
    public GPSSatellite(GPSSatelliteListener listener, boolean isGlonas)
    {
        delegate = listener;
        timeout = new Timeout() {
            @Override
            public void timeoutExpired()  {
                isVisible = "False";
                // The delegate is told before the values are cleared, so it still sees the ID when
                // it logs and removes this satellite.
                if(delegate != null) delegate.paramsDidChange(GPSSatellite.this);
                satelliteID = null;
                azimuth = null;
                elevation = null;
                SNR = null;
                }
        };
        isVisible = "False";
        this.isGlonas = isGlonas;
    }

    void updateSNR(String SNR, String ele, String azi, String sat)
    {
        this.SNR = SNR;
        this.azimuth = azi;
        this.elevation = ele;
        this.satelliteID = sat;
        this.isVisible = "True";
        // Each update pushes expiry back to count from the latest sighting.
        timeout.stop();
        timeout.start(10000L);
        if(delegate != null) delegate.paramsDidChange(this);
    }

    @Override
    public String  toString() {
        return NSString.stringWithFormat("(%s)sID=%s,Azimuth=%s,Elevation=%s,SNR=%s",
                isVisible,  satelliteID,  azimuth,  elevation,  SNR);
    }
}
