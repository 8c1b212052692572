/*
 * Provides the shared base for the app's screens. It wraps each subclass layout in a common frame
 * that holds a toolbar and a Bluetooth-off panel. On every resume it binds to the BLE service and
 * copies the service's current device, file, media file, peripheral and user-info into weak
 * references. Between onStart and onStop it reacts to Bluetooth on/off events through the EventBus
 * and the GATT manager. Navigation helpers push the cached references back into the binder before
 * starting the next activity, so the binder, not the Intent, carries screen state. Most dialogs
 * share one alertDialog field, so opening one usually dismisses the one before it.
 */
package ro.fentara.forddashcam.ui.activities.base;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.fitbit.bluetooth.fbgatt.FitbitGatt;
import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattServerConnection;
import com.fitbit.bluetooth.fbgatt.exception.BitGattStartException;
import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.EventType;
import com.fo.ion.ble_library.events.eEVENTS_BLE;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.alert.DialogFactory;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Constants;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.job.life_cycle.LifecycleListener;
import ro.fentara.forddashcam.job.life_cycle.LifecycleProvider;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_manager.BleDashCamManager;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.ble.profiler.multiconnect.BleMulticonnectProfileService;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFile;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamMediaFile;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.preferences.PrefsHelper;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.about.AboutActivity;
import ro.fentara.forddashcam.ui.activities.ble_pair_confirm.BlePairConfirmActivity;
import ro.fentara.forddashcam.ui.activities.ble_pair_info.BlePairInfoActivity;
import ro.fentara.forddashcam.ui.activities.ble_pair_wait.BlePairWaitActivity;
import ro.fentara.forddashcam.ui.activities.browse_card_activity.BrowseCardViewActivity;
import ro.fentara.forddashcam.ui.activities.browse_local_view.BrowseLocalViewActivity;
import ro.fentara.forddashcam.ui.activities.dfu_activity.DFUViewActivity;
import ro.fentara.forddashcam.ui.activities.download_activity.DownloadViewActivity;
import ro.fentara.forddashcam.ui.activities.firmware_upgarde_view.FirmwareUpgradeViewActivity;
import ro.fentara.forddashcam.ui.activities.gps_test.GpsTestActivity;
import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import ro.fentara.forddashcam.ui.activities.pdf_view.PDFViewActivity;
import ro.fentara.forddashcam.ui.activities.preview_activity.PreviewActivity;
import ro.fentara.forddashcam.ui.activities.remote_control_view.RemoteControlViewActivityFFmpeg;
import ro.fentara.forddashcam.ui.activities.settings_activity.SettingsActivity;
import ro.fentara.forddashcam.ui.activities.wifi_link_activity.WIFILinkActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;
import ro.fentara.forddashcam.utils.time_util.SimpleTimer;

/**
 * Main activity which other activities must extend.
 */
public abstract class BaseActivity extends AppCompatActivity implements LifecycleProvider {

    /**
     * Log tag used by this class's log calls; it holds "BaseActivity", not the subclass name,
     * unless a subclass assigns its own value.
     */
    protected String TAG = BaseActivity.class.getSimpleName();
    /**
     * When true, the verbose and debug log calls in onServiceConnected, onBluetoothEnabled,
     * onBluetoothDisabled, enterInBackground and enterInForeground run.
     */
    protected boolean D = true;

    /**
     * These fields are static, so their values are shared by every activity instance in the
     * process and survive the recreation of any single screen.
     */
    public static ArrayList<String> thumbnailStrings = new ArrayList<>();
    public static int videoType = 0;
    public static int videoCommandType = 0;
    public static boolean cardIsFull = false;
    /**
     * Set to true in onServiceConnected and to false in onServiceDisconnected; getService and
     * enterInForeground check it before they touch mBinder.
     */
    protected boolean isBound;
    /**
     * Set by doBindService and cleared by doUnbindService, so unbindService is still called when a
     * bind was requested but onServiceConnected has not yet arrived.
     */
    private boolean isBindRequested;


    /**
     * Key constants offered to subclasses; each one holds its own field name as its value.
     */
    protected final String DASHCAM_DEVICE_SKEY="DASHCAM_DEVICE_SKEY";
    protected final String DASHCAM_FILE_SKEY="DASHCAM_FILE_SKEY";
    protected final String DASHCAM_MEDIAFILE_SKEY="DASHCAM_MEDIAFILE_SKEY";
    protected final String DASHCAM_BLE_PERIPHERL_SKEY = "DASHCAM_BLE_PERIPHERL_SKEY";

    static final int MSG_DISMISS_DIALOG = 0;

    /**
     * Copy-on-write, so onStop can iterate a snapshot while a listener removes itself from inside
     * onProviderStopped without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<LifecycleListener> mLifecycleListeners = new CopyOnWriteArrayList<>();

    /**
     * Panel from activity_base that covers the screen content while Bluetooth is off or location
     * permission is denied; it stays null until setContentView has run.
     */
    private ConstraintLayout constraintBluetoothOff;

    private View barDivider;


    /**
     * Read once when the object is built; the platform returns null here on devices that have no
     * Bluetooth adapter.
     */
    protected BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * These weak references hold no strong link to their values, so get() can return null once
     * nothing else keeps the object. dashcamDevice, bleDashcamPeripheral and useInfo start as null
     * references, and dashcamFile and dashcamMediaFile default to null, until the first
     * onServiceConnected fills all five.
     */
    protected WeakReference<DashcamDevice> dashcamDevice = null;
    protected WeakReference<DashcamFile> dashcamFile;// Single target file
    protected WeakReference<DashcamMediaFile> dashcamMediaFile;// Downloaded DashcamMediaFile
    protected WeakReference<BleDashcamPeripheral> bleDashcamPeripheral = null;
    protected WeakReference<String> useInfo = null;
    protected PrefsHelper mPrefsHelper = PrefsHelper.getInstance();

    /**
     * Becomes true while the browse-card disconnect error is showing. While it is true,
     * showErrorMessage ignores every call. An OK press on any error dialog built there resets it.
     */
    private boolean alertDialogBleError = false;
    /**
     * Main-thread handler for the auto-dismiss timers of the notification dialogs; onStop removes
     * all its pending tasks.
     */
    private Handler mHandler = null;
    /**
     * Runs the delayed re-check that enterInForeground posts when the service is not yet bound;
     * onStop cancels it.
     */
    private Handler handlerWasDisconnectedCheck = null;

    /**
     * Binder received in onServiceConnected; it is null before the first connection and after
     * onServiceDisconnected.
     */
    private DashCamBleService.DashCamBinder mBinder;
    protected boolean continousRecAvailable = false;



    /****COMPONENTS*****/
    private TextView tvTurnOnBluetooth;
    /**
     * Holds the application context, not the activity, so this static field does not keep a
     * finished screen alive. It stays null until the first BaseActivity reaches the end of
     * onCreate.
     */
    private static Context context;


    /****TOOLBAR*****/
    private Toolbar toolbar;
    private TextView tvAbTitle, tvAbSubTitle;
    private ImageButton ibBarAddNewDevice, ibBarAbout;
    private ImageButton ibBarBatch_Normal_Mode, ibBarSelectCheck, ibBarDownloadFile, ibBarFormatSDcard, ibBarDeleteFile;
    private RelativeLayout rlAbMiddleTab;

