/*
 * Shows live satellite data from a connected dashcam and lets the user trigger a cold start,
 * counting the seconds until the receiver reports a fix again. Streaming is switched on when the
 * service binds, or in onStart if it is already bound, and switched off in onStop. Bus events
 * delivered on the main thread drive the screen. GSV updates rebuild the GPS or GLONASS list and
 * refresh the SNR, speed and position labels. A command-complete event starts a repeating
 * one-second timer that a GPS GSV update with a fix stops. Both list builders write the shared
 * item field and create a new adapter on each call.
 */
package ro.fentara.forddashcam.ui.activities.gps_test;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;
import com.fo.ion.ble_library.utils.Timeout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.drivers.dashcam_device.GPSSatellite;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.adapters.GPSAdapter;
import ro.fentara.forddashcam.ui.adapters.GPSItem;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;
import ro.fentara.forddashcam.utils.conversion.DataConversion;

public class GpsTestActivity extends BaseActivity
{

    Button buttonColdStart;
    TextView labelSNR, labelSpeed, labelLongitude, labelLatitude;
    ListView tableViewGPS, tableViewGLONAS;
    ArrayList<GPSItem> gpsItem, glonasItem;
    GPSItem item;
    GPSAdapter gpsAdapter, glonasAdapter;

    /**
     * Repeating timeout that counts cold-start seconds into fixTimer; fixTimerStart resets the
     * count, and fixTimerStop halts it when a fix is seen or the activity stops.
     */
    Timeout fixTimeout;
    int fixTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_test);

        buttonColdStart = (Button) findViewById(R.id.buttonColdStart);
        labelSNR = (TextView) findViewById(R.id.labelSNR);
        labelSpeed = (TextView) findViewById(R.id.labelSpeed);
        labelLongitude = (TextView) findViewById(R.id.labelLongitude);
        labelLatitude = (TextView) findViewById(R.id.labelLatitude);
        tableViewGPS = (ListView) findViewById(R.id.tableViewGPS);
        tableViewGLONAS = (ListView) findViewById(R.id.tableViewGLONAS);

        buttonColdStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only sends the fixed command string to the device. The manager's coldStart call
                // and the timer start wait for DASHCAM_EVT_GPS_CMD_COMPLETE, so a failed send
                // never starts the count.
                dashcamDevice.get().getRcGPS().send_Set_GPSCommand("$PMTK103*30");
                System.out.println("~~~~~~~~~~~~~~~~~~~~~ buttonColdStart clicked");
            }
        });

        // Setup the timeout so you can detect FIX period. How much time the coldstart takes until a FIX is received.
        fixTimeout = new Timeout()
        {
            @Override
            public void timeoutExpired()
            {
                // Each expiry adds one and re-arms itself, so the count keeps running until stop
                // is called. After three expiries the printed text is "Cold start (3 sec)". The
                // text goes only to standard output and is not shown in any view.
                fixTimer++;
                String info = new String("Cold start (" + fixTimer + " sec)");
                System.out.println("~~~~~~~~~~~~~~~~~~~~~ info= " + info);
                fixTimeout.restart();
            }
        };

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event)
    {
        Logs.d(TAG, "eventOccured: " + event.toString());

        // Events are matched by type in sequence. A type with no branch, or the empty
        // GPS_STATE_CHANGED branch, only reaches the trace print at the end.
        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_BACKGROUND)
        {
            enterInBackground();
        }
        else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND)
        {
            enterInForeground();
            // Returning to the foreground redraws the GPS list only. If the BLE link dropped while
            // in the background, the screen is left through the back action.
            setTableViewGPS();
            if (!dashcamDevice.get().isBLELinkConnected()) {
                onBackPressed();
            }
        }
        else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_GPS_GSV_UPDATED)
        {
            setTableViewGPS();
            // The GPS branch reads averageSNR(), while the GLONASS branch reads
            // getAverageSNRValue().
            labelSNR.setText("SNR = " + dashcamDevice.get().getRcGPS().getGpsManager().averageSNR());

            if (dashcamDevice.get().getRcGPS().getGpsManager().isFixDone())
            {
                labelSNR.setBackgroundColor(Color.GREEN);
                labelSNR.setTextColor(Color.BLACK);
                // Only this GPS branch stops the fix timer. A GLONASS update that reports a fix
                // recolours the label but leaves the count running.
                fixTimerStop();
            }
            else
            {
                labelSNR.setBackgroundColor(Color.RED);
                labelSNR.setTextColor(Color.WHITE);
            }
            labelSpeed.setText(dashcamDevice.get().getRcGPS().getGpsManager().getSpeed());
            labelLatitude.setText(dashcamDevice.get().getRcGPS().getGpsManager().getLatitude());
            labelLongitude.setText(dashcamDevice.get().getRcGPS().getGpsManager().getLongitude());
        }
        else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_GLONAS_GSV_UPDATED)
        {
            setTableViewGLONAS();
            labelSNR.setText("SNR = " + dashcamDevice.get().getRcGPS().getGpsManager().getAverageSNRValue());

            if (dashcamDevice.get().getRcGPS().getGpsManager().isFixDone())
            {
                labelSNR.setBackgroundColor(Color.GREEN);
                labelSNR.setTextColor(Color.BLACK);
            }
            else
            {
                labelSNR.setBackgroundColor(Color.RED);
                labelSNR.setTextColor(Color.WHITE);
            }
            labelSpeed.setText(dashcamDevice.get().getRcGPS().getGpsManager().getSpeed());
            labelLatitude.setText(dashcamDevice.get().getRcGPS().getGpsManager().getLatitude());
            labelLongitude.setText(dashcamDevice.get().getRcGPS().getGpsManager().getLongitude());
        }
        else if(event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED)
        {
            BleDashcamPeripheral disconnectedPeripheral = (BleDashcamPeripheral) event.data;
            // Only a disconnect of the peripheral this activity is using shows the error.
            // Disconnects of other peripherals are ignored.
            if(bleDashcamPeripheral.get().equals(disconnectedPeripheral))
            {
                showErrorMessage(getString(R.string.dashcam_disconnected_settingsviewcontroller_1), new CompletationHandler()
                {
                    @Override
                    public void onTaskCompleted(Object data)
                    {
                        gotoPairedDashcamsViewController();
                    }
                });
            }
        }
        else if(event.eventType == eEVENTS_APP.DASHCAM_EVT_GPS_STATE_CHANGED)
        {

        }
        else if(event.eventType == eEVENTS_APP.DASHCAM_EVT_GPS_CMD_COMPLETE)
        {
            showCompleteNotification("Cold start messages sent");
            // Runs only after the device confirms the command. The manager is told a cold start
            // began, and the timer starts again from zero.
            dashcamDevice.get().getRcGPS().getGpsManager().coldStart();
            fixTimerStart();
        }
        else if(event.eventType == eEVENTS_APP.DASHCAM_EVT_GPS_CMD_FAILS)
        {
            showErrorNotification("Cold start messages fails");
        }
        System.out.println("~~~~~~~~~~~~~~~~~~~~~ " + event.eventType);
    }

    /**
     * Rebuilds the GPS list from the manager's current satellites on each call instead of updating
     * the old list, so satellites that vanished drop out.
     */
    void setTableViewGPS()
    {
        gpsItem = new ArrayList<GPSItem>();

        for(int i=0;i<dashcamDevice.get().getRcGPS().getGpsManager().gpsSatellites().size();i++)
        {
            GPSSatellite gpsSatellite = dashcamDevice.get().getRcGPS().getGpsManager().gpsSatellites().get(i);
            String name = "PRN " + gpsSatellite.getSatelliteID();
            // The SNR text is converted with DataConversion.parseIntegerIos before it goes into
            // the item. The satellite's isComplete flag is passed along with it.
            item = new GPSItem(DataConversion.parseIntegerIos(gpsSatellite.getSNR()), name, gpsSatellite.isComplete());
            gpsItem.add(item);
        }

        // Sorts by detail, highest first. For example, details 35, 12 and 40 end up as 40, 35, 12.
        // Because Collections.sort is stable, equal values keep their loop order.
        Collections.sort(gpsItem, new Comparator<GPSItem>()
        {
            @Override
            public int compare(GPSItem c1, GPSItem c2)
            {
                if (c1.detail > c2.detail) return -1;
                if (c1.detail < c2.detail) return 1;
                return 0;
            }
        });

        // A new adapter is attached on every update, replacing the one the ListView held.
        gpsAdapter = new GPSAdapter(this, R.layout.adapter_gps, gpsItem);
        tableViewGPS.setAdapter(gpsAdapter);
    }

    /**
     * Same steps as setTableViewGPS but for the GLONASS satellites and list. It is called only
     * from GLONASS GSV events, so the foreground event does not refresh it.
     */
    void setTableViewGLONAS()
    {
        glonasItem = new ArrayList<GPSItem>();

        for(int i=0;i<dashcamDevice.get().getRcGPS().getGpsManager().glonasSatellites().size();i++)
        {
            GPSSatellite glonasSatellite = dashcamDevice.get().getRcGPS().getGpsManager().glonasSatellites().get(i);
            String name = "PRN " + glonasSatellite.getSatelliteID();
            item = new GPSItem(DataConversion.parseIntegerIos(glonasSatellite.getSNR()), name, glonasSatellite.isComplete());
            glonasItem.add(item);
        }

        Collections.sort(glonasItem, new Comparator<GPSItem>()
        {
            @Override
            public int compare(GPSItem c1, GPSItem c2)
            {
                if (c1.detail > c2.detail) return -1;
                if (c1.detail < c2.detail) return 1;
                return 0;
            }
        });

        glonasAdapter = new GPSAdapter(this, R.layout.adapter_gps, glonasItem);
        tableViewGLONAS.setAdapter(glonasAdapter);
    }

    void fixTimerStart()
    {
        // The counter is reset before starting, so a second cold start does not continue the
        // earlier count.
        fixTimer = 0;
        System.out.println("~~~~~~~~~~~~~~~~~~~~~ fixTimerStart()");

        fixTimeout.start(1000);
    }

    void fixTimerStop()
    {
        fixTimeout.stop();
    }

    @Override
    public void onStop()
    {
        // Stops the timer and asks the device to stop streaming before the base class handles
        // onStop.
        fixTimerStop();
        dashcamDevice.get().getRcGPS().send_Set_GPSStreaming(false);
        super.onStop();
    }

    @Override
    protected void onServiceBinded(DashCamBleService.DashCamBinder dashCamBleService)
    {
        // Turns streaming on once the service is available. onStart covers the case of returning
        // to the screen while it is still bound.
        dashcamDevice.get().getRcGPS().send_Set_GPSStreaming(true);
        System.out.println("~~~~~~~~~~~~~~~~~~~~~dashcamDevice send_Set_GPSStreaming");
    }

    @Override
    protected void onServiceUnbinded()
    {

    }

    @Override
    protected void onCreateView(Bundle savedInstanceState)
    {

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // On the first start the service is usually not yet bound, so streaming is left to
        // onServiceBinded. This avoids sending before a device connection exists.
        if (isBound)
        {
            dashcamDevice.get().getRcGPS().send_Set_GPSStreaming(true);
            System.out.println("~~~~~~~~~~~~~~~~~~~~~dashcamDevice send_Set_GPSStreaming");
        }
        else
        {
            System.out.println("~~~~~~~~~~~~~~~~~~~~~dashcamDevice did not send_Set_GPSStreaming");
        }
    }

    @Override
    protected void toolbarLogicImplementation(int icon)
    {

    }
}
