/*
 * Lists the files on the dashcam's SD card in a list or a grid, split into crash, parking, video,
 * event and snapshot categories plus an all-files view, and lets the user open, download, delete
 * or format. On a fresh entry with a WiFi link, onServiceBinded asks the device's file component
 * to discover files. The resulting events arrive in eventOccured on the main thread and refill
 * dataSource through one of the show methods, each of which records the shown category in
 * selectedFileType. Taps either open or download a single file, or, in batch mode, toggle
 * selection; batch mode follows the selectState cycle through setIsInBatchMode, and downloadSize
 * tracks the selected bytes for the memory check and the progress bar. The returnFromDownload
 * flag, set before leaving for the preview or download screens, makes the next binding reload the
 * shown category instead of rediscovering the card.
 */
package ro.fentara.forddashcam.ui.activities.browse_card_activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Constants;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFile;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.adapters.BrowseFiles_GridViewAdapter;
import ro.fentara.forddashcam.ui.adapters.BrowseFiles_ListViewAdapter;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

/**
 * Uses inherited members for dashcamDevice, isBound, the toolbar buttons returned by the getIbBar
 * methods, and the wait, error and notification dialogs.
 */
public class BrowseCardViewActivity extends BaseActivity {

    private static final String TAG = "BrowseCardViewActivity";
    /**
     * Because D is a constant true, every if (D) log call below runs.
     */
    private static final boolean D = true;
    /**
     * True while taps toggle selection instead of opening files. It is normally changed through
     * setIsInBatchMode, which also swaps the toolbar icon and the adapters' mode, but several
     * handlers also assign it directly before calling that method.
     */
    private boolean isInBatchMode;
    /**
     * Counts the select-mode notifications shown. showSelectNotifications stops after three and
     * the two-state paths stop after two; only initializeController sets it back to 0.
     */
    private int batchModeCount;
    private BrowseFiles_ListViewAdapter listViewAdapter;
    /**
     * Selects which of lvAllFiles and gvAllFiles is visible. The show and refresh code notifies
     * only the adapter of the visible view.
     */
    private boolean showListViewMode;
    /**
     * Set before opening the preview or download screen and again in onActivityResult. While it is
     * true, onServiceBinded reloads the selectedFileType category instead of starting a new
     * discovery, and toolbarLogicImplementation keeps the current title. onServiceBinded clears it
     * at its end.
     */
    private boolean returnFromDownload;
    private GridView gvAllFiles;
    private ListView lvAllFiles;
    private TextView tvNoRecords;
    /**
     * Category currently held in dataSource: 1 video, 2 event, 3 crash, 4 shock (parking tab), 5
     * image, 7 all, set by the show methods. The starting value 6 matches no case in the reload
     * switches, so nothing is reloaded until a show method has run.
     */
    private int selectedFileType = 6;
    private BrowseFiles_GridViewAdapter gridViewAdapter;
    /**
     * Backing list handed to both adapters. Show methods refill it through listViewAdapter, and
     * the grid is redrawn by notifying gridViewAdapter over the same list.
     */
    private ArrayList<DashcamFile> dataSource;//aceasta sursa de date poate contine oricare din fisierele aflate pe SD
    private BottomNavigationView bottomNavigationView;
    /**
     * True only in selectState 2, where the device side has selected every file of fileType.
     */
    private boolean isInSelectAll = false;
    /**
     * Category of the last tapped tab, numbered like selectedFileType. setIsInBatchMode passes it
     * to selectBatch and sums sizes for it. It starts at 7, so select all before any tab is tapped
     * selects every file.
     */
    private int fileType = 7;
    /**
     * Select button cycle: 0 is off, 1 is select mode with manual picks, 2 is select all. The
     * long-press handlers jump straight to 1. A finished download or delete with nothing left
     * selected, or a tab change away from select all, drops it back to 0.
     */
    private int selectState = 0;

    /**
     * One-shot flag: the next dashcamFileDidUpdate scrolls to the updated file's position and then
     * clears it.
     */
    private boolean gotoFirstSelectedCell;
    /**
     * When true, each selection change keeps downloadSize in step, and the download bar is shown
     * and fed by the file update events.
     */
    private boolean addDownloadProgressBar = true;
    /**
     * Chooses the three-state select cycle in the select button and in setIsInBatchMode; when
     * false, the simpler two-state toggle branches run instead.
     */
    private boolean addSelectAll = true;

    LinearLayout llCrashSD, llParkingSD, llVideoSD, llEventSD, llSnapshotSD;
    ImageView ivCrashSD, ivParkingSD, ivVideoSD, ivEventSD, ivSnapshotSD;
    TextView tvCrashSD, tvParkingSD, tvVideoSD, tvEventSD, tvSnapshotSD;
    TextView labelCardState;
    /**
     * pbDownloading shows the batch download percentage; pbThumbnailsShowed counts thumbnails
     * arriving after discovery.
     */
    ProgressBar pbDownloading, pbThumbnailsShowed;
    /**
     * Bytes of the currently selected files. Each selection toggle adds or subtracts one file
     * size, select-one mode resets it to 0, and select all recomputes it from dataSource. It feeds
     * both checkMemoryForDownload and the percentage in the file update handler.
     */
    private long downloadSize;
    /**
     * Download progress bookkeeping, reset when a batch download starts and when the last selected
     * file has downloaded. downloadedSize is the bytes done so far, nextFileForDownload is the
     * last reported count for the current file, previousFileSize is the full size of the file last
     * reported, and previousFilesSize is the total of the files already finished.
     */
    private long downloadedSize = 0;
    private long nextFileForDownload = 0;
    private long previousFileSize = 0;
    private long previousFilesSize = 0;
    /**
     * Number of category discovery events received since the last discovery started. At 5, one per
     * category event handled in eventOccured, the cancel button appears and the thumbnail bar gets
     * its maximum.
     */
    private int filesDiscovered = 0;
    /**
     * Set by showAllFiles to the number of files listed. thumbnailsProgress counts thumbnail
     * events, and the bar drops to 0 when the two meet.
     */
    private int thumbnailsProgressMax = 0;
    private int thumbnailsProgress = 0;

    /**
     * Handles taps on grid cells, and does nothing while the device is downloading or deleting. In
     * batch mode a tap toggles the file and adjusts downloadSize. Otherwise a saved file opens in
     * the preview, and an unsaved one opens the download screen, but only when the WiFi link is
     * valid.
     */
    private final AdapterView.OnItemClickListener gvAllFilesOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            //check if something is under work
            if (dashcamDevice.get().getRcFile().isDownloadPending() || dashcamDevice.get().getRcFile().isDeletePending()) {
                return;
            }

            //on clicking set its variable, add witch is selected
            DashcamFile file = (DashcamFile) parent.getItemAtPosition(position);
            if (isInBatchMode) { //two different modes
                // Toggling first means the size change below sees the new state: a first tap on a
                // 50 MB file adds 50 MB, and a second tap takes it off again.
                file.isSelected = !file.isSelected;
                if (addDownloadProgressBar) {
                    if (file.isSelected) {
                        downloadSize += file.getFileSizeInBytes();
                    } else {
                        downloadSize -= file.getFileSizeInBytes();
                    }
                }
                if (dashcamDevice.get().getRcFile().isSomethingSelected()) { //if we have something we have active bars
                    getIbBarDeleteFile().setEnabled(true);
                    getIbBarDownloadFile().setEnabled(true);
                } else {
                    getIbBarDeleteFile().setEnabled(false);
                    getIbBarDownloadFile().setEnabled(false);
                }
            } else {
                // Saved files play from the phone, so the WiFi check applies only to files that
                // still have to be fetched from the card.
                if (file.isSaved()) {
                    playDashcamFile(file);

                } else if (!dashcamDevice.get().isWIFILinkValid()) {
                    showErrorMessage(getStringResources(R.string.a_wifi_link_is_required_for_this_feature), new CompletationHandler() {
                        @Override
                        public void onTaskCompleted(Object object) {

                        }
                    });
                } else {
                    // The chosen file is handed over through the inherited dashcamFile field.
                    // Setting returnFromDownload keeps onServiceBinded from rediscovering the card
                    // when this screen comes back.
                    dashcamFile = new WeakReference<DashcamFile>(file);
                    returnFromDownload = true;
                    // Both views stop taking clicks until onResume turns them back on, so a second
                    // tap cannot open the download screen twice.
                    PreventMulticlicks(lvAllFiles, false);
                    PreventMulticlicks(gvAllFiles, false);
                    gotoDownloadViewController();
                }

            }

