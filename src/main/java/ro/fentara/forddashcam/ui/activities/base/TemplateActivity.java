/*
 * A skeleton screen that inflates the template layout, re-applies the stored language when it
 * starts and when its configuration changes, and logs each lifecycle step. The base-class hooks
 * for the view, toolbar and service binding are empty here. So are the two branches for Bluetooth
 * on and off events, which EventBus delivers on the main thread. On a configuration change it also
 * marks the bound service's binder as changing configuration, so getBinder() must already return a
 * binder by then.
 */
package ro.fentara.forddashcam.ui.activities.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.service.DashCamBleService;

public class TemplateActivity extends BaseActivity
{
    /* CONST */
    private static final String TAG = "TemplateActivity";
    private static final boolean D = true; //debug



    //--------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreateView(Bundle savedInstanceState) {

    }

    @Override
    protected void toolbarLogicImplementation(int currentTab) {

    }

    /* LOGIC DEVELOPMENT
      ### SERVICE FUNCTIONS ###
   */
    @Override
    protected void onServiceBinded(final DashCamBleService.DashCamBinder binder)
    {

    }



    @Override
    protected void onServiceUnbinded()
    {

    }

    /*  ### BASIC LOGs ###   */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.v(TAG, "+++ ON CREATE +++");
        setContentView(R.layout.activity_template);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Running this in onStart, not only in onCreate, re-applies the chosen language each time
        // the screen becomes visible again, including after returning from another activity.
        Language.getInstance().setLanguageAfterConfigChange(this);
        Logs.v(TAG, "++ ON START ++");

    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Logs.v(TAG, "+ ON RESUME +");

    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Logs.v(TAG, "- ON PAUSE -");


    }

    @Override
    public void onStop() {
        super.onStop();
        Logs.v(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {

        // The log is written before super.onDestroy so it runs while the base class has not yet
        // torn anything down.
        Logs.v(TAG, "--- ON DESTROY ---");
        super.onDestroy();
    }



    /*  ### CONFIGURATION LOGIC ###   */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls onConfigurationChanged only for the changes the activity handles itself,
        // and those do not recreate the activity, so onCreate and onStart do not run again and the
        // language must be re-applied here.
        Language.getInstance().setLanguageAfterConfigChange(this);
        Logs.v(TAG, "### onConfigurationChanged ###   newConfig= " + newConfig);

        // Orientations other than landscape and portrait match neither check and are only seen in
        // the general log line above.
        int orientation = newConfig.orientation;
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            Logs.v(TAG, "orientation direction =  ORIENTATION_LANDSCAPE ");
        }
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            Logs.v(TAG, "orientation direction =  ORIENTATION_PORTRAIT ");
        }

        // This dereferences the binder directly, so a change arriving while no service is bound
        // throws a NullPointerException.
        getBinder().setActivityIsChangingConfiguration(true);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_template_activity, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The Up (home) press is consumed here with no action, so the base class never receives
        // it.
        if (id == android.R.id.home)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        Logs.d(TAG, "onActivityResult, resultCode=  " + resultCode + " ,requestCode= " + requestCode + "Intent = " + intent);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event)
    {
        Logs.d(TAG, "eventOccured: " + event.toString());
        // Only the type is compared. Both branches are empty, so every event, matched or not, is
        // only logged.
        if (event.eventType == eEVENTS_BLE.BLE_EVT_BLUETOOTH_OFF)
        {
        } else if (event.eventType == eEVENTS_BLE.BLE_EVT_BLUETOOTH_ON)
        {
        }
    }



}
