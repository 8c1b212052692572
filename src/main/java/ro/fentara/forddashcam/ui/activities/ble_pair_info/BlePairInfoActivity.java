/*
 * Shows an animated instruction screen before BLE pairing and runs a chain of checks on the ready
 * button before moving on to the pairing wait screen. If the phone-issue manager returns a
 * strategy for the manual adapter reset situation, the user is first sent to Bluetooth settings to
 * reset the adapter. The pendingToResetBTadaptor flag and the manager's bt_adaptor_is_resetted
 * value carry that state across the round trip, and onActivityResult replays the click to resume.
 * After that, Bluetooth must be on and, from API 19 up, the GPS provider must be enabled.
 * onServiceBinded can hide the ready button so that cancel becomes the way forward.
 */
package ro.fentara.forddashcam.ui.activities.ble_pair_info;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.fitbit.bluetooth.fbgatt.Situation;
import com.fitbit.bluetooth.fbgatt.strategies.Strategy;
import com.fo.ion.ble_library.drivers.ble.phone_strategy.strategy_manager.PhoneWithIssueManager;
import com.fo.ion.ble_library.events.Event;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.alert.DialogFactory;
import ro.fentara.forddashcam.app.Constants;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_manager.BleDashCamManager;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

public class BlePairInfoActivity extends BaseActivity {
    private final String TAG = "BlePairInfoActivity";
    private final boolean D = true;

    private ImageView ivDashCam;
    private AnimationDrawable dashcamAnimation;

    private Button buttonReady;
    private Button buttonCancel;

    LocationManager lm;
    AlertDialog alertDialog;

    boolean gps_enabled = false;
    Context context = this;
    private boolean pressed =false;
    Handler handler = new Handler();