    /**
     * One dialog slot shared by most show* methods. onCreate fills it with an empty, unshown
     * dialog, so it is non-null from then on, and several methods depend on that.
     */
    private AlertDialog alertDialog;
    /**
     * Set only by showWhaitNotification; it is kept apart from alertDialog so that showing the
     * spinner and then replacing the notification do not clear each other.
     */
    private AlertDialog alertDialogProgress;

    /**
     * Cancel button of the latest showWaitMessageCardView dialog. It is left invisible so that a
     * subclass can reveal it later.
     */
    protected Button cancelButtonSdCardView;

    /****TIMEOUT FOR SDCARD REMOVAL*****/
    protected SimpleTimer genericTimeout;







    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs on the main thread after bindService succeeds. It stores the binder, snapshots the
        // binder's state into weak references, and then hands control to the subclass.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {


            // A service returning any other binder type than DashCamBinder fails with
            // ClassCastException here.
            mBinder = (DashCamBleService.DashCamBinder) service;
            // Marked bound before the subclass hook runs, so onServiceBinded can already use
            // getService().
            isBound = true;

            // Each reconnect builds fresh wrappers around whatever the binder holds now, which
            // replaces any earlier snapshot.
            dashcamFile = new WeakReference<DashcamFile>(mBinder.getDashcamFile());
            dashcamDevice = new WeakReference<DashcamDevice>(mBinder.getDashcamDevice());
            dashcamMediaFile= new WeakReference<DashcamMediaFile>(mBinder.getDashcamMediaFile());
            bleDashcamPeripheral = new WeakReference<BleDashcamPeripheral>(mBinder.getBleDashcamPeripheral());
            useInfo = new WeakReference<String>(mBinder.getUserInfo());


            // The log reads through the new references. A value shows as null if the binder had
            // none.
            if (D)
            Logs.v(TAG, "onServiceConnected()__________________________:" +
                            "\ndashcamFile\t\t\t: " + dashcamFile.get() +
                            "\ndashcamDevice\t\t\t: " + dashcamDevice.get() +
                            "\ndashcamMediaFile\t\t: " + dashcamMediaFile.get() +
                            "\nbleDashcamPeripheral\t: " + bleDashcamPeripheral.get() +
                            "\nuseInfo\t\t\t\t: " + useInfo.get() + "\n"
                    );

