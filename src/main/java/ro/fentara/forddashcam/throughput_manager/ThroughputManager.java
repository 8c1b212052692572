/*
 * Measures BLE transfer rate in a process-wide singleton. didUpdateBleThroughput opens a window on
 * its first positive sample and sums later samples. It posts the average rate since the window
 * opened as a "[kB/s]" string on EventBus, and resetBleTroughput starts a new window.
 * didUpdateThroghput instead averages each sample with the stored value and feeds a
 * below-threshold test through idb into speedIsLow. Both paths read and write the same value
 * field.
 */
package ro.fentara.forddashcam.throughput_manager;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.utils.debounce.Idb;

public class ThroughputManager {

    private static final String TAG = "ThroughputManager";
    private static final boolean D = true;

    private static ThroughputManager sInstance;

    private Idb idb;
    /**
     * Compared with value*1000/1024, so smoothed values below 409.6 count as low.
     */
    private final int THROGHPUT_TRESHOLD = 400;
    private final int THROGHPUT_DEBOUNCE = 15;
    public boolean userKnow;

    private long eventTime = 0;
    private long dt = 0;
    private float value = 0;

    public boolean speedIsLow = false;

    private ThroughputManager() {
        userKnow = false;
        // Built with the same arguments as in reset, so a reset returns the debouncer to its
        // initial state.
        idb = new Idb(false, THROGHPUT_DEBOUNCE, THROGHPUT_DEBOUNCE);
    }

    public static synchronized ThroughputManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThroughputManager();
        }
        return sInstance;
    }

    public String throughputKBs(){
        float x = value;
        float t = 1024;// bytes per KB
        float secColl = 1000;
        // Scales value by 1000/1024 with no elapsed time involved; for example, value 2048 gives
        // "2000.0 KB".
        float currentValue_sec = x/t * secColl;
        return String.valueOf(currentValue_sec) + " KB";
    }

    public void didUpdateBleThroughput(float dT) {
        // A non-positive value means no window is open, so this sample starts one instead of being
        // reported.
        if(value > 0)
        {
            // Elapsed time is taken before the sample is added; when no millisecond has passed,
            // the sample is still kept but nothing is posted.
            dt = System.currentTimeMillis() - eventTime;
            value += dT;
            if (dt <= 0) {
                return;
            }
            float x = value;
            float divM = dt; //milliseconds
            float t = 1024;// bytes per KB
            float secColl = 1000;
            // For example, 20480 accumulated over 500 ms gives 20480/500/1024*1000 = 40, posted as
            // "40.00[kB/s]".
            float currentValue_sec = x/divM/t * secColl;
            float currentValueKb_per_s;
            currentValueKb_per_s =  currentValue_sec;

            DecimalFormat df = new DecimalFormat("0.00");
            String kB = df.format(currentValueKb_per_s);

            kB+="[kB/s]";
            EventBus.getDefault().post(new Event(eEVENTS_BLE.EVT_BLE_NOTIFICATION_TROUGHPUT, kB));
        }
        else {
            // first sample starts the measuring window
            value = dT;
            eventTime = System.currentTimeMillis();
            dt = 0;
        }
    }

    /**
     * Clears the window, so the next didUpdateBleThroughput sample opens a new one with a fresh
     * start time.
     */
    public void resetBleTroughput() {
        value = 0;
        eventTime = 0;
        dt = 0;
    }

    public void didUpdateThroghput(float dT) {
        // Each sample moves the stored value halfway toward it; for example, stored 300 and sample
        // 500 give 400, which scales to about 390.6 and so tests as low.
        float x = (value + dT) / 2;
        value = x;
        Logs.d(TAG, "[THROGHPUT] >> Current value : " + throughputKBs() + " value = " + x);

        final float t = 1024;// bytes per KB
        final float secColl = 1000;
        x/=t;
        float currentValue_sec = x * secColl;

        boolean bufferFiilingLow = idb.debounce(currentValue_sec < THROGHPUT_TRESHOLD);
        // speedIsLow changes only when the debounced result differs from its current value, so
        // each low or high log line marks a transition.
        if (bufferFiilingLow != speedIsLow) {
            speedIsLow = bufferFiilingLow;
            if (speedIsLow) {
                Logs.d(TAG, "[THROGHPUT] >> low trigger");
                if(userKnow)
                {
                }
            }
            else {
                Logs.d(TAG, "[THROGHPUT] >> high trigger");
            }
        }
    }

    /**
     * Clears the low-speed flag and the debounce history but leaves value, so the next average
     * still starts from the old stored value.
     */
    public void reset()
    {
        speedIsLow = false;
        idb = new Idb(false, THROGHPUT_DEBOUNCE, THROGHPUT_DEBOUNCE);
    }

}