    /**
     * Set when the user accepts the reset dialog, or by onActivityResult after a finished reset.
     * Cleared in onStop and when a replayed click finds the reset unfinished, so the reset dialog
     * appears again.
     */
    private boolean pendingToResetBTadaptor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) Logs.v(TAG, "+++ ON CREATE +++");

        setContentView(R.layout.activity_ble_pair_info);
        lm=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        ivDashCam = (ImageView) findViewById(R.id.ivDashCam);

        buttonReady = (Button) findViewById(R.id.btnImReady);
        // A null transformation method shows the label exactly as written, without the theme's
        // all-caps transformation.
        buttonReady.setTransformationMethod(null);

        buttonCancel = (Button) findViewById(R.id.btnCancel);
        buttonCancel.setTransformationMethod(null);

        // The cast needs the layout to give ivDashCam an animation-list drawable; onStart starts
        // it.
        dashcamAnimation = (AnimationDrawable) ivDashCam.getDrawable();

        buttonReady.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null strategy means this phone needs no manual adapter reset, so the click
                // goes straight on to the Bluetooth and location checks.
                Strategy executableStrategy = PhoneWithIssueManager.getInstance().getStrategyForPhoneAndSituation(Situation.REQUEST_TO_MANUALY_RESET_BT_ADAPTOR, null);
                Logs.v(TAG, "executableStrategy: "+ executableStrategy );
                if( executableStrategy != null ) {
                    if(!pendingToResetBTadaptor){
                        // Accepting the dialog marks the reset as pending and zeroes the manager's
                        // value before leaving. A non-null argument from the dialog is what opens
                        // Bluetooth settings for a result.
                        alertDialog = DialogFactory.getInstance().requestUserToManualyResetBTadaptorDialog(BlePairInfoActivity.this, new CompletationHandler() {
                            @Override
                            public void onTaskCompleted(Object args1) {
                                pendingToResetBTadaptor =true;
                                BleDashCamManager.getInstance().bt_adaptor_is_resetted = 0;
                                if( args1 != null )
                                {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                    // REQUEST_RESET_BT_ADAPTOR is the code onActivityResult
                                    // matches to resume this flow.
                                    startActivityForResult(intent, Constants.REQUEST_RESET_BT_ADAPTOR);
                                }
                            }
                        });
                        // While the activity is finishing, the dialog is not shown and the click
                        // falls through to the checks below.
                        if (!BlePairInfoActivity.this.isFinishing())
                        {
                            alertDialog.show();
                            return;
                        }
                    }
                    else{
                        Logs.v(TAG, "bt_adaptor_is_reseted = "+BleDashCamManager.getInstance().bt_adaptor_is_resetted);
                        // Per the code's own comments, only the value 4 counts as a finished
                        // reset. Any other value clears both the flag and the value, and the
                        // replayed click re-enters the branch above, which shows the reset dialog
                        // again. On 4, the click continues on to the Bluetooth check.
                        if(BleDashCamManager.getInstance().bt_adaptor_is_resetted != 4){//not ok
                            BleDashCamManager.getInstance().bt_adaptor_is_resetted = 0;
                            pendingToResetBTadaptor = false;
                            buttonReady.performClick();
                            return ;
                        }
                    }
                }

                // With Bluetooth off, the flow stops here after the dialog, and the user has to
                // press ready again.
                if (!isBLEEnabled())
                {
                    showBLEDialog();
                    return;
                }

                // From API 19, location must be on before pairing. If isProviderEnabled throws,
                // gps_enabled keeps its previous value, which is false on the first click.
                if(Build.VERSION.SDK_INT>=19) {
                    try{
                        gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    }catch (Exception ex){}
                    if(gps_enabled)
                    {
                        // Both buttons get false before leaving, and onResume passes true to them
                        // again, so they are restored when the user returns to this screen.
                        PreventMulticlicks(buttonReady, false);
                        PreventMulticlicks(buttonCancel, false);
                        gotoBlePairWaitViewController();
                    }else{
                        pressed=true;
                        // Either button only dismisses the dialog, after optionally opening
                        // location settings, so the user has to press ready again once location is
                        // on.
                        alertDialog = new AlertDialog.Builder(context)
                                .setTitle(R.string.notification_baseviewcontroller)
                                .setMessage(R.string.android_marshmallow_requires_location)
                                .setNegativeButton(R.string.continue_wifilink, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        alertDialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                }).show();

                    }

                }else {
                    PreventMulticlicks(buttonReady, false);
                    PreventMulticlicks(buttonCancel, false);
                    gotoBlePairWaitViewController();
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreventMulticlicks(buttonReady, false);
                // onServiceBinded hides the ready button, and in that state cancel leads forward
                // to the wait screen instead of back to the paired dashcams list.
                if(buttonReady.getVisibility() == View.INVISIBLE){
                    gotoBlePairWaitViewController();
                }
                else{
                    gotoPairedDashcamsViewController();
                }
            }
        });
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {}

    @Override
    protected void onServiceBinded(DashCamBleService.DashCamBinder mService) {
        // Any user info other than "dismissWhenDone", including null, hides the ready button. The
        // cancel button then copies its background and label and takes over its role.
        if ( mService.getUserInfo()==null || !mService.getUserInfo().equals("dismissWhenDone") )
        {
            buttonReady.setVisibility(View.INVISIBLE);
            buttonCancel.setBackground(buttonReady.getBackground());
            buttonCancel.setText(buttonReady.getText());
        }
    }

    @Override
    protected void onServiceUnbinded()
    {

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The language is reapplied on each start so that the labels follow the chosen language
        // after a configuration change.
        Language.getInstance().setLanguageAfterConfigChange( this );
        Logs.v(TAG, "++ ON START ++");
        dashcamAnimation.start();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Logs.v(TAG, "+ ON RESUME +");
        PreventMulticlicks(buttonReady, true);
        PreventMulticlicks(buttonCancel, true);
        ivDashCam.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Logs.v(TAG, "-- ON STOP --");
        // Opening Bluetooth settings also stops this activity, so the flag is cleared at that
        // point as well. onActivityResult sets it again only when the reset reached 4.
        pendingToResetBTadaptor = false;

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event){

    }

    @Override
    protected void toolbarLogicImplementation(int item_to_highlight) {
        showToolbar(false);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logs.d(TAG, "onActivityResult, resultCode=  "+resultCode+" ,requestCode= "+requestCode+"Intent = "+ data );
        switch (requestCode)
        {
            case Constants.REQUEST_RESET_BT_ADAPTOR:
                Logs.v(TAG, "REQUEST_RESET_BT_ADAPTOR, pendingToResetBTadaptor = "+pendingToResetBTadaptor+" ,BleDashCamManager.getInstance().bt_adaptor_is_resetted = "+BleDashCamManager.getInstance().bt_adaptor_is_resetted);
               // Trace: on return the value is 4, so the flag is set to true and the click is
               // replayed. The click sees the pending flag with the value 4 and falls through to
               // the Bluetooth and location checks. Any other value is zeroed, and because onStop
               // already cleared the flag, the next ready press shows the reset dialog again.
               if(BleDashCamManager.getInstance().bt_adaptor_is_resetted == 4){//reseted ok
                   pendingToResetBTadaptor = true;
                   buttonReady.performClick();
               }
                else
               {
                   BleDashCamManager.getInstance().bt_adaptor_is_resetted = 0;
               }
                break;
        }
    }

}