            // Called last, so the subclass sees all five references and isBound already set.
            onServiceBinded((DashCamBleService.DashCamBinder) service);
        }

        // The system calls this when the service connection is lost, for example when the service
        // process dies, not when unbindService is called. The wrappers are cleared but kept, so
        // later get() calls return null instead of throwing.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
            mBinder = null;
            dashcamFile.clear();
            dashcamDevice.clear();
            dashcamMediaFile.clear();
            bleDashcamPeripheral.clear();
            useInfo.clear();
            onServiceUnbinded();
        }
    };

    /**
     * Subclass hook that runs once the binder and the cached references are ready.
     */
    protected abstract void onServiceBinded(DashCamBleService.DashCamBinder service);
     /**
      * Subclass hook that runs after a lost connection has cleared the cached references.
      */
     protected abstract void onServiceUnbinded();

     /**
      * Pins the font scale to 1 so that the user's system text size does not enlarge sp-sized
      * text. Example: fontScale 1.3 with density 2.75 would give scaledDensity 3.575; after the
      * reset, scaledDensity becomes 1 × 2.75 = 2.75. The Configuration passed in is changed in
      * place.
      */
     public void adjustFontScale( Configuration configuration ) {
        if( configuration.fontScale != 1 )
        {
            configuration.fontScale = 1;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
            wm.getDefaultDisplay().getMetrics( metrics );
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration( configuration , metrics );
        }
     }

     /**
      * Returns null until some BaseActivity has finished onCreate.
      */
     public static Context getAppContext(){
        return BaseActivity.context;
     }




    /**
     * Fixed setup order: window feature, framework init, font pin, handlers and the placeholder
     * dialog, the BLE check, then the subclass hooks, and finally the Bluetooth prompt and the
     * static context.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature must be requested before any content is set, so this call comes before
        // super.onCreate and before the subclass builds its view.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        // The font is pinned before any layout is inflated, so views are measured with the fixed
        // scale.
        adjustFontScale( getResources().getConfiguration() );

        // Both handlers are created on the main thread here, so their delayed tasks run on the UI
        // thread. onStop clears them without a null check, so they must exist before the first
        // stop.
        mHandler = new Handler();
        handlerWasDisconnectedCheck = new Handler();

        // This empty placeholder keeps alertDialog non-null. showWaitMessage,
        // showProgressNotification and similar methods only build a dialog when the field is
        // non-null, so without it the first such call would show nothing.
        alertDialog = new AlertDialog.Builder(this).create();

        genericTimeout = new SimpleTimer();

        // finish() only schedules the close; onCreate keeps running, so the hooks below still
        // execute on devices without BLE.
        ensureBLESupported();

        // Hook order is onInitialize, then onCreateView, then onViewCreated. setContentView has to
        // run inside one of these, because onStart later reaches constraintBluetoothOff and the
        // toolbar views.
        onInitialize(savedInstanceState);
        onCreateView(savedInstanceState);
        // Initialize application variables
        setUpView();
        onViewCreated(savedInstanceState);

        // The system enable-Bluetooth request; its answer comes back in onActivityResult.
        if (!isBLEEnabled())
            showBLEDialog();

        // Assigned after the hooks, so getAppContext() still returns null during the first
        // activity's onCreateView.
        context=getApplicationContext();

    }

    /**
     * This is a hook that you will be able to set properties
     * before the onCreateView method is called
     *
     * @param savedInstanceState
     */
    protected void onInitialize(Bundle savedInstanceState) {}

    /**
     * setup the view
     * This method is called **after** onCreateView() and **before** onViewCreated()
     */
    protected final void setUpView() { }

    /**
     * This is a hook that you will be able to set up
     * different Activity properties
     *
     * @param savedInstanceState
     */
    protected void onViewCreated(Bundle savedInstanceState) {}

    /**
     * Builds the activity_base frame, hides every toolbar item, and lets the subclass configure
     * the toolbar with the layout id. Only after that does it inflate the subclass layout into the
     * frame's container. Because of this order, toolbarLogicImplementation cannot find views of
     * the subclass layout yet.
     */
    @Override
    public void setContentView(int layoutResId) {
        // Inflated without a parent; super.setContentView(View) then sizes the root to fill the
        // window.
        CoordinatorLayout rlActivityLayout = (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_base, null);

        FrameLayout flBaseActivityContainer = (FrameLayout) rlActivityLayout.findViewById(R.id.layout_container);

        constraintBluetoothOff = (ConstraintLayout) rlActivityLayout.findViewById(R.id.constraintBluetoothOff);
        // Hidden by default; onStart shows or hides it once it knows the Bluetooth state.
        constraintBluetoothOff.setVisibility(View.GONE);

        tvTurnOnBluetooth = (TextView) rlActivityLayout.findViewById(R.id.tvTurnOnBluetooth);

        barDivider = rlActivityLayout.findViewById(R.id.barDivider);

        toolbar = (Toolbar) rlActivityLayout.findViewById(R.id.tbDashcam);
        tvAbTitle = (TextView) rlActivityLayout.findViewById(R.id.tvActionBarTitle);
        tvAbSubTitle = (TextView) rlActivityLayout.findViewById(R.id.tvActionBarPrompt);
        rlAbMiddleTab = (RelativeLayout) rlActivityLayout.findViewById(R.id.rlActionBarMiddle);
        ibBarAddNewDevice = (ImageButton) rlActivityLayout.findViewById(R.id.ibBarNewDevice);
        ibBarAbout = (ImageButton) rlActivityLayout.findViewById(R.id.ibBarAbout);
        ibBarBatch_Normal_Mode = (ImageButton) rlActivityLayout.findViewById(R.id.ibBarBatchMode_ViewMode);
        ibBarSelectCheck = (ImageButton) rlActivityLayout.findViewById(R.id.ibBarSelectCheck);
        ibBarDownloadFile = (ImageButton) rlActivityLayout.findViewById(R.id.ibBarDownloadFile);
        ibBarFormatSDcard = (ImageButton) rlActivityLayout.findViewById(R.id.ibBarFormatSDcard);
        ibBarDeleteFile = (ImageButton) rlActivityLayout.findViewById(R.id.ibBarDeleteFile);

        // Every toolbar item starts hidden. Subclasses reveal items through setActivityTitle,
        // setActivityPromt and the show*Buttons helpers.
        tvAbTitle.setVisibility(View.GONE);
        tvAbSubTitle.setVisibility(View.GONE);
        ibBarAddNewDevice.setVisibility(View.GONE);
        ibBarAbout.setVisibility(View.GONE);
        ibBarBatch_Normal_Mode.setVisibility(View.GONE);
        ibBarSelectCheck.setVisibility(View.GONE);
        ibBarDownloadFile.setVisibility(View.GONE);
        ibBarFormatSDcard.setVisibility(View.GONE);
        ibBarDeleteFile.setVisibility(View.GONE);

        // Placeholder text that stays hidden until setActivityTitle makes the title visible.
        tvAbTitle.setText("Dashcam Base");

        // Called before the subclass layout exists. The same method is called again with -1 from
        // onBluetoothEnabled and presentLocationPermissionAllowed.
        toolbarLogicImplementation(layoutResId);

        // attachToRoot is true, so the subclass layout becomes a child of layout_container.
        getLayoutInflater().inflate(layoutResId, flBaseActivityContainer, true);
        super.setContentView(rlActivityLayout);
    }

    /**
     * Receives either the resource id from setContentView or -1 when the toolbar has to be
     * restored after the Bluetooth-off or permission panel was shown.
     */
    protected abstract void toolbarLogicImplementation(int layoutResId);

    /**
     * The platform calls this only for configuration changes that the activity declares it
     * handles. Otherwise the activity is recreated and onStart reapplies the language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Language.getInstance().setLanguageAfterConfigChange(this);
        // Skipped before onServiceConnected, while getBinder() still returns null.
        if (getBinder() != null)
            getBinder().setActivityIsChangingConfiguration(true);
    }

    /**
     * Compares pixel width and height: 0 means equal, 1 means taller than wide, 2 means wider than
     * tall. Example: a 1080 × 2340 display gives 1; the same display rotated, 2340 × 1080, gives
     * 2.
     */
    public int getScreenOrientation() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        if (width == height)
        {
            orientation = 0; //square
        }else
        if (width < height) {
            orientation = 1; //portrait
        }
        else {
            orientation = 2; //landscape
        }
        return orientation;
    }



    /**
     * Perform inflation of menu on the action bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * These getters return null until setContentView has run. getIbBarAddNewDevice and
     * getIbBarAbout return their buttons typed as ImageView.
     */
    public ImageView getIbBarAddNewDevice(){return ibBarAddNewDevice;}
    public ImageView getIbBarAbout(){return ibBarAbout;}
    public ImageButton getIbBarBatch_Normal_Mode(){return ibBarBatch_Normal_Mode;}
    public ImageButton getIbBarSelectCheck(){return ibBarSelectCheck;}
    public ImageButton getIbBarDownloadFile(){return ibBarDownloadFile;}
    public ImageButton getIbBarFormatSDcard(){return ibBarFormatSDcard;}
    public ImageButton getIbBarDeleteFile(){return ibBarDeleteFile;}

    /**
     * setContentView hides the title, so this method makes it visible before setting the text.
     */
    protected void setActivityTitle(String title){tvAbTitle.setVisibility(View.VISIBLE); tvAbTitle.setText(title);}
    protected void setActivityPromt(String promt){tvAbSubTitle.setVisibility(View.VISIBLE); tvAbSubTitle.setText(promt);}
    /**
     * Uses GONE, not INVISIBLE, so a hidden toolbar gives its space to the content.
     * presentBluetoothOFFController hides it this way.
     */
    protected void showToolbar(boolean isShow){if(isShow){//view shown
        toolbar.setVisibility(View.VISIBLE);} else {
        toolbar.setVisibility(View.GONE);}}
    /**
     * The show path also reveals the middle container. The hide path leaves that container's
     * visibility as it was.
     */
    protected void showAddAndHelpButtons(boolean isShow){
        if(isShow){//show
        rlAbMiddleTab.setVisibility(View.VISIBLE);
        ibBarAddNewDevice.setVisibility(View.VISIBLE);
        ibBarAbout.setVisibility(View.VISIBLE);
        }
        else {//hide, but keep spaceing for title to be centered.
        ibBarAddNewDevice.setVisibility(View.INVISIBLE);
        ibBarAbout.setVisibility(View.GONE);
        }
    }
    /**
     * Switches the middle of the toolbar from add/about to the five file actions: batch/view mode,
     * select, download, format and delete.
     */
    protected void showCardViewButtons(boolean isShow){
        if(isShow){//show
        rlAbMiddleTab.setVisibility(View.VISIBLE);
        ibBarAddNewDevice.setVisibility(View.GONE);
        ibBarAbout.setVisibility(View.GONE);
        ibBarBatch_Normal_Mode.setVisibility(View.VISIBLE);
        ibBarSelectCheck.setVisibility(View.VISIBLE);
        ibBarDownloadFile.setVisibility(View.VISIBLE);
        ibBarFormatSDcard.setVisibility(View.VISIBLE);
        ibBarDeleteFile.setVisibility(View.VISIBLE);
        }
        else {//hide, but keep spaceing for title to be centered.
        ibBarAddNewDevice.setVisibility(View.INVISIBLE);
        ibBarAbout.setVisibility(View.GONE);
        ibBarBatch_Normal_Mode.setVisibility(View.GONE);
        ibBarSelectCheck.setVisibility(View.GONE);
        ibBarDownloadFile.setVisibility(View.GONE);
        ibBarFormatSDcard.setVisibility(View.GONE);
        ibBarDeleteFile.setVisibility(View.GONE);
        }
    }
    /**
     * Same as showCardViewButtons, except that download and format stay gone; only batch/view
     * mode, select and delete appear.
     */
    protected void showLocalCardViewButtons(boolean isShow){
        if(isShow){//show
        rlAbMiddleTab.setVisibility(View.VISIBLE);
        ibBarAddNewDevice.setVisibility(View.GONE);
        ibBarAbout.setVisibility(View.GONE);
        ibBarBatch_Normal_Mode.setVisibility(View.VISIBLE);
        ibBarSelectCheck.setVisibility(View.VISIBLE);
        ibBarDownloadFile.setVisibility(View.GONE);
        ibBarFormatSDcard.setVisibility(View.GONE);
        ibBarDeleteFile.setVisibility(View.VISIBLE);
        }
        else {//hide, but keep spaceing for title to be centered.
        ibBarAddNewDevice.setVisibility(View.INVISIBLE);
        ibBarAbout.setVisibility(View.GONE);
        ibBarBatch_Normal_Mode.setVisibility(View.GONE);
        ibBarSelectCheck.setVisibility(View.GONE);
        ibBarDownloadFile.setVisibility(View.GONE);
        ibBarFormatSDcard.setVisibility(View.GONE);
        ibBarDeleteFile.setVisibility(View.GONE);
        }

    }




    /**
     * Subclasses build their screen here, normally by calling setContentView, which must happen
     * before onStart.
     */
    protected abstract void onCreateView(Bundle savedInstanceState);

    /**
     * Runs on each return to the foreground. The language is reapplied and listeners are
     * registered before the Bluetooth state is checked, so the panel and toolbar match the adapter
     * right away.
     */
    @Override
    public void onStart() {
        super.onStart();


        Language.getInstance().setLanguageAfterConfigChange(this);
        registerEvents();

        if (isBLEEnabled())
            onBluetoothEnabled();
        else
            onBluetoothDisabled();
    }

    /**
     * Binds each time the activity resumes. Unbinding happens only in onDestroy.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        doBindService();
    }

    /**
     * Tells the service whether this pause belongs to a rotation or other configuration change.
     * isChangingConfigurations() is true only while the activity is being recreated. The call is
     * skipped until a binder exists.
     */
    @Override
    public synchronized void onPause() {
        super.onPause();
        if(mBinder != null){
            mBinder.setActivityIsChangingConfiguration(isChangingConfigurations());
        }
    }

    /**
     * Cancels the pending auto-dismiss and re-check tasks, so they do not act on a stopped screen.
     * It closes the spinner and notifies listeners before clearing them, so listeners must add
     * themselves again after a restart.
     */
    @Override
    public void onStop() {

        mHandler.removeCallbacksAndMessages(null);
        handlerWasDisconnectedCheck.removeCallbacksAndMessages(null);
        if (alertDialogProgress != null)
            alertDialogProgress.dismiss();

        for (LifecycleListener lifecycleListener : mLifecycleListeners) {
            lifecycleListener.onProviderStopped();
        }
        mLifecycleListeners.clear();

        unregisterEvents();
        super.onStop();
    }

    /**
     * Unbinding happens here rather than in onStop, so the binding stays alive while the activity
     * is in the background.
     */
    @Override
    protected void onDestroy() {
        doUnbindService();
        super.onDestroy();
    }

    /**
     * Asks AppHolder to start the service before binding to it. BIND_AUTO_CREATE also creates the
     * service if it is not running. The connection arrives later in onServiceConnected.
     */
    protected void doBindService() {
        Intent serviceIntent = new Intent(this, getServiceClass());
        AppHolder.getInstance().startService();
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        isBindRequested = true;
    }

    /**
     * Skipped when no bind was requested and none is active. isBound is not changed here; it
     * changes only through the connection callbacks.
     */
    protected void doUnbindService() {
        if (isBound || isBindRequested) {
            unbindService(mServiceConnection);
            isBindRequested = false;
        }
    }

    /**
     * Builds a filter that matches exactly one action, the bond-state broadcast.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ro.fentara.forddashcam.models.drivers.ble.profiler.multiconnect.BROADCAST_BOND_STATE");
        return intentFilter;
    }

    /**
     * This is a hook that you will be able to set the service
     * to bind to
     * @return
     */
    protected Class<? extends BleMulticonnectProfileService> getServiceClass() {
        // Subclasses may return another profile service class, but onServiceConnected still casts
        // the binder to DashCamBinder.
        return DashCamBleService.class;
    }



    /**
     * Returns null while not bound; the isBound check is what keeps mBinder from being
     * dereferenced while it is null.
     */
    protected DashCamBleService getService() {
        return isBound ? mBinder.getService() : null;
    }

    /**
     * May return null before onServiceConnected or after onServiceDisconnected; callers must check
     * for that.
     */
    protected DashCamBleService.DashCamBinder getBinder() {
        return this.mBinder;
    }

    /**
     * Reports every menu item as handled without acting on it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return true;
    }


    /**
     * Helper method to get a reference to the application context
     *
     * @return app context
     */
    protected AppHolder getApp() {
        // Casts the application object, so it works only while the manifest's application class is
        // AppHolder; any other class throws ClassCastException.
        return (AppHolder) getApplicationContext();
    }

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        // No duplicate check: a listener added twice is notified twice in onStop.
        mLifecycleListeners.add(listener);
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
        // Removes only the first matching entry.
        mLifecycleListeners.remove(listener);
    }


    /***********************************************************************************************
     * region FitbitGatt
     **********************************************************************************************/

    /**
     * Registers this activity on the EventBus
     * before hooking into the FitbitGatt callback
     */
    protected void registerEvents() {
        // The guard avoids EventBus's error when the same subscriber registers twice. EventBus
        // also rejects a subscriber whose class hierarchy has no @Subscribe methods, so a subclass
        // must provide at least one.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The same callback instance is registered here and unregistered in unregisterEvents, so
        // both calls refer to the same listener.
        BleDashCamManager.getInstance().registerGattEventListener(mFitbitGattCallback);
    }

    /**
     * Unregisters this activity from the EventBus
     * then unhooks from the FitbitGatt callback
     */
    protected void unregisterEvents() {
        // Called from onStop, so events stop reaching a screen that is no longer visible.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        BleDashCamManager.getInstance().unregisterGattEventListener(mFitbitGattCallback);
    }

    /**
     * Logs the event; the local variables read here have no effect.
     */
    protected void _eventOccured(Event evt) {
        Logs.d("Base", "_eventOccured: " + evt.toString());
        EventType eventType = evt.eventType;
        eEVENTS_BLE bleEvent = eEVENTS_BLE.BLE_EVT_BLUETOOTH_OFF;
    }

    /**
     * Listener from the BLE manager. Only onBluetoothOff and onBluetoothOn act; every other
     * callback is empty.
     */
    private final FitbitGatt.FitbitGattCallback mFitbitGattCallback = new FitbitGatt.FitbitGattCallback() {

        @Override
        public void onScanStarted() {
        }

        @Override
        public void onScanStopped() {
            if (BaseActivity.this instanceof BlePairWaitActivity) { // pair activity searches for cameras and must stay up
            }
        }

        @Override
        public void onPendingIntentScanStarted() {

        }

        @Override
        public void onPendingIntentScanStopped() {

        }

        @Override
        public void onBluetoothPeripheralDiscovered(GattConnection gattConnection) {

        }

        @Override
        public void onBluetoothPeripheralDisconnected(GattConnection gattConnection) {

        }

        @Override
        public void onBluetoothOff() {
            // Three outcomes: the pairing-info screen ignores the event, the paired-dashcam list
            // shows its Bluetooth-off panel, and every other screen shows the disconnect error and
            // returns to the paired list when OK is pressed.
            if (BaseActivity.this instanceof BlePairInfoActivity) {
                Logs.i(TAG,"BT is OFF: We are in BlePairInfoActivity do nothing!");
            }
            else if (BaseActivity.this instanceof PairedDashCamActivity) {
                BaseActivity.this.onBluetoothDisabled();
            }
            else {
                BaseActivity.this.showErrorMessage(BaseActivity.this.getString(R.string.dashcam_disconnected_remotecontrolviewcontroller_1), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object object) {
                        gotoPairedDashcamsViewController();
                    }
                });
            }
        }

        @Override
        public void onBluetoothTurningOn() {

        }

        @Override
        public void onBluetoothOn() {

            // Hides the Bluetooth-off panel and lets the subclass rebuild its toolbar.
            BaseActivity.this.onBluetoothEnabled();
        }

        @Override
        public void onBluetoothTurningOff() {

        }

        @Override
        public void onGattClientStarted() {

        }

        @Override
        public void onGattClientStartError(BitGattStartException e) {

        }

        @Override
        public void onGattServerStarted(GattServerConnection gattServerConnection) {

        }

        @Override
        public void onGattServerStartError(BitGattStartException e) {

        }

        @Override
        public void onScannerInitError(BitGattStartException e) {
        }
    };

    //endregion


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Subclasses that start activities for a result override this and call super to keep the
        // Bluetooth toast.
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_ENABLE_BT comes from showBLEDialog. The download, preview, storage, settings and
        // WiFi codes are not handled here.
        switch (requestCode) {
            case Constants.REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // Uses the application context, so the toast does not depend on this activity
                    // still being in the foreground.
                    Toast.makeText(AppHolder.getContext(), "Bluetooth enabled", Toast.LENGTH_LONG).show();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(AppHolder.getContext(), "User canceled Bluettoth enabling", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Navigation data travels through the binder. For every target except the paired-dashcam list,
     * the five cached references are written back to the service, and an empty Bundle is returned
     * for extras. This needs a live binder and references filled by onServiceConnected; otherwise
     * a NullPointerException follows. The paired list gets null and nothing is written.
     */
    protected Bundle getBundleForNavigation(Class<?> clss){
        if (clss.equals(PairedDashCamActivity.class)) {
            return null;
        }
        else{

        getBinder().setDashcamDevice(dashcamDevice.get());
        getBinder().setDashcamFile(dashcamFile.get());
        getBinder().setDashcamMediaFile(dashcamMediaFile.get());
        getBinder().setBleDashcamPeripheral(bleDashcamPeripheral.get());
        getBinder().setUserInfo(useInfo.get());

        Bundle b = new Bundle();
        return b;
        }
    }

    /**
     * Starts clss with optional extras and flags, adding each flag in turn. Any exception, such as
     * an activity missing from the manifest, is caught and reported as an error dialog naming the
     * class.
     */
    protected void goToActivity(Bundle b,Class<?> clss, int[] flags) {
        try {
            Intent go_to = new Intent(this, clss);
            if (b != null) go_to.putExtras(b);
            if (flags != null) {
                for (int flag : flags)
                    go_to.addFlags(flag);
            }
            startActivity(go_to);
        } catch (Exception e) {
            showErrorMessage(clss.getName() + " not implemented");
            Logs.e(TAG, "goToActivity(), FAIL for Activity____: " + clss);
            e.printStackTrace();
        }
    }

    /**
     * Same as goToActivity, except that the target's result comes back to onActivityResult under
     * requestCode.
     */
    protected void goToActivityStartForResult(Bundle b,Class<?> clss, int[] flags, int requestCode) {
        try {
            Intent go_to = new Intent(this, clss);
            if (b != null) go_to.putExtras(b);
            if (flags != null) {
                for (int flag : flags)
                    go_to.addFlags(flag);
            }
            startActivityForResult(go_to,requestCode);
        } catch (Exception e) {
            showErrorMessage(clss.getName() + " not implemented");
            Logs.e(TAG, "goToActivity(), FAIL for Activity____: " + clss);
            e.printStackTrace();
        }
    }

    protected void gotoPairedDashcamsViewController() {

        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing paired-list instance
        // and delivers the intent to it through onNewIntent, instead of stacking a new copy. No
        // binder write happens, because getBundleForNavigation returns null for this target.
        goToActivity(getBundleForNavigation(PairedDashCamActivity.class),PairedDashCamActivity.class, new int[]{Intent.FLAG_ACTIVITY_CLEAR_TOP, Intent.FLAG_ACTIVITY_SINGLE_TOP});
    }

    protected void gotoRemoteControlViewController() {
        goToActivity(getBundleForNavigation(RemoteControlViewActivityFFmpeg.class),RemoteControlViewActivityFFmpeg.class, null);
    }

    protected void gotoBrowseCardViewController() {
        goToActivity(getBundleForNavigation(BrowseCardViewActivity.class),BrowseCardViewActivity.class, null);
    }

    protected void gotoBrowseLocalViewController() {
        goToActivity(getBundleForNavigation(BrowseLocalViewActivity.class),BrowseLocalViewActivity.class, null);
    }

    protected void gotoDownloadViewController() {
        // The result returns under REQUEST_DownloadViewActivity, which this class's
        // onActivityResult leaves to subclasses.
        goToActivityStartForResult(getBundleForNavigation(DownloadViewActivity.class),DownloadViewActivity.class, null, Constants.REQUEST_DownloadViewActivity);
    }

    protected void gotoPreviewActivity() {
        goToActivityStartForResult(getBundleForNavigation(PreviewActivity.class), PreviewActivity.class, null, Constants.REQUEST_PreviewActivity);
    }
    
    protected void gotoPlayCardViewController() {
	    throw new UnsupportedOperationException("Not implemented");
    }

    protected void gotoPlayLocalViewController() {
	    throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * The caller chooses the request code, so different screens can tell the settings result
     * apart.
     */
    protected void gotoSettingsViewController(int requestCode) {
        goToActivityStartForResult(getBundleForNavigation(SettingsActivity.class), SettingsActivity.class, null, requestCode);
    }

    protected void gotoAboutViewController() {
        goToActivity(getBundleForNavigation(AboutActivity.class), AboutActivity.class, null);
    }

    protected void gotoBlePairWaitViewController() {
        goToActivity(getBundleForNavigation(BlePairWaitActivity.class), BlePairWaitActivity.class, null);
    }

    protected void gotoBlePairConfirmViewController() {
        goToActivity(getBundleForNavigation(BlePairConfirmActivity.class), BlePairConfirmActivity.class, null);

    }

    protected void gotoPairInfoViewController() {

        // A string literal stays strongly reachable through the class's constant pool, so this
        // weak reference does not lose its value. getBundleForNavigation then writes it into the
        // binder for the next screen.
        useInfo = new WeakReference<String>("dismissWhenDone");

        goToActivity(getBundleForNavigation(BlePairInfoActivity.class), BlePairInfoActivity.class, null);
    }

    protected void gotoWIFILinkViewController(int requestCode) {
        // Never null here, because only the paired-dashcam target makes getBundleForNavigation
        // return null. The request code also travels as the "REQ_ACTV" extra.
        Bundle b = getBundleForNavigation(WIFILinkActivity.class);
        b.putInt("REQ_ACTV",requestCode);
        goToActivityStartForResult(b, WIFILinkActivity.class, null, requestCode);
    }

    protected void gotoDFUViewController(String param) {
        // getBundleForNavigation first writes the cached useInfo to the binder; the next call then
        // overwrites it with param, so the DFU screen sees param.
        Bundle b = getBundleForNavigation(DFUViewActivity.class);
        getBinder().setUserInfo(param);
        goToActivity(b, DFUViewActivity.class, null);
    }
    
    protected void gotoLedColorTestViewController() {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    protected void gotoShockTestViewController() {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    protected void gotoCrashTestViewController() {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    protected void gotoSystemTestViewController() {
        throw new UnsupportedOperationException("Not implemented");
    }

	protected void gotoGPSTestViewController() {
		goToActivity(getBundleForNavigation(GpsTestActivity.class), GpsTestActivity.class, null);
	}
	
	protected void gotoEngineerViewController() {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    protected void gotoFirmwareUpgradeViewController() {

        // Like most targets, this pushes the cached references into the binder before starting the
        // activity.
        goToActivity(getBundleForNavigation(FirmwareUpgradeViewActivity.class), FirmwareUpgradeViewActivity.class, null);
    }
    
    protected void gotoFactoryTestViewController() {
        throw new UnsupportedOperationException("Not implemented");
    }

    protected void gotoUserGuideViewController() {
        goToActivity(getBundleForNavigation(PDFViewActivity.class), PDFViewActivity.class, null);
    }

    //Low energy bluetooth

    protected void onBluetoothEnabled() {
        // Reverses presentBluetoothOFFController. The panel is hidden and
        // toolbarLogicImplementation(-1) lets the subclass show the toolbar it hid.
        if (D) {
            Logs.d(TAG, "onBluetoothEnabled()_____________  Bluetoot ON");
        }
        constraintBluetoothOff.setVisibility(View.GONE);
        toolbarLogicImplementation(-1);
    }

    /**
     * Shows the panel with the Bluetooth prompt text and hides the toolbar.
     */
    protected void onBluetoothDisabled() {
        if (D) {
            Logs.d(TAG, "onBluetoothDisabled()_____________  Bluetoot OFF");
        }
        presentBluetoothOFFController();
    }

    //region Alertable


    protected String getStringResources(int identifier) {
        // Resolves the id against the current resources, so the active locale applies.
        return getResources().getString(identifier);
    }

    /**
     * Shows the error with no follow-up action after OK.
     */
    protected void showErrorMessage(String message) {
        showErrorMessage(message, null);
    }

    protected void showCompleteMessage(String message) {
        showCompleteMessage(message, null);
    }


    /**
     * Empty hook for subclasses.
     */
    protected void timeoutExpired(){};

    /**
     * The whole call is skipped while alertDialogBleError is set. If the visible dialog already
     * shows the same text, nothing changes. Example: with "X" on screen, showErrorMessage("X")
     * returns at once, and showErrorMessage("Y") dismisses X and shows Y. OK dismisses the dialog,
     * clears the flag and calls the handler with null.
     */
    protected void showErrorMessage(String message, final CompletationHandler completationHandler) {
        if (!alertDialogBleError) {
            // Only this browse-card disconnect message sets the flag, so repeats of it are ignored
            // until the user presses OK.
            if (message.equals(getResources().getString(R.string.dashcam_disconnected_browsecardviewcontroller_1))){
                alertDialogBleError = true;
            }

            if (alertDialog != null)
            {
                if (alertDialog.isShowing())
                {
                    TextView tvAlert = (TextView) alertDialog.findViewById(android.R.id.message);
                    Logs.v(getClass().getName(), "showErrorMessage is shown with mesage " + tvAlert.getText());

                    if (tvAlert != null){
                        if ((tvAlert.getText() != null) && (tvAlert.getText().equals(message)))
                        {
                        return;
                        }
                    }
                }

                alertDialog.dismiss();
            }

            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.error_baseviewcontroller))
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    alertDialogBleError=false;//show only one BLE error at a time
                                    if (null != completationHandler)
                                        completationHandler.onTaskCompleted(null);
                                }
                            }).create();


            // The red centred title is applied only if the title view can be found before show();
            // otherwise the default look stays.
            TextView mytitleText = (TextView) alertDialog.findViewById(android.R.id.title);
            if (mytitleText !=null){
                mytitleText.setGravity(Gravity.CENTER);
                mytitleText.setTextColor(getResources().getColor(R.color.redColor));
            }

            // Skipped for a finishing activity, so no dialog window is attached to a screen that
            // is closing.
            if (!isFinishing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Replaces the current dialog with a notice that only OK can close. OK passes the string
     * "dismissWhenDone" to the handler.
     */
    protected void showCompleteMessage(String message, final CompletationHandler completationHandler) {
        if (alertDialog != null)
            alertDialog.dismiss();

        alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.notification_baseviewcontroller))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (null != completationHandler)
                                    completationHandler.onTaskCompleted("dismissWhenDone");
                            }
                        }).show();

    }

    /**
     * Replaces the current dialog with a question. Yes passes a non-null object to the handler and
     * No passes null, so callers branch on a null check.
     */
    protected void showYesNoMessage(String message, final CompletationHandler completationHandler) {
        if (alertDialog != null)
            alertDialog.dismiss();

        alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.notification_baseviewcontroller))
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.yes_baseviewcontroller),
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (null != completationHandler)
                {
                    completationHandler.onTaskCompleted(new Object());
                } }
                })
                .setNegativeButton(getResources().getString(R.string.no_baseviewcontroller), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (null != completationHandler)
                            completationHandler.onTaskCompleted(null);
                    }
                }).show();

    }

    /**
     * The delete action sits on the negative button and Cancel on the positive one. As in
     * showYesNoMessage, a non-null argument means confirmed and null means cancelled.
     */
    protected void showDeleteMessage(String message, final CompletationHandler completationHandler) {
        if (alertDialog != null)
            alertDialog.dismiss();

        alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.notification_baseviewcontroller))
                .setMessage(message)
                .setNegativeButton(getResources().getString(R.string.delete_baseviewcontroller),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (null != completationHandler)
                                    completationHandler.onTaskCompleted(new Object());
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.cancel_baseviewcontroller),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (null != completationHandler)
                                    completationHandler.onTaskCompleted(null);
                            }
                        }).show();
    }

    /**
     * Same button layout and handler convention as showDeleteMessage, with the format label on the
     * confirming button.
     */
    protected void showFormatMessage(String message, final CompletationHandler completationHandler) {
        if (alertDialog != null)
            alertDialog.dismiss();

        alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.notification_baseviewcontroller))
                .setMessage(message)
                .setNegativeButton(getResources().getString(R.string.format_baseviewcontroller),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (null != completationHandler)
                                    completationHandler.onTaskCompleted(new Object());
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.cancel_baseviewcontroller),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (null != completationHandler)
                                    completationHandler.onTaskCompleted(null);
                            }
                        }).show();
    }

    /**
     * Same button layout and handler convention as showDeleteMessage, with the download label on
     * the confirming button.
     */
    protected void showDownloadMessage(String message, final CompletationHandler completationHandler) {
        if (alertDialog != null)
            alertDialog.dismiss();

        alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.notification_baseviewcontroller))
                .setMessage(message)
                .setNegativeButton(getResources().getString(R.string.download_baseviewcontroller),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (null != completationHandler)
                                    completationHandler.onTaskCompleted(new Object());
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.cancel_baseviewcontroller),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (null != completationHandler)
                                    completationHandler.onTaskCompleted(null);
                            }
                        }).show();
    }

    /**
     * Does nothing while any dialog in alertDialog is visible, so a wait message never replaces
     * one already on screen. The button is read after show(), because AlertDialog creates its
     * buttons only then. Cancel calls the handler with null.
     */
    protected void showWaitMessage(String message, final CompletationHandler completationHandler) {
        if (alertDialog != null && !alertDialog.isShowing()) {
            alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.cancel_baseviewcontroller),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if (null != completationHandler)
                                        completationHandler.onTaskCompleted(null);
                                }
                            }).show();

            // the cancel button appears only after a short delay
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
            // A new Handler is used here rather than mHandler, so onStop's cleanup does not cancel
            // this 1500 ms reveal of the cancel button.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    }
                }
            }, 1500);


        }
    }

    /**
     * Same as showWaitMessage, but the cancel button stays hidden with no timer; its reference is
     * kept so that a subclass can reveal it.
     */
    protected void showWaitMessageCardView(String message, final CompletationHandler completationHandler) {
        if (alertDialog != null && !alertDialog.isShowing()) {
            alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.cancel_baseviewcontroller),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if (null != completationHandler)
                                        completationHandler.onTaskCompleted(null);
                                }
                            }).show();

            // Read after show(), because buttons exist only once the dialog has been shown.
            cancelButtonSdCardView = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            cancelButtonSdCardView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Update passes a non-null object to the handler. Cancel only dismisses the dialog and never
     * calls the handler.
     */
    protected void showUpgradeMessage(String message, final CompletationHandler completationHandler) {
        if (alertDialog != null)
            alertDialog.dismiss();

        alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.notification_baseviewcontroller))
                .setMessage(message)
                .setNegativeButton(getResources().getString(R.string.update),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (null != completationHandler)
                                    completationHandler.onTaskCompleted(new Object());
                            }
                        })
                .setPositiveButton(getStringResources(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Dismisses whatever alertDialog is showing, not only wait dialogs, and then calls the handler
     * with null in every case. alertDialogProgress is left untouched.
     */
    protected void hideWaitMessage(CompletationHandler completationHandler) {
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();

        if (null != completationHandler)
            completationHandler.onTaskCompleted(null);
    }

    /**
     * Hides the toolbar and reuses the shared panel with the Bluetooth prompt; onBluetoothEnabled
     * reverses it.
     */
    protected void presentBluetoothOFFController(){
        showToolbar(false);
        tvTurnOnBluetooth.setText(getString(R.string.turn_on_bluetooth_to_allow_app));
        constraintBluetoothOff.setVisibility(View.VISIBLE);
    }

    /**
     * Same panel as the Bluetooth-off case, with the location-permission text instead.
     */
    protected void presentLocationPermissionDenied(){
        showToolbar(false);
        tvTurnOnBluetooth.setText(getString(R.string.allow_location_permission));
        constraintBluetoothOff.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the default Bluetooth text, so the next presentBluetoothOFFController does not show
     * the permission message, and lets the subclass rebuild the toolbar.
     */
    protected void presentLocationPermissionAllowed(){
        constraintBluetoothOff.setVisibility(View.GONE);
        tvTurnOnBluetooth.setText(getString(R.string.turn_on_bluetooth_to_allow_app));

        toolbarLogicImplementation(-1);

    }

    /**
     * Last text shown by showCompleteNotification or showWhaitNotification; it is used to skip
     * showing the same notice twice.
     */
    String oldMessage = "";


    /**
     * Closes the spinner, then shows a notice that closes itself after TIME_OUT. A new dialog is
     * built only if no dialog is visible or the text differs from oldMessage. Example: with
     * "Saved" on screen, a second "Saved" call does nothing and does not restart the timer, while
     * "Done" replaces it. OK removes every pending mHandler task, including the timers of other
     * notifications.
     */
    protected void showCompleteNotification(String message){
        if(alertDialogProgress != null){
            alertDialogProgress.dismiss();
        }

        System.out.println("DASHCAM_EVT_"+oldMessage+message);
        if(!alertDialog.isShowing()||!oldMessage.equals(message)) {
            if (alertDialog != null)
                alertDialog.dismiss();
            oldMessage = message;

            alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.notification_baseviewcontroller))
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            mHandler.removeCallbacksAndMessages(null);
                        }
                    }).show();

            // dismiss the notification automatically after TIME_OUT
            final AlertDialog shownDialog = alertDialog;
            // The dialog is captured in a local variable, so the timer closes the dialog it
            // belongs to even if alertDialog has been reassigned since.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shownDialog != null) {
                        shownDialog.dismiss();
                    }
                }
            }, TIME_OUT);
        }
    }

    /**
     * Skips the call if the visible dialog already shows the same text. Otherwise it replaces the
     * dialog with an error that closes itself after TIME_OUT, or earlier on OK.
     */
    protected void showErrorNotification(String message){
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                TextView tvAlert = (TextView) alertDialog.findViewById(android.R.id.message);
                Logs.v(getClass().getName(), "showErrorMessage is shown with mesage " + tvAlert.getText());

                if (tvAlert != null) {
                    if ((tvAlert.getText() != null) && (tvAlert.getText().equals(message))) {
                        return;
                    }
                }
            }

            alertDialog.dismiss();
        }

        if(alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.error_baseviewcontroller))
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        mHandler.removeCallbacksAndMessages(null);
                    }
                }).show();

        // dismiss the notification automatically after TIME_OUT
        final AlertDialog shownDialog = alertDialog;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shownDialog != null) {
                    shownDialog.dismiss();
                }
            }
        }, TIME_OUT);
    }

    /**
     * Replaces the current dialog with a "please wait" notice that only OK closes; no timer is
     * set. Because onCreate fills alertDialog, the non-null check passes for any created activity.
     */
    protected void showProgressNotification(String message){
        if(alertDialog != null) {

            if(alertDialog.isShowing())
                alertDialog.dismiss();

            alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.please_wait_baseviewcontroller))
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Shows a spinner dialog without buttons that cannot be cancelled. It is held in
     * alertDialogProgress, so only showCompleteNotification or onStop closes it. The message is
     * also recorded in oldMessage.
     */
    protected void showWhaitNotification(String message){
        oldMessage = message;

        ProgressBar progressBar = new ProgressBar(this);

        if(alertDialog != null) {
            if(alertDialog.isShowing())
                alertDialog.dismiss();
            alertDialogProgress = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.please_wait_baseviewcontroller))
                    .setMessage(message)
                    .setView(progressBar)
                    .show();
        }
    }

    /**
     * When no dialog is visible, asks whether to stop the service: Exit passes a non-null object
     * and Cancel passes null. If a dialog is already showing, the handler gets null at once, the
     * same as Cancel.
     */
    protected void showCloseService(final CompletationHandler completationHandler){
        if(alertDialog != null && !alertDialog.isShowing()) {

            alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.notification_baseviewcontroller))
                    .setMessage(getStringResources(R.string.stop_service_message))
                    .setPositiveButton(getResources().getString(R.string.cancel_baseviewcontroller),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if (null != completationHandler)
                                        completationHandler.onTaskCompleted(null);
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.exit),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if (null != completationHandler)
                                        completationHandler.onTaskCompleted(new Object());
                                }
                            }).show();
        }else if(completationHandler!=null) {
            completationHandler.onTaskCompleted(null);
        }
    }

    /**
     * Bluetooth LE Support
     */

    private void ensureBLESupported() {
        // Checked once from onCreate; devices without the BLE feature get a toast and the activity
        // closes.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Reads the adapter fresh on each call; no adapter, as on devices without Bluetooth, counts as
     * disabled.
     */
    protected boolean isBLEEnabled() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The system shows its own enable prompt. The request does not block, so onCreate continues at
     * once.
     */
    protected void showBLEDialog() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer comes back in onActivityResult with REQUEST_ENABLE_BT.
        startActivityForResult(enableIntent, Constants.REQUEST_ENABLE_BT);
    }

    /**
     * Posts to the UI thread, so background threads may call it. This String version uses a long
     * toast, and the resource-id version below uses a short one.
     */
    protected void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void showToast(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Logs only when the debug flag is set; subclasses may override.
     */
    protected void enterInBackground() {
        if (D) {
            Logs.i(TAG, "enterInBackground()");
        }
    }

    /**
     * If bound and the binder reports that the adapter was switched off, the paired list shows its
     * panel and other screens show the disconnect error that leads back there. If the service is
     * not bound yet, the same check runs once more after 3000 ms; if still unbound by then,
     * nothing happens. onStop cancels that pending check.
     */
    protected void enterInForeground(){
        if (D) {
            Logs.i(TAG, "enterInForeground()");
        }
        if (isBound) {
            if (getBinder().getBluettohAdaptorWasDisabled()) {
                if (this instanceof PairedDashCamActivity) {
                    onBluetoothDisabled();
                } else {

                    showErrorMessage(getString(R.string.dashcam_disconnected_remotecontrolviewcontroller_1), new CompletationHandler() {
                        @Override
                        public void onTaskCompleted(Object object) {
                            gotoPairedDashcamsViewController();
                        }
                    });
                }
            }
        } else {

            // the service may not be bound yet, check again later
            handlerWasDisconnectedCheck.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isBound && getBinder().getBluettohAdaptorWasDisabled()) {

                        if (BaseActivity.this instanceof PairedDashCamActivity) {
                            onBluetoothDisabled();
                        } else {
                            showErrorMessage(getString(R.string.dashcam_disconnected_remotecontrolviewcontroller_1), new CompletationHandler() {
                                @Override
                                public void onTaskCompleted(Object object) {
                                    gotoPairedDashcamsViewController();
                                }
                            });
                        }
                    }
                }
            }, 3000);
        }
    }

    /**
     * Opens the system "save as" picker with fileName suggested. The chosen location comes back to
     * onActivityResult under REQUEST_STORAGE_WRITE_PERMISSION.
     */
    private void createFile(String mimeType, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        // Filter to only show results that can be "opened", such as
        // a file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, Constants.REQUEST_STORAGE_WRITE_PERMISSION);
    }

    /**
     * Closes only alertDialog; a spinner in alertDialogProgress stays open.
     */
    protected void hideCurrentNotification(){
        if(alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }

    protected DashcamDevice getActivityDashcamDevice() {
        // The field itself is null until the first onServiceConnected, so this must only be called
        // after binding. Even after binding, get() can return null.
        return dashcamDevice.get();
    }

    /**
     * Pass false to disable the widget while an action runs and true to enable it again; the
     * overloads below do the same for other widget types.
     */
    public void PreventMulticlicks(Button btnPreventY, boolean setType){
        btnPreventY.setEnabled(setType);
    }

    public void PreventMulticlicks(ImageButton btnPreventY, boolean setType){
        btnPreventY.setEnabled(setType);
    }

    public void PreventMulticlicks(ListView btnPreventY, boolean setType){
        btnPreventY.setEnabled(setType);
    }

    public void PreventMulticlicks(GridView btnPreventY, boolean setType){
        btnPreventY.setEnabled(setType);
    }

    /**
     * Shows the SSID and password so the user can join the network by hand. "Go to WiFi Settings"
     * passes a non-null object to the handler and Cancel passes null. The returned flag is false
     * on every path.
     */
    protected boolean requestToManualWiFiConnection(final String SSID, final String PASS, final CompletationHandler completationHandler) {
        boolean isCarrier = false;

        if(alertDialog != null)
            alertDialog.dismiss();

        alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.notification_baseviewcontroller))
                .setMessage("WiFi connection fail.\nPlease make manual connection with provided crdentials!\nSSID: " + SSID + " Password: " + PASS)
                .setNegativeButton("Go to WiFi Settings",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (null != completationHandler)
                                    completationHandler.onTaskCompleted(new Object());
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.cancel_baseviewcontroller),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (null != completationHandler)
                                    completationHandler.onTaskCompleted(null);
                            }
                        }).show();



        return isCarrier;
    }

    /**
     * A null address returns false with no dialog. If a dialog is visible and DialogFactory's
     * current type is the manual-delete type, no second copy is opened. Otherwise the visible
     * dialog is replaced by one from DialogFactory, shown only if the activity is not finishing.
     */
    protected boolean requestToManualDeletePairedPeripheral(final String btAddress, final CompletationHandler handler) {

        if (btAddress == null){
            return false;
        }

        if (alertDialog != null){
            if (alertDialog.isShowing()) {
                if(DialogFactory.getInstance().getDialog_type().equals(DialogFactory.DIALOG_TYPE.MANUALY_DELETE_BLE_DEVICE)){
                    return false;
                }
                alertDialog.dismiss();
            }
        }

        alertDialog = DialogFactory.getInstance().createManualDeletePairedPeripheralDialog(btAddress,this,handler);

        if (!isFinishing()) {
            alertDialog.show();
        }

        return false;
    }

    protected List<BluetoothDevice> getManagedDevices() {
        // Returns null here; subclasses that track devices override it.
        return null;
    }

    /**
     * Separate overload taking a plain id; the framework does not call it, and it reports false
     * here.
     */
    protected boolean onOptionsItemSelected(int id) {
        return false;
    }



    /**
     * Auto-dismiss delay for showCompleteNotification and showErrorNotification; 5000 ms means a
     * notice disappears after five seconds unless OK is pressed first.
     */
    static final int TIME_OUT = 5000; // time to wait, in milliseconds
}