            // Only the grid adapter is notified, since this listener is attached only to the grid.
            gridViewAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Same flow as the grid listener, with two differences: the clicked file is read before the
     * busy check, and in normal mode a file that is already downloading or exporting is ignored.
     */
    private final AdapterView.OnItemClickListener lvAllFilesOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            DashcamFile file = (DashcamFile) parent.getItemAtPosition(position);
            //check if something is under work
            if (dashcamDevice.get().getRcFile().isDownloadPending() || dashcamDevice.get().getRcFile().isDeletePending()) {
                return;
            }
            //on clicking set its variable, add witch is selected
            if (isInBatchMode) {
                file.isSelected = !file.isSelected;
                if (addDownloadProgressBar) {
                    if (file.isSelected) {
                        downloadSize += file.getFileSizeInBytes();
                    } else {
                        downloadSize -= file.getFileSizeInBytes();
                    }
                }
                if (dashcamDevice.get().getRcFile().isSomethingSelected()) {
                    getIbBarDeleteFile().setEnabled(true);
                    getIbBarDownloadFile().setEnabled(true);
                } else {
                    getIbBarDeleteFile().setEnabled(false);
                    getIbBarDownloadFile().setEnabled(false);
                }
            } else {
                if (file.isSaved()) {
                    playDashcamFile(file);

                } else if (!file.isDownloading && !file.isExporting) {
                    if (!dashcamDevice.get().isWIFILinkValid()) {
                        showErrorMessage(getStringResources(R.string.a_wifi_link_is_required_for_this_feature), new CompletationHandler() {
                            @Override
                            public void onTaskCompleted(Object object) {

                            }
                        });
                    } else {
                        dashcamFile = new WeakReference<DashcamFile>(file);
                        returnFromDownload = true;
                        PreventMulticlicks(lvAllFiles, false);
                        PreventMulticlicks(gvAllFiles, false);
                        gotoDownloadViewController();
                    }
                }
            }

            listViewAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Enters select mode from normal mode and selects the pressed file in one gesture. It returns
     * false when the device is busy or batch mode is already on, so in those cases the ordinary
     * click listener handles the press. Returning true at the end consumes the gesture, so no
     * click follows.
     */
    private final AdapterView.OnItemLongClickListener lvAllFilesOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // listener pentru selectia/deselectia unui item din LISTA de fisiere
            //daca download sau delete este pending => nu face nimic
            if (dashcamDevice.get().getRcFile().isDownloadPending() || dashcamDevice.get().getRcFile().isDeletePending()) {
                return false;
            }

            // In batch mode plain taps already toggle selection, so a long press adds nothing.
            if (isInBatchMode)
                return false;

            DashcamFile file = (DashcamFile) parent.getItemAtPosition(position);
            if (dashcamDevice.get().getRcFile().isDownloadPending() || dashcamDevice.get().getRcFile().isDeletePending()) {
                showErrorNotification(getString(R.string.dashcam_is_busy_please_wait));
            } else {
                if (!isInBatchMode) {
                    // With isInSelectAll still false, this takes the select-one path, which resets
                    // downloadSize to 0. The size added below for this file is therefore the first
                    // one in the new selection.
                    setIsInBatchMode(true);
                    getIbBarDeleteFile().setEnabled(true);
                    getIbBarDownloadFile().setEnabled(true);
                    if (addSelectAll) {
                        isInSelectAll = false;
                        isInBatchMode = true;
                        // Moves the select cycle to state 1, so the next press of the select
                        // button goes on to select all.
                        selectState = 1;
                        showSelectNotifications();
                    } else {
                        if (batchModeCount < 2) {
                            batchModeCount++;
                            if (isInBatchMode) {
                                showCompleteNotification(getString(R.string.select_mode_enabled));
                            }
                        }
                    }
                }
            }
            // Example: a 120 MB file long-pressed from normal mode ends selected, with
            // downloadSize at 120 MB, ready for the download button.
            file.isSelected = !file.isSelected;
            if (addDownloadProgressBar) {
                if (file.isSelected) {
                    downloadSize += file.getFileSizeInBytes();
                } else {
                    downloadSize -= file.getFileSizeInBytes();
                }
            }
            return true;
        }
    };
    /**
     * Grid counterpart of the list long-press handler. Here the notification branch depends on
     * addDownloadProgressBar, and setIsInBatchMode(true) runs a second time with the same state.
     */
    private final AdapterView.OnItemLongClickListener gvAllFilesOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {


        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (dashcamDevice.get().getRcFile().isDownloadPending() || dashcamDevice.get().getRcFile().isDeletePending()) {
                return false;
            }

            if (isInBatchMode)
                return false;

            DashcamFile file = (DashcamFile) parent.getItemAtPosition(position);
            if (dashcamDevice.get().getRcFile().isDownloadPending()
                    || dashcamDevice.get().getRcFile().isDeletePending()) {
                showErrorNotification(getString(R.string.dashcam_is_busy_please_wait));
            } else {
                if (!isInBatchMode) {
                    setIsInBatchMode(true);
                    getIbBarDeleteFile().setEnabled(true);
                    getIbBarDownloadFile().setEnabled(true);
                    if (addDownloadProgressBar) {
                        isInSelectAll = false;
                        isInBatchMode = true;
                        setIsInBatchMode(true);
                        selectState = 1;
                        showSelectNotifications();
                    } else {
                        if (batchModeCount < 2) {
                            batchModeCount++;
                            if (isInBatchMode) {
                                showCompleteNotification(getString(R.string.select_mode_enabled));
                            }
                        }
                    }
                }
            }
            file.isSelected = !file.isSelected;
            if (addDownloadProgressBar) {
                if (file.isSelected) {
                    downloadSize += file.getFileSizeInBytes();
                } else {
                    downloadSize -= file.getFileSizeInBytes();
                }
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (D)
            Logs.v(TAG, "+++ ON CREATE +++");
        super.onCreate(savedInstanceState);
        // Builds both adapters over one shared dataSource list, wires the listeners and starts in
        // list mode with the scanning text. File discovery itself waits for the service binding.
        setContentView(R.layout.activity_browse_card_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep the screen alive from this activity

        tvNoRecords = findViewById(R.id.tvNoRecords);
        lvAllFiles = findViewById(R.id.lvAllFiles);
        gvAllFiles = findViewById(R.id.gvAllFiles);
        labelCardState = findViewById(R.id.labelCardState);
        pbThumbnailsShowed = findViewById(R.id.pbThumbnailsShowed);

        // Both adapters receive the same list instance, which is why later code can fill through
        // listViewAdapter and still refresh the grid.
        dataSource = new ArrayList<DashcamFile>();
        listViewAdapter = new BrowseFiles_ListViewAdapter(this,
                R.layout.all_files_listview_child, dataSource);
        lvAllFiles.setAdapter(listViewAdapter);
        listViewAdapter.setListView(lvAllFiles);

        gridViewAdapter = new BrowseFiles_GridViewAdapter(this,
                R.layout.all_files_gridview_child, dataSource);
        gvAllFiles.setAdapter(gridViewAdapter);

        // Must run after the adapters exist, because it calls setIsInBatchMode and
        // setShowListViewMode, which use both adapters.
        initializeController();

        pbDownloading = findViewById(R.id.pbDownloading);
        // The bar holds a percentage, matching the value computed in the file update handler.
        pbDownloading.setMax(100);


    }

    /**
     * Each time the window regains focus while the service is bound, a missing WiFi link shows an
     * error whose dismissal finishes the activity.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if ((hasFocus) && (isBound)) {
            if (!dashcamDevice.get().isWIFILinkValid()) {
                showErrorMessage(getStringResources(R.string.a_wifi_link_is_required_for_this_feature), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object object) {
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Sets the title and prompt and wires the toolbar buttons. Every button except the view-type
     * toggle refuses to act while a download or delete is pending.
     */
    @Override
    protected void toolbarLogicImplementation(int toolbarId) {

        showCardViewButtons(true);
        // Coming back from preview or download keeps the category title already set by a show
        // method.
        if (!returnFromDownload) {
            setActivityTitle(getString(R.string.all_files_browsecardviewcontroller));
        }
        setActivityPromt(getString(R.string.sd_card_files));

        getIbBarDeleteFile().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dashcamDevice.get().getRcFile().isDownloadPending() || dashcamDevice.get().getRcFile().isDeletePending()) {
                    showErrorNotification(getString(R.string.dashcam_is_busy_please_wait));
                } else {
                    actionBatchFileDelete();
                }
            }
        });
        getIbBarDownloadFile().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dashcamDevice.get().getRcFile().isDownloadPending() || dashcamDevice.get().getRcFile().isDeletePending()) {
                    showErrorNotification(getString(R.string.dashcam_is_busy_please_wait));
                } else {
                    actionBatchFileDownload();
                    // The bar is made visible and the counters zeroed whatever
                    // actionBatchFileDownload decided. The download event handler hides it again
                    // once nothing is selected.
                    if (addDownloadProgressBar) {
                        pbDownloading.setVisibility(View.VISIBLE);
                        downloadedSize = 0;
                        nextFileForDownload = 0;
                        previousFilesSize = 0;
                        previousFileSize = 0;
                    }

                }
            }
        });
        getIbBarFormatSDcard().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dashcamDevice.get().getRcFile().isDownloadPending() || dashcamDevice.get().getRcFile().isDeletePending()) {
                    showErrorNotification(getString(R.string.dashcam_is_busy_please_wait));
                } else {
                    actionCardFormat();
                }
            }
        });
        getIbBarSelectCheck().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dashcamDevice.get().getRcFile().isDownloadPending() || dashcamDevice.get().getRcFile().isDeletePending()) {
                    showErrorNotification(getString(R.string.dashcam_is_busy_please_wait));
                } else {
                    // This toggle runs before the switch and uses the old isInSelectAll; the
                    // switch then sets the final state. From state 1, the toggle turns batch mode
                    // off without clearing the batch, then case 1 turns select all on. From state
                    // 2, the toggle already clears the device batch, because selectState is still
                    // 2.
                    setIsInBatchMode(!isInBatchMode);
                    if (addSelectAll) {

                        // Cycle: 0 goes to 1 (pick files one by one), 1 goes to 2 (select all),
                        // and 2 goes back to 0 (leave select mode).
                        switch (selectState) {
                            case 0:
                                isInSelectAll = false;
                                isInBatchMode = true;
                                setIsInBatchMode(true);
                                selectState = 1;
                                break;
                            case 1:
                                isInSelectAll = true;
                                isInBatchMode = true;
                                setIsInBatchMode(true);
                                selectState = 2;
                                break;
                            case 2:
                                isInSelectAll = false;
                                isInBatchMode = false;
                                setIsInBatchMode(false);
                                selectState = 0;
                                break;
                        }
                        showSelectNotifications();
                    } else {
                        // Two-state fallback: only the first two toggles show a notification.
                        if (batchModeCount < 2) {
                            batchModeCount++;
                            if (isInBatchMode) {
                                showCompleteNotification(getString(R.string.select_mode_enabled));
                            } else {
                                showCompleteNotification(getString(R.string.select_mode_disabled));
                            }
                        }
                    }
                }
            }
        });
        getIbBarBatch_Normal_Mode().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the visible view changes; the selection and dataSource stay as they are.
                setShowListViewMode(!showListViewMode);
            }
        });
    }

    private void showSelectNotifications() {
        // Reports which selection mode is now active, at most three times per activity instance,
        // since batchModeCount only grows.
        if (batchModeCount < 3) {
            batchModeCount++;
            if (isInBatchMode) {
                if (!isInSelectAll) {
                    showCompleteNotification(getString(R.string.select_mode_enabled));
                } else {
                    showCompleteNotification(getString(R.string.select_all_enabled));
                }
            } else {
                showCompleteNotification(getString(R.string.select_mode_disabled));
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the chosen app language each time the activity becomes visible.
        Language.getInstance().setLanguageAfterConfigChange(this);
        if (D)
            Logs.v(TAG, "++ ON START ++");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D)
            Logs.v(TAG, "+ ON RESUME +");

        // Re-enables the item clicks that were turned off before opening another screen. Then, if
        // bound, it leaves through onBackPressed when the WiFi link is gone.
        PreventMulticlicks(lvAllFiles, true);
        PreventMulticlicks(gvAllFiles, true);
        if (isBound) {
            if (!dashcamDevice.get().isWIFILinkValid()) {
                showErrorMessage(getStringResources(R.string.a_wifi_link_is_required_for_this_feature), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object object) {
                        onBackPressed();
                    }
                });
            }

        }
    }

    @Override
    public synchronized void onPause() {
        if (D)
            Logs.v(TAG, "- ON PAUSE -");
        super.onPause();
    }

    @Override
    public void onStop() {
        if (D)
            Logs.v(TAG, "-- ON STOP --");
        // Stops whatever the file component is doing and closes the wait dialog. If no file is
        // listed, the activity finishes instead of staying in the back stack empty.
        dashcamDevice.get().getRcFile().cancel();

        hideWaitMessage(null);

        if (listViewAdapter.isEmpty()) {
            finish();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (D)
            Logs.v(TAG, "--- ON DESTROY ---");

        super.onDestroy();
    }

    @Override
    protected void onServiceUnbinded() {

    }

    /**
     * Runs once the service is available, because every path below needs dashcamDevice. A fresh
     * entry lists the cached files, checks WiFi and BLE, and starts discovery behind a cancellable
     * wait message. A return from preview or download only reloads the shown category.
     */
    @Override
    protected void onServiceBinded(DashCamBleService.DashCamBinder binder) {

        if (!returnFromDownload) {
            // Shows whatever the file component already holds, so the list is not blank while
            // discovery runs.
            showAllFiles();
        }


        if (!dashcamDevice.get().isWIFILinkValid()) {
            showErrorMessage(getStringResources(R.string.a_wifi_link_is_required_for_this_feature), new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object object) {
                    onBackPressed();
                }
            });
            // Without WiFi nothing else runs: no discovery, no card state, and returnFromDownload
            // stays as it was.
            return;
        }

        // A lost BLE link only shows a message; discovery still starts below.
        if (!dashcamDevice.get().isBLELinkConnected()) {
            showErrorMessage(getStringResources(R.string.dashcam_disconnected_browsecardviewcontroller_1), new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object object) {
                    gotoPairedDashcamsViewController();
                }
            });
        }

        if (!returnFromDownload) {
            showWaitMessageCardView(getStringResources(R.string.please_wait_browsecardviewcontroller), new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object object) {
                    // The cancel handler stops discovery and leaves if nothing at all was found;
                    // otherwise it keeps the partial results and redraws them.
                    dashcamDevice.get().getRcFile().cancel();
                    if (dashcamDevice.get().getRcFile().getAllFiles().isEmpty()) {
                        onBackPressed();
                    } else {
                        if (showListViewMode) {
                            listViewAdapter.notifyDataSetChanged();
                        } else {
                            gridViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            // The counters restart, so the fifth category event of this discovery is the one that
            // reveals the cancel button and sizes the thumbnail bar.
            filesDiscovered = 0;
            thumbnailsProgress = 0;
            pbThumbnailsShowed.setProgress(0);
            dashcamDevice.get().getRcFile().discoverFiles();
        } else {
            // Reloads the category that was shown before leaving; 0 and the initial 6 reload
            // nothing.
            switch (selectedFileType) {
                case 0:
                    break;
                case 1:
                    showVideoFiles();
                    break;
                case 2:
                    showEventFiles();
                    break;
                case 3:
                    showCrashFiles();
                    break;
                case 4:
                    showShockFiles();
                    break;
                case 5:
                    showImageFiles();
                    break;
                case 7:
                    showAllFiles();
                    break;
                default:
                    break;
            }
        }

        returnFromDownload = false;

        // The card state label is redrawn on every binding that has a WiFi link, including returns
        // from other screens.
        showCardState();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Language.getInstance().setLanguageAfterConfigChange(this);

        if (D)
            Logs.v(TAG, "### onConfigurationChanged ###   newConfig= " + newConfig);
        // Rotation is handled in place: the grid gets 3 columns in portrait and 5 in landscape,
        // and the binder is then told that a configuration change is under way.
        switch (newConfig.orientation) // checks orientation
        {
            case Configuration.ORIENTATION_PORTRAIT:
                if (D)
                    Logs.v(TAG, "orientation direction =  ORIENTATION_PORTRAIT ");
                gvAllFiles.setNumColumns(3);

                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (D)
                    Logs.v(TAG, "orientation direction =  ORIENTATION_LANDSCAPE ");
                gvAllFiles.setNumColumns(5);
                break;
            default:
                break;
        }

        getBinder().setActivityIsChangingConfiguration(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_template_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button is consumed and does nothing.
        if (id == android.R.id.home) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While a download is pending, back asks for confirmation instead of leaving.
        // alertDownloadPending cancels the download and calls this method again.
        if (dashcamDevice.get().getRcFile().isDownloadPending()) {
            alertDownloadPending();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (D)
            Logs.d(TAG, "onActivityResult, resultCode=  " + resultCode + " ," + "requestCode= " + requestCode + "Intent = " + data);


        // A resultCode of -1 is Activity.RESULT_OK. Only the download request with that result
        // reloads the shown category. When bound without a WiFi link, it goes straight back instead.
        switch (requestCode) {
            case Constants.REQUEST_PreviewActivity:
                // Returning from preview only marks the return, so the next binding reloads the
                // shown category rather than rediscovering the card.
                returnFromDownload = true;
                break;
            case Constants.REQUEST_DownloadViewActivity:
                returnFromDownload = true;

                if (isBound) {
                    if (!dashcamDevice.get().isWIFILinkValid()) {
                        super.onBackPressed();
                        return;
                    }
                }

                if (resultCode == -1) {
                    switch (selectedFileType) {
                        case 0:
                            break;
                        case 1:
                            showVideoFiles();
                            break;
                        case 2:
                            showEventFiles();
                            break;
                        case 3:
                            showCrashFiles();
                            break;
                        case 4:
                            showShockFiles();
                            break;
                        case 5:
                            showImageFiles();
                            break;
                        case 7:
                            showAllFiles();
                            break;

                        default:
                            break;
                    }

                    if (showListViewMode) {
                        listViewAdapter.notifyDataSetChanged();
                    } else {
                        gridViewAdapter.notifyDataSetChanged();
                    }

                }
                break;
            default:
                break;

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event) {
        if (D)
            Logs.d(TAG, "eventOccured: " + event.toString());


        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_BACKGROUND) {
            // Going to the background cancels the current file operation. Coming back only redraws
            // the lists; it does not restart discovery.
            enterInBackground();
            dashcamDevice.get().getRcFile().cancel();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND) {
            enterInForeground();
            listViewAdapter.notifyDataSetChanged();
            gridViewAdapter.notifyDataSetChanged();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DID_DOWNLOAD) {
            dashcamFileDidUpdate((DashcamFile) event.data);
            // After each finished download, if nothing is left selected, select mode and the
            // progress bar are reset. Otherwise the view scrolls to the next updated file.
            if (!dashcamDevice.get().getRcFile().isSomethingSelected()) {
                setIsInBatchMode(false);
                isInSelectAll = false;
                selectState = 0;
                if (addDownloadProgressBar) {
                    pbDownloading.setVisibility(View.GONE);
                    downloadedSize = 0;
                    nextFileForDownload = 0;
                    previousFilesSize = 0;
                    previousFileSize = 0;
                }
            } else {
                if (isInBatchMode) {
                    gotoFirstSelectedCell = true;
                }
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DID_UPDATE) {
            DashcamFile file = (DashcamFile) event.data;
            if (addDownloadProgressBar) {
                // a smaller downloaded size means the next file of the batch has started
                if (nextFileForDownload > file.downloadSize) {
                    previousFilesSize += previousFileSize;
                }
                // Example with a 100-byte and a 300-byte file, so downloadSize is 400. Reports of
                // 50 and then 100 give 12% and 25%. The next report of 20 is below 100, so
                // previousFilesSize becomes 100, and the bar shows 120/400 = 30%.
                downloadedSize = previousFilesSize + file.downloadSize;
                nextFileForDownload = file.downloadSize;
                double downloadSearc = (double) downloadedSize / downloadSize * 100;
                pbDownloading.setProgress((int) downloadSearc);
                System.out.println("----------------" + downloadSearc + "------------------" + previousFileSize + " " + previousFilesSize + " " + nextFileForDownload + " " + downloadedSize + " " + downloadSize + " " + pbDownloading.getProgress());
                // Stored after the percentage, so it still refers to this file when the next
                // file's first, smaller report arrives.
                previousFileSize = file.getFileSizeInBytes();
            }

            dashcamFileDidUpdate(file);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DID_UPDATE_THUMBNAIL) {
            dashcamFileDidUpdateThumbnail((DashcamFile) event.data);
            // The pre-increment counts this thumbnail before the bar is set. Once the count equals
            // the number of files listed by showAllFiles, the bar drops back to 0.
            pbThumbnailsShowed.setProgress(++thumbnailsProgress);
            if (thumbnailsProgress == thumbnailsProgressMax) {
                pbThumbnailsShowed.setProgress(0);
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_CRASH_FILES_DISCOVERED) {
            // The view is refreshed only if the crash category or all files is shown; other
            // categories pick up the new data when their tab is tapped.
            if (selectedFileType == 3) {
                showCrashFiles();
                exitWaitingMode(dataSource);
            } else if (selectedFileType == 7) {
                showAllFiles();
                exitWaitingMode(dataSource);
            }
            // Counted whatever category is shown. Five such events means the crash, image, event,
            // shock and video lists have all arrived.
            filesDiscovered++;
            if (filesDiscovered == 5) {
                cancelButtonSdCardView.setVisibility(View.VISIBLE);
                pbThumbnailsShowed.setMax(thumbnailsProgressMax);
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_IMAGE_FILES_DISCOVERED) {
            if (selectedFileType == 5) {
                showImageFiles();
                exitWaitingMode(dataSource);
            } else if (selectedFileType == 7) {
                showAllFiles();
                exitWaitingMode(dataSource);
            }
            filesDiscovered++;
            if (filesDiscovered == 5) {
                cancelButtonSdCardView.setVisibility(View.VISIBLE);
                pbThumbnailsShowed.setMax(thumbnailsProgressMax);
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_EVENT_FILES_DISCOVERED) {
            if (selectedFileType == 2) {
                showEventFiles();
                exitWaitingMode(dataSource);
            } else if (selectedFileType == 7) {
                showAllFiles();
                exitWaitingMode(dataSource);
            }
            filesDiscovered++;
            if (filesDiscovered == 5) {
                cancelButtonSdCardView.setVisibility(View.VISIBLE);
                pbThumbnailsShowed.setMax(thumbnailsProgressMax);
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_SHOCK_FILES_DISCOVERED) {
            if (selectedFileType == 4) {
                showShockFiles();
                exitWaitingMode(dataSource);
            } else if (selectedFileType == 7) {
                showAllFiles();
                exitWaitingMode(dataSource);
            }
            filesDiscovered++;
            if (filesDiscovered == 5) {
                cancelButtonSdCardView.setVisibility(View.VISIBLE);
                pbThumbnailsShowed.setMax(thumbnailsProgressMax);
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_VIDEO_FILES_DISCOVERED) {
            if (selectedFileType == 1) {
                showVideoFiles();
                exitWaitingMode(dataSource);
            } else if (selectedFileType == 7) {
                showAllFiles();
                exitWaitingMode(dataSource);
            }
            filesDiscovered++;
            if (filesDiscovered == 5) {
                cancelButtonSdCardView.setVisibility(View.VISIBLE);
                pbThumbnailsShowed.setMax(thumbnailsProgressMax);
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DID_FAIL_TO_DISCOVER) {
            showErrorMessage(getString(R.string.fail_to_discover_sd_card_files));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_FORMAT_COMPLETE) {

            showCompleteMessage(getString(R.string.sd_card_formatted_browsecardviewcontroller));

            // A successful format restarts discovery from zero, just as on a fresh entry.
            filesDiscovered = 0;
            thumbnailsProgress = 0;
            pbThumbnailsShowed.setProgress(0);
            dashcamDevice.get().getRcFile().discoverFiles();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_FORMAT_FAILS) {

            showErrorMessage(getString(R.string.fail_to_format_sd_card_browsecardviewcontroller));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DID_DELETE) {
            dashcamFileDidDelete((DashcamFile) event.data);
            // After the last selected file is deleted, select mode ends and the select cycle
            // restarts at 0.
            if (!dashcamDevice.get().getRcFile().isSomethingSelected()) {
                setIsInBatchMode(false);
                isInSelectAll = false;
                selectState = 0;
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DID_FAIL_TO_DELETE) {
            // The error is shown only once no delete is pending any more, after the wait dialog
            // has closed.
            if (!dashcamDevice.get().getRcFile().isDeletePending()) {

                hideWaitMessage(new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object object) {
                        showErrorMessage(getString(R.string.fail_to_delete_the_file_browsecardviewcontroller));
                    }
                });
            }
            if (!dashcamDevice.get().getRcFile().isSomethingSelected()) {
                setIsInBatchMode(false);
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DELETE_BATCH_DONE) {
            hideWaitMessage(null);
            exitWaitingMode(dataSource);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DISCOVER_DONE) {
            hideWaitMessage(null);
        } else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED) {
            // Only a disconnect of this screen's own BLE link matters; other peripherals are
            // ignored.
            BleDashcamPeripheral disconnectPeripheral = (BleDashcamPeripheral) event.data;
            if (dashcamDevice.get().getBleLink() != null) {
                if (dashcamDevice.get().getBleLink().equals(disconnectPeripheral)) {
                    showErrorMessage(getString(R.string.dashcam_disconnected_browsecardviewcontroller_1), new CompletationHandler() {
                        @Override
                        public void onTaskCompleted(Object object) {
                            gotoPairedDashcamsViewController();

                        }
                    });
                }
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_ERROR) {
            // The error dialog waits for the wait dialog to close, then leaves through
            // onBackPressed, which may still ask about a pending download.
            hideWaitMessage(new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object object) {
                    showErrorMessage(getString(R.string.sd_card_error_browsecardviewcontroller), new CompletationHandler() {
                        @Override
                        public void onTaskCompleted(Object object) {
                            onBackPressed();
                        }
                    });
                }
            });
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_WIFI_ADAPTOR_DISABLED) {
            // nothing to do here
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DID_FAIL_TO_DOWNLOAD) {

            // Without WiFi the failure ends the screen. With WiFi the lists are redrawn after the
            // message, and select mode ends if nothing is still selected.
            if (!dashcamDevice.get().isWIFILinkValid()) {
                showErrorMessage(getString(R.string.fail_to_download_dashcam_file) + "\n" + getStringResources(R.string.a_wifi_link_is_required_for_this_feature), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object object) {
                        finish();
                    }
                });
            } else {

                showErrorMessage(getString(R.string.fail_to_download_dashcam_file), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object object) {
                        listViewAdapter.notifyDataSetChanged();
                        gridViewAdapter.notifyDataSetChanged();
                    }
                });
                if (!dashcamDevice.get().getRcFile().isSomethingSelected()) {
                    setIsInBatchMode(false);
                }
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_STATE_GET_COMPLETE) {
            // Every card state event rebuilds the same label, because showCardState reads the
            // current card values itself.
            showCardState();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_FULL) {
            showCardState();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_WARNING) {
            showCardState();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_VALID) {
            showCardState();
        }
    }

    /**
     * Switches select mode on or off and brings the toolbar, the adapters and the device batch
     * into line. In the three-state path, turning on with isInSelectAll false means picking files
     * one by one and clears downloadSize. Turning on with isInSelectAll true asks the device to
     * select every file of fileType. Turning off disables the action buttons and clears the device
     * batch only when leaving select all.
     */
    private void setIsInBatchMode(boolean isInBatchMode) {

        if (addSelectAll) {
            System.out.println("isInBatchMode " + isInBatchMode);
            System.out.println("isInSelectAll " + isInSelectAll);
            this.isInBatchMode = isInBatchMode;
            if (isInBatchMode) {
                if (!isInSelectAll) {
                    getIbBarSelectCheck().setImageResource(R.drawable.selector_titlebar_select_all);
                    listViewAdapter.setInBatchMode(true);
                    gridViewAdapter.setInBatchMode(true);
                    System.out.println("Select One");
                    downloadSize=0;
                } else {
                    listViewAdapter.setInBatchMode(true);
                    gridViewAdapter.setInBatchMode(true);
                    // The emptiness check reads the device lists for fileType, which follows the
                    // last tapped tab. The buttons are only enabled here; they are never disabled,
                    // so a previous enabled state stays.
                    switch (fileType) {
                        case 1:
                            if (dashcamDevice.get().getRcFile().getVideoFiles().size() != 0) {
                                getIbBarDeleteFile().setEnabled(true);
                                getIbBarDownloadFile().setEnabled(true);
                            }
                            break;
                        case 2:
                            if (dashcamDevice.get().getRcFile().getEventFiles().size() != 0) {
                                getIbBarDeleteFile().setEnabled(true);
                                getIbBarDownloadFile().setEnabled(true);
                            }
                            break;
                        case 3:
                            if (dashcamDevice.get().getRcFile().getCrashFiles().size() != 0) {
                                getIbBarDeleteFile().setEnabled(true);
                                getIbBarDownloadFile().setEnabled(true);
                            }
                            break;
                        case 4:
                            if (dashcamDevice.get().getRcFile().getShockFiles().size() != 0) {
                                getIbBarDeleteFile().setEnabled(true);
                                getIbBarDownloadFile().setEnabled(true);
                            }
                            break;
                        case 5:
                            if (dashcamDevice.get().getRcFile().getImageFiles().size() != 0) {
                                getIbBarDeleteFile().setEnabled(true);
                                getIbBarDownloadFile().setEnabled(true);
                            }
                            break;
                        default:
                            if (dashcamDevice.get().getRcFile().getAllFiles().size() != 0) {
                                getIbBarDeleteFile().setEnabled(true);
                                getIbBarDownloadFile().setEnabled(true);
                            }
                            break;
                    }
                    // The device side selects all files of fileType, where 7 means every file.
                    // downloadSize is then set to the total of the matching files in dataSource,
                    // which holds only the category currently shown.
                    dashcamDevice.get().getRcFile().selectBatch(fileType);
                    System.out.println("Select All");
                    getIbBarSelectCheck().setImageResource(R.drawable.selector_titlebar_out);
                    downloadSize = 0;
                    for (int i = 0; i < dataSource.size(); i++) {
                        // Example: with fileType 3 and dataSource holding two crash files of 40 MB
                        // and 60 MB, downloadSize becomes 100 MB. With fileType 7, every listed
                        // file counts.
                        if (dataSource.get(i).getFileType() == fileType || fileType == 7) {
                            downloadSize+=dataSource.get(i).getFileSizeInBytes();
                        }
                    }
                }
            } else {
                getIbBarDeleteFile().setEnabled(false);
                getIbBarDownloadFile().setEnabled(false);
                getIbBarSelectCheck().setImageResource(R.drawable.selector_titlebar_check);
                // Only select all set up a batch with selectBatch, so only state 2 clears it. The
                // toggle made while moving from state 1 to 2 keeps the files picked by hand.
                if (selectState == 2) {
                    dashcamDevice.get().getRcFile().clearBatch();
                }
                listViewAdapter.setInBatchMode(false);
                gridViewAdapter.setInBatchMode(false);
                System.out.println("Select All");
            }

            if (showListViewMode) {
                listViewAdapter.notifyDataSetChanged();
            } else {
                gridViewAdapter.notifyDataSetChanged();
            }
            System.out.println("isInBatchMode " + isInBatchMode);
            System.out.println("isInSelectAll " + isInSelectAll);
        } else {
            // Two-state path: entering select mode starts from an empty device batch, and both
            // action buttons stay off until a file is picked.
            this.isInBatchMode = isInBatchMode;

            if (isInBatchMode) {
                getIbBarSelectCheck().setImageResource(R.drawable.img_exit_normal);
            } else {
                getIbBarSelectCheck().setImageResource(R.drawable.img_checked_normal);


            }
            if (isInBatchMode) {
                dashcamDevice.get().getRcFile().clearBatch();
            }

            getIbBarDeleteFile().setEnabled(false);
            getIbBarDownloadFile().setEnabled(false);
            if (showListViewMode) {
                listViewAdapter.notifyDataSetChanged();
            } else {
                gridViewAdapter.notifyDataSetChanged();
            }

            listViewAdapter.setInBatchMode(isInBatchMode);
            gridViewAdapter.setInBatchMode(isInBatchMode);
        }

    }

    private void setShowListViewMode(boolean showListViewMode) {
        // exitWaitingMode swaps which of the two views is visible; then only the newly shown
        // adapter is notified.
        this.showListViewMode = showListViewMode;
        if (showListViewMode) {
            getIbBarBatch_Normal_Mode().setImageResource(R.drawable.selelctor_titlebar_view_type_grid);
        } else {
            getIbBarBatch_Normal_Mode().setImageResource(R.drawable.selector_titlebar_view_type_list);
        }
        exitWaitingMode(dataSource);

        if (showListViewMode) {
            listViewAdapter.notifyDataSetChanged();
        } else {
            gridViewAdapter.notifyDataSetChanged();
        }
    }

    private void initializeController() {
        // Wires the item and tab listeners, sizes the tab labels, and puts the screen in its start
        // state: list mode, select mode off, actions disabled and the scanning text showing.
        gvAllFiles.setOnItemClickListener(gvAllFilesOnItemClickListener);
        lvAllFiles.setOnItemClickListener(lvAllFilesOnItemClickListener);
        lvAllFiles.setOnItemLongClickListener(lvAllFilesOnItemLongClickListener);
        gvAllFiles.setOnItemLongClickListener(gvAllFilesOnItemLongClickListener);


        lvAllFiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (D)
                    Logs.v("lvAllFiles onItemSelected()");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (D)
                    Logs.v("lvAllFiles onNothingSelected()");
            }
        });

        llCrashSD = findViewById(R.id.llCrashSD);
        llParkingSD = findViewById(R.id.llParkingSD);
        llVideoSD = findViewById(R.id.llVideoSD);
        llEventSD = findViewById(R.id.llEventSD);
        llSnapshotSD = findViewById(R.id.llSnapshotSD);

        ivCrashSD = findViewById(R.id.ivCrashSD);
        ivParkingSD = findViewById(R.id.ivParkingSD);
        ivVideoSD = findViewById(R.id.ivVideoSD);
        ivEventSD = findViewById(R.id.ivEventSD);
        ivSnapshotSD = findViewById(R.id.ivSnapshotSD);

        tvCrashSD = findViewById(R.id.tvCrashSD);
        tvParkingSD = findViewById(R.id.tvParkingSD);
        tvVideoSD = findViewById(R.id.tvVideoSD);
        tvEventSD = findViewById(R.id.tvEventSD);
        tvSnapshotSD = findViewById(R.id.tvSnapshotSD);

        // Runs after all five labels are found, because it measures and resizes each of them.
        SetNavTextDimenSD();

        llCrashSD.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tab first passes its category number to deselectAll, which drops a
                // select-all batch of another category. It then refills the list and highlights
                // the tab by its index in ShowSDFilesSelected, a separate 0 to 4 numbering.
                deselectAll(3);
                showCrashFiles();
                ShowSDFilesSelected(0);
            }
        });

        llParkingSD.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deselectAll(4);
                showShockFiles();
                ShowSDFilesSelected(1);
            }
        });

        llVideoSD.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deselectAll(1);
                showVideoFiles();
                ShowSDFilesSelected(2);
            }
        });

        llEventSD.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deselectAll(2);
                showEventFiles();
                ShowSDFilesSelected(3);
            }
        });

        llSnapshotSD.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deselectAll(5);
                showImageFiles();
                ShowSDFilesSelected(4);
            }
        });

        returnFromDownload = false;

        setIsInBatchMode(false);
        setShowListViewMode(true);

        // setShowListViewMode has just run exitWaitingMode on the still empty list, which set the
        // no-records text; this replaces it with the scanning text.
        tvNoRecords.setText(getString(R.string.scanning));
        tvNoRecords.setVisibility(View.VISIBLE);
        batchModeCount = 0;
        getIbBarDeleteFile().setEnabled(false);
        getIbBarDownloadFile().setEnabled(false);

    }

    private void deselectAll(int ft) {
        // Records a tab change in fileType. Leaving a fully selected category clears the device
        // batch and resets the select cycle to 0. With a download pending and no delete pending,
        // the change is not recorded, although the caller still shows the new tab.
        if (dashcamDevice.get().getRcFile().isDownloadPending() && !dashcamDevice.get().getRcFile().isDeletePending()) {
            return;
        }
        if (fileType != ft) {
            fileType = ft;
            if (isInSelectAll) {
                dashcamDevice.get().getRcFile().clearBatch();
                isInSelectAll = false;
                isInBatchMode = false;
                setIsInBatchMode(false);
                selectState = 0;
            }
        }
    }

    private void ShowSDFilesSelected(int fileType) {

        // Greys all five tabs, then colours the one at index fileType: 0 crash, 1 parking, 2
        // video, 3 event, 4 snapshot. Any other index leaves every tab grey. The parameter hides
        // the field of the same name.
        ivCrashSD.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.silver)));
        ivEventSD.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.silver)));
        ivParkingSD.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.silver)));
        ivSnapshotSD.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.silver)));
        ivVideoSD.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.silver)));

        tvCrashSD.setTextColor(getResources().getColor(R.color.silver));
        tvEventSD.setTextColor(getResources().getColor(R.color.silver));
        tvParkingSD.setTextColor(getResources().getColor(R.color.silver));
        tvSnapshotSD.setTextColor(getResources().getColor(R.color.silver));
        tvVideoSD.setTextColor(getResources().getColor(R.color.silver));

        switch (fileType) {
            case 0:
                ivCrashSD.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ford_blue)));
                tvCrashSD.setTextColor(getResources().getColor(R.color.ford_blue));
                break;
            case 1:
                ivParkingSD.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ford_blue)));
                tvParkingSD.setTextColor(getResources().getColor(R.color.ford_blue));
                break;
            case 2:
                ivVideoSD.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ford_blue)));
                tvVideoSD.setTextColor(getResources().getColor(R.color.ford_blue));
                break;
            case 3:
                ivEventSD.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ford_blue)));
                tvEventSD.setTextColor(getResources().getColor(R.color.ford_blue));
                break;
            case 4:
                ivSnapshotSD.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ford_blue)));
                tvSnapshotSD.setTextColor(getResources().getColor(R.color.ford_blue));
                break;
        }
    }

    //privateMethods
    private void showReloadFiles() {
        // Shows the video category while both views stay hidden behind the scanning text.
        tvNoRecords.setText(getString(R.string.scanning));
        showVideoFiles();
        tvNoRecords.setVisibility(View.VISIBLE);

        lvAllFiles.setVisibility(View.INVISIBLE);
        gvAllFiles.setVisibility(View.INVISIBLE);
    }

    //  gets called when a file is updated and when it is downloaded
    private void dashcamFileDidUpdate(DashcamFile updatedDashcamFile) {
        // The position from listViewAdapter serves the grid too, since both adapters share
        // dataSource.
        int ix = listViewAdapter.getPosition(updatedDashcamFile);
        if (D)
            Logs.d(TAG, "dashcamFileDidUpdate()____: " + updatedDashcamFile.getFileName() + " ,intex: " + ix
                    + " , gotoFirstSelectedCell: " + gotoFirstSelectedCell);
        // When gotoFirstSelectedCell is set, this one update also scrolls to the file; later
        // updates only redraw.
        if (gotoFirstSelectedCell) {
            gotoFirstSelectedCell = false;
            if (showListViewMode) {
                lvAllFiles.smoothScrollToPosition(ix);
                listViewAdapter.notifyDataSetChanged();
            } else {
                gvAllFiles.smoothScrollToPosition(ix);
                gridViewAdapter.notifyDataSetChanged();
            }
        } else {
            if (showListViewMode) {
                listViewAdapter.notifyDataSetChanged();
            } else {
                gridViewAdapter.notifyDataSetChanged();
            }
        }

    }


    private void dashcamFileDidUpdateThumbnail(DashcamFile updatedDashcamFile) {


        // Redraws the shown view after a thumbnail arrives and scrolls to the file it belongs to,
        // so every thumbnail event moves the view. A null file is only logged.
        Logs.v(TAG, "dashcamFileDidUpdateThumbnail()____: " + updatedDashcamFile);
        if (updatedDashcamFile == null)
            return;

        int ix = listViewAdapter.getPosition(updatedDashcamFile);
        if (showListViewMode) {
            lvAllFiles.smoothScrollToPosition(ix);
            listViewAdapter.notifyDataSetChanged();
        } else {
            gvAllFiles.smoothScrollToPosition(ix);
            gridViewAdapter.notifyDataSetChanged();
        }
    }

    private void dashcamFileDidDelete(DashcamFile deletedDashcamFile) {
        // Finds the deleted file in dataSource by name, ignoring case, rather than by reference,
        // and removes the match through the adapter of the visible view. Outside batch mode the
        // wait dialog closes here; in batch mode it waits for the batch-done event.
        Logs.d(TAG, "dashcamFileDidDelete()____: ");

        boolean fileFound = false;
        DashcamFile updatedDashcamFile = null;
        for (int i = 0; i < dataSource.size(); i++) {
            DashcamFile dashcamFileRemote = dataSource.get(i);

            if (dashcamFileRemote.getFileName().toLowerCase().equals(deletedDashcamFile.getFileName().toLowerCase())) {
                updatedDashcamFile = dashcamFileRemote;
                fileFound = true;
                break;
            }
        }

        if (showListViewMode) {


            if (fileFound)
                listViewAdapter.remove(updatedDashcamFile);

            listViewAdapter.notifyDataSetChanged();
        } else {


            if (fileFound)
                gridViewAdapter.remove(updatedDashcamFile);

            gridViewAdapter.notifyDataSetChanged();
        }


        if (!isInBatchMode) {
            hideWaitMessage(null);
        }

        exitWaitingMode(dataSource);
    }

    private void showCrashFiles() {
        // Pattern shared by all the show methods: refill dataSource through listViewAdapter,
        // notify the visible view's adapter, set the prompt and title, update the empty text with
        // exitWaitingMode, and record the category number.
        listViewAdapter.clear();
        listViewAdapter.addAll(dashcamDevice.get().getRcFile().getCrashFiles());

        if (showListViewMode) {
            listViewAdapter.notifyDataSetChanged();
        } else {
            gridViewAdapter.notifyDataSetChanged();
        }

        setActivityPromt(getString(R.string.sd_card_files));
        setActivityTitle(getString(R.string.crash_files_browselocalviewcontroller));
        exitWaitingMode(dataSource);
        selectedFileType = 3;
    }

    private void showShockFiles() {
        // Shock files are the ones shown under the parking tab and title.
        listViewAdapter.clear();
        listViewAdapter.addAll(dashcamDevice.get().getRcFile().getShockFiles());

        if (showListViewMode) {
            listViewAdapter.notifyDataSetChanged();
        } else {
            gridViewAdapter.notifyDataSetChanged();
        }

        setActivityPromt(getString(R.string.sd_card_files));
        setActivityTitle(getString(R.string.park_files_browselocalviewcontroller));
        exitWaitingMode(dataSource);
        selectedFileType = 4;
    }

    private void showVideoFiles() {
        // Category 1; showReloadFiles also uses this method.
        listViewAdapter.clear();
        listViewAdapter.addAll(dashcamDevice.get().getRcFile().getVideoFiles());

        if (showListViewMode) {
            listViewAdapter.notifyDataSetChanged();
        } else {
            gridViewAdapter.notifyDataSetChanged();
        }

        setActivityPromt(getString(R.string.sd_card_files));
        setActivityTitle(getString(R.string.video_files_browselocalviewcontroller));
        exitWaitingMode(dataSource);
        selectedFileType = 1;
    }

    private void showEventFiles() {
        listViewAdapter.clear();
        listViewAdapter.addAll(dashcamDevice.get().getRcFile().getEventFiles());

        if (showListViewMode) {
            listViewAdapter.notifyDataSetChanged();
        } else {
            gridViewAdapter.notifyDataSetChanged();
        }

        setActivityPromt(getString(R.string.sd_card_files));
        setActivityTitle(getString(R.string.event_files_browselocalviewcontroller));
        // Here the category is recorded before exitWaitingMode. The order has no effect, because
        // that method reads only its list argument, tvNoRecords, showListViewMode and the two
        // views.
        selectedFileType = 2;
        exitWaitingMode(dataSource);

    }

    private void showImageFiles() {
        listViewAdapter.clear();
        listViewAdapter.addAll(dashcamDevice.get().getRcFile().getImageFiles());

        if (showListViewMode) {
            listViewAdapter.notifyDataSetChanged();
        } else {
            gridViewAdapter.notifyDataSetChanged();
        }

        setActivityPromt(getString(R.string.sd_card_files));
        setActivityTitle(getString(R.string.snapshot_files_browselocalviewcontroller));
        exitWaitingMode(dataSource);
        selectedFileType = 5;
    }

    private void showAllFiles() {
        listViewAdapter.clear();
        listViewAdapter.addAll(dashcamDevice.get().getRcFile().getAllFiles());

        // Only the all-files view sets the thumbnail total. Example: with 40 files listed, the
        // thumbnail bar resets after the 40th thumbnail event.
        thumbnailsProgressMax=listViewAdapter.getCount();

        if (showListViewMode) {
            listViewAdapter.notifyDataSetChanged();
        } else {
            gridViewAdapter.notifyDataSetChanged();
        }

        setActivityPromt(getString(R.string.sd_card_files));
        setActivityTitle(getString(R.string.all_files_browsecardviewcontroller));
        exitWaitingMode(dataSource);
        selectedFileType = 7;
    }

    private void exitWaitingMode(ArrayList<DashcamFile> dashcamFilesArray) {

        // Swaps the scanning text for the no-records text and shows it only when the given list is
        // empty. With files present, the view matching showListViewMode is shown and the other
        // hidden. With an empty list, both views keep their previous visibility.
        tvNoRecords.setVisibility(View.INVISIBLE);
        tvNoRecords.setText(getString(R.string.no_records_found_browsecardviewcontroller));


        if (dashcamFilesArray.isEmpty()) {
            tvNoRecords.setVisibility(View.VISIBLE);
        } else {
            tvNoRecords.setVisibility(View.INVISIBLE);
            if (showListViewMode) {
                lvAllFiles.setVisibility(View.VISIBLE);
                gvAllFiles.setVisibility(View.INVISIBLE);
            } else {
                lvAllFiles.setVisibility(View.INVISIBLE);
                gvAllFiles.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean checkMemoryForDownload() {
        // Compares the free space on the phone's data partition, available blocks times block
        // size, with twice the selected size. Example: 700 MB selected needs at least 1400 MB
        // free. With nothing selected, downloadSize is 0 and the check passes.
        StatFs phoneFs = new StatFs(Environment.getDataDirectory().getPath());
        long availableFreeSizeInBytes = phoneFs.getAvailableBlocksLong() * phoneFs.getBlockSizeLong();

        Log.v(TAG, "Free memory = " + phoneFs.getAvailableBlocksLong());
        Log.v(TAG, "Free memory = " + phoneFs.getBlockSizeLong());
        Log.v(TAG, "Free memory = " + availableFreeSizeInBytes);
        Log.v(TAG, "Download memory = " + downloadSize);

        return (availableFreeSizeInBytes >= downloadSize * 2);

    }

    private void actionBatchFileDownload() {


        // The checks run in this order: phone space, select mode, any selection, WiFi link. If
        // downloadBatch returns false, every selected file is reported as already saved and select
        // mode is left. On success, the first updated file is scrolled to.
        if (checkMemoryForDownload()) {
            if (isInBatchMode) {

                if (dashcamDevice.get().getRcFile().isSomethingSelected()) {

                    if (!dashcamDevice.get().isWIFILinkValid()) {
                        showErrorMessage(getStringResources(R.string.a_wifi_link_is_required_for_this_feature), new CompletationHandler() {
                            @Override
                            public void onTaskCompleted(Object object) {

                            }
                        });
                    } else if (dashcamDevice.get().getRcFile().downloadBatch()) {
                        gotoFirstSelectedCell = true;
                    } else {
                        setIsInBatchMode(false);
                        showErrorMessage(getString(R.string.selected_files_have_already_been_saved));
                    }

                } else {
                    showErrorMessage(getString(R.string.please_select_a_file));
                }
            } else {
                showErrorMessage(getString(R.string.enter_in_select_mode_and_select_a_file_2));
            }
        } else {
            showErrorMessage(getStringResources(R.string.fail_to_download_dashcam_file) + getStringResources(R.string.phone_memory_is_full));
        }

    }

    private void actionBatchFileDelete() {
        // Asks for confirmation, where a non-null result from the dialog means yes. The wait
        // message is shown before deleteBatch, so its cancel handler can stop the batch.
        // exitWaitingMode at the end runs straight away, before the user answers.
        if (isInBatchMode) {

            if (dashcamDevice.get().getRcFile().isSomethingSelected()) {
                showDeleteMessage(getString(R.string.delete_the_selected_files), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object object) {
                        if (object != null) {
                            showWaitMessageCardView(getString(R.string.please_wait_browsecardviewcontroller_dot), new CompletationHandler() {
                                @Override
                                public void onTaskCompleted(Object object) {
                                    dashcamDevice.get().getRcFile().cancel();
                                }
                            });
                            dashcamDevice.get().getRcFile().deleteBatch();
                        }
                    }
                });

            } else {
                showErrorMessage(getString(R.string.please_select_a_file));
            }
        } else {
            showErrorMessage(getString(R.string.enter_in_select_mode_and_select_a_file_1));
        }


        exitWaitingMode(dataSource);
    }

    private void actionCardFormat() {
        // Offers to format when the card status is valid, or when the card error string is the one
        // shown elsewhere as not formatted. Any other state shows the card-not-found error. On
        // confirmation, the current file operation is cancelled before the format request is sent,
        // and the outcome arrives as a format complete or format fails event.
        if (dashcamDevice.get().getRcCard().getDcfInfo_CardStatus()) {
            showFormatMessage(getString(R.string.format_sd_card_browsecardviewcontroller_1), new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object object) {
                    if (object != null) {
                        dashcamDevice.get().getRcFile().cancel();
                        dashcamDevice.get().getRcCard().send_REQ_CardFormat();
                    }
                }
            });
        } else {
            String cardErrorDescription = dashcamDevice.get().getRcCard().getCardErrorDescription();
            if (cardErrorDescription != null && cardErrorDescription.equals("error.rc_dcf.fs")) {
                showFormatMessage(getString(R.string.format_sd_card_browsecardviewcontroller_1), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object object) {
                        if (object != null) {
                            dashcamDevice.get().getRcFile().cancel();
                            dashcamDevice.get().getRcCard().send_REQ_CardFormat();
                        }
                    }
                });
            } else {
                showErrorMessage(getString(R.string.sd_card_not_found_browsecardviewcontroller));
            }
        }
    }

    private void alertDownloadPending() {

        // Dialog that cannot be cancelled. Yes cancels the file operation and calls onBackPressed
        // again, which leaves if no download is pending any more and otherwise shows this dialog
        // again. No only closes it.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.notification_browsecardviewcontroller))
                .setMessage(getString(R.string.a_file_is_downloading_browsecardviewcontroller))
                .setPositiveButton(getResources().getString(R.string.yes_browsecardviewcontroller), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        dashcamDevice.get().getRcFile().cancel();
                        onBackPressed();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no_browsecardviewcontroller), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void playDashcamFile(DashcamFile dashcamFile) {

        // Opens the preview for a saved file. Both branches set returnFromDownload, so the shown
        // category is reloaded on return. Clicks are blocked until onResume, and the file and its
        // media file are handed over through inherited fields.
        if (dashcamFile.getFileType() == 5) {
            returnFromDownload = true;
        } else {
            returnFromDownload = true;
        }

        PreventMulticlicks(lvAllFiles, false);
        PreventMulticlicks(gvAllFiles, false);
        this.dashcamFile = new WeakReference<DashcamFile>(dashcamFile);
        this.dashcamMediaFile = new WeakReference<>(dashcamFile.getMediaFile());
        gotoPreviewActivity();
    }
    public void SetNavTextDimenSD()
    {
        // Picks the tab label with the longest text and sizes all five labels by it. Ties go to
        // the earlier label in the order crash, parking, video, event, snapshot: equal lengths of
        // 8 for crash and video choose crash.
        if(tvCrashSD.getText().length() >= tvParkingSD.getText().length() && tvCrashSD.getText().length() >= tvVideoSD.getText().length() &&
                tvCrashSD.getText().length() >= tvEventSD.getText().length() && tvCrashSD.getText().length() >= tvSnapshotSD.getText().length())
        {
            SetTextSizeSD(tvCrashSD);
            Logs.d("BrowseCardViewActivity",tvCrashSD.getText().toString());

        }
        else if(tvParkingSD.getText().length() >= tvVideoSD.getText().length() && tvParkingSD.getText().length() >= tvEventSD.getText().length() && tvParkingSD.getText().length() >= tvSnapshotSD.getText().length())
        {
            SetTextSizeSD(tvParkingSD);
            Logs.d("BrowseCardViewActivity",tvParkingSD.getText().toString());
        }
        else if(tvVideoSD.getText().length() >= tvEventSD.getText().length() && tvVideoSD.getText().length() >= tvSnapshotSD.getText().length())
        {
            SetTextSizeSD(tvVideoSD);
            Logs.d("BrowseCardViewActivity",tvVideoSD.getText().toString());
        }
        else if(tvEventSD.getText().length() >= tvSnapshotSD.getText().length())
        {
            SetTextSizeSD(tvEventSD);
            Logs.d("BrowseCardViewActivity",tvEventSD.getText().toString());
        }
        else
        {
            SetTextSizeSD(tvSnapshotSD);
            Logs.d("BrowseCardViewActivity",tvSnapshotSD.getText().toString());
        }
    }

    // shrinks all navigation labels until the given one fits in a fifth of the screen width
    public void SetTextSizeSD(TextView textView)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Example: a screen 1080 px wide gives a 216 px limit, so a label measuring 240 px keeps
        // shrinking every label until it measures under 216 px, which is where the recursion ends.
        int deviceWidth = displayMetrics.widthPixels;

        // A spec of 0, 0 is an unspecified measure, so the width is the text's natural width
        // rather than a layout result.
        textView.measure(0, 0);
        int mLabelWidth = textView.getMeasuredWidth();

        // getTextSize returns pixels and the new size is set in pixels, so each pass shrinks
        // every label by one pixel whatever the density.
        if(mLabelWidth>=(deviceWidth/5))
        {
            tvCrashSD.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvCrashSD.getTextSize()-1);
            tvParkingSD.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvParkingSD.getTextSize()-1);
            tvVideoSD.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvVideoSD.getTextSize()-1);
            tvEventSD.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvEventSD.getTextSize()-1);
            tvSnapshotSD.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvSnapshotSD.getTextSize()-1);

            SetTextSizeSD(textView);
        }
    }

    public void showCardState() {

        // Builds the usage line from the card capacities and colours it by card state. Byte counts
        // are divided by 1073741824, 2 to the 30th, to give gigabytes. An invalid card turns the
        // label red, with an error text that replaces the capacity line.
        double totalCapacity = (double) dashcamDevice.get().getRcCard().getDcfInfo_CardTotalCapacity() / 1073741824;
        double freeCapacity = (double) dashcamDevice.get().getRcCard().getDcfInfo_CardFreeCapacity() / 1073741824;
        double usedCapacity = (double) dashcamDevice.get().getRcCard().getDcfInfo_CardUsedCapacity() / 1073741824;

        int cardUsage = 0;

        System.out.println("showCardState 1");

        // Usage is computed only when some space is used, which also keeps a zero total from being
        // divided by. Values of 10% or more are then lowered by 10 and scaled by 1.1. Example: 32
        // GB total and 8 GB free give 75, then 65, then 71 after truncation; 5% stays 5.
        if (freeCapacity < totalCapacity) {
            cardUsage = (int) ((float) ((totalCapacity - freeCapacity) * 100) / totalCapacity);
            if (cardUsage >= 10) {
                cardUsage = cardUsage - 10;
                cardUsage = (int) (cardUsage * 1.1);
            }
        }

        // String.format uses the default locale, so the decimal separator follows the phone's
        // settings.
        String usedC = String.format("%.2f", usedCapacity);
        String totalC = String.format("%.2f", totalCapacity);
        String freeC = String.format("%.2f", freeCapacity);

        String cardCapacity = getStringResources(R.string.usage) + " " + cardUsage + "% [ " + usedC + " GB " + getStringResources(R.string.from) + " " + totalC + " GB ] " + getStringResources(R.string.free_space) + " " + freeC + " GB";

        labelCardState.setText(cardCapacity);

        if(dashcamDevice.get().getRcPref().recordInLoop != null && !dashcamDevice.get().getRcPref().recordInLoop.equals("")) {
            // With "0", fullness alone decides the colour: full and almost full are red, warning
            // is yellow, and anything else is blue.
            if (dashcamDevice.get().getRcPref().recordInLoop.equals("0")) {
                if (dashcamDevice.get().getRcCard().getDcfInfo_CardStatus()) {
                    if (dashcamDevice.get().getRcCard().getDcfInfo_CardFull()) {
                        //Card is 100% FULL
                        labelCardState.setBackgroundColor(getResources().getColor(R.color.red));
                        labelCardState.setTextColor(getResources().getColor(R.color.whiteColor));
                        System.out.println("showCardState 2");

                    } else if (dashcamDevice.get().getRcCard().getDcfInfo_CardAllmostFull()) {
                        //Card is ALMOST FULL
                        labelCardState.setBackgroundColor(getResources().getColor(R.color.red));
                        labelCardState.setTextColor(getResources().getColor(R.color.whiteColor));
                        System.out.println("showCardState 3");

                    } else if (dashcamDevice.get().getRcCard().getDcfInfo_CardWarning()) {
                        //Card is in warning state
                        labelCardState.setBackgroundColor(getResources().getColor(R.color.yellow));
                        labelCardState.setTextColor(getResources().getColor(R.color.black));
                        System.out.println("showCardState 4");

                    } else {
                        labelCardState.setBackgroundColor(getResources().getColor(R.color.blue));
                        labelCardState.setTextColor(getResources().getColor(R.color.whiteColor));
                        System.out.println("showCardState 5");
                    }

                } else {
                    labelCardState.setBackgroundColor(getResources().getColor(R.color.red));
                    labelCardState.setTextColor(getResources().getColor(R.color.whiteColor));

                    String cardErrorDescription = dashcamDevice.get().getRcCard().getCardErrorDescription();
                    // Each known error string picks its own text; null or unknown strings fall
                    // through to the generic card error.
                    if (cardErrorDescription != null && cardErrorDescription.equals("error.rc_dcf.ejected")) {
                        labelCardState.setText(getString(R.string.sd_card_ejected));
                        System.out.println("showCardState 6");
                    } else if (cardErrorDescription != null && cardErrorDescription.equals("error.rc_dcf.fs")) {
                        labelCardState.setText(getString(R.string.sd_card_not_formatted_remotecontrolviewcontroller));
                        System.out.println("showCardState 7");
                    } else if (cardErrorDescription != null && cardErrorDescription.equals("error.rc_dcf.not_ready")) {
                        labelCardState.setText(getString(R.string.sd_card_initialize));
                        System.out.println("showCardState 8");
                    } else {
                        labelCardState.setText(getString(R.string.sd_card_error_remotecontrolviewcontroller));
                        System.out.println("showCardState 9");
                    }
                }
            } else {

                if (dashcamDevice.get().getRcCard().getDcfInfo_CardStatus()) {
                    // Here the full, almost full and warning colours also need TotalVideoFiles to
                    // be 0; with videos on the card, the label stays blue.
                    if (dashcamDevice.get().getRcCard().getDcfInfo_CardFull() && dashcamDevice.get().getRcCard().getDcfInfo_TotalVideoFiles() == 0) {
                        //Card is 100% FULL
                        labelCardState.setBackgroundColor(getResources().getColor(R.color.red));
                        labelCardState.setTextColor(getResources().getColor(R.color.whiteColor));
                        System.out.println("showCardState 10");

                    } else if (dashcamDevice.get().getRcCard().getDcfInfo_CardAllmostFull() && dashcamDevice.get().getRcCard().getDcfInfo_TotalVideoFiles() == 0) {
                        //Card is ALMOST FULL
                        labelCardState.setBackgroundColor(getResources().getColor(R.color.red));
                        labelCardState.setTextColor(getResources().getColor(R.color.whiteColor));
                        System.out.println("showCardState 11");

                    } else if (dashcamDevice.get().getRcCard().getDcfInfo_CardWarning() && dashcamDevice.get().getRcCard().getDcfInfo_TotalVideoFiles() == 0) {
                        //Card is in warning state
                        labelCardState.setBackgroundColor(getResources().getColor(R.color.yellow));
                        labelCardState.setTextColor(getResources().getColor(R.color.black));
                        System.out.println("showCardState 12");

                    } else {
                        labelCardState.setBackgroundColor(getResources().getColor(R.color.blue));
                        labelCardState.setTextColor(getResources().getColor(R.color.whiteColor));
                        System.out.println("showCardState 13");
                    }
                } else {
                    labelCardState.setBackgroundColor(getResources().getColor(R.color.red));
                    labelCardState.setTextColor(getResources().getColor(R.color.whiteColor));

                    String str = dashcamDevice.get().getRcCard().getCardErrorDescription();
                    System.out.println("showCardState 15");
                    if (str != null && str.equals("error.rc_dcf.ejected")) {
                        labelCardState.setText(getString(R.string.sd_card_ejected));
                        System.out.println("showCardState 16");
                    } else if (str != null && str.equals("error.rc_dcf.fs")) {
                        labelCardState.setText(getString(R.string.sd_card_not_formatted_remotecontrolviewcontroller));
                        System.out.println("showCardState 17");
                    } else if (str != null && str.equals("error.rc_dcf.not_ready")) {
                        labelCardState.setText(getString(R.string.sd_card_initialize));
                        System.out.println("showCardState 18");
                    } else {
                        labelCardState.setText(getString(R.string.sd_card_error_remotecontrolviewcontroller));
                        System.out.println("showCardState 19");
                    }
                }

            }
        }else{
            // record-in-loop is not known yet: the capacity text is shown without its colours
            System.out.println("showCardState 20");
        }
        // Auto-size runs from 1 to 17 in steps of 1, where unit 1 is TypedValue.COMPLEX_UNIT_DIP,
        // so the long usage line shrinks to fit the label.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                labelCardState, 1, 17, 1,
                1);
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        //this activity is not managing UI callbacks
    }
}
