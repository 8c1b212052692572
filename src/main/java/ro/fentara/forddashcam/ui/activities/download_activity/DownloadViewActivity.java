/*
 * Shows the details of one dashcam recording and lets the user play, download or delete it,
 * keeping the screen in step with the download state. onCreate finds the views and wires the three
 * buttons. Once the service binds, onServiceBinded checks the BLE link and initController fills
 * the labels and picks one of three layouts: downloaded, downloading or waiting. Button clicks ask
 * the device's file controller to download, delete or cancel, and the results come back later as
 * events on the main thread through eventOccured, which switches the layout, starts playback or
 * leaves the screen. The dashcamFile, dashcamDevice and isBound values come from BaseActivity, and
 * playRequest links a play click to the later DID_DOWNLOAD event.
 */
package ro.fentara.forddashcam.ui.activities.download_activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFile;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamMediaFile;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

public class DownloadViewActivity extends BaseActivity {
    private static final boolean D = true;
    private static final String TAG = "DownloadViewActivity";

    private ImageView imageViewThumb;
    private ProgressBar progressView;
    private TextView labelProgress;
    private TextView labelDateTag;
    private TextView labelSizeTag;
    private TextView labelTypeTag;
    private TextView labelNameValue;
    private TextView labelDateValue;
    private TextView labelSizeValue;
    private TextView labelTypeValue;
    private ImageButton buttonPlay;

    /**
     * Set only by the play button when the file is not saved yet. It is cleared when a matching
     * DID_DOWNLOAD or DID_FAIL_TO_DOWNLOAD arrives.
     */
    private boolean playRequest;

    private ImageButton ibDownloadRequest;
    private ImageButton ibDeleteRequest;


    /**
     * Left empty; all view lookups and listeners are set up in onCreate after setContentView.
     */
    @Override
    protected void onCreateView(Bundle savedInstanceState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logs.v(TAG, "+++ ON CREATE +++");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_view);

        // The screen stays on as long as this window is visible, which includes the whole time a
        // long download's progress is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        imageViewThumb = (ImageView) findViewById(R.id.imageViewThumb);
        progressView = (ProgressBar) findViewById(R.id.progressView);

        labelProgress = (TextView) findViewById(R.id.labelProgress);
        buttonPlay = (ImageButton) findViewById(R.id.buttonPlay);

        labelDateTag = (TextView) findViewById(R.id.labelDateTag);
        labelSizeTag = (TextView) findViewById(R.id.labelSizeTag);
        labelTypeTag = (TextView) findViewById(R.id.labelTypeTag);

        labelNameValue = (TextView) findViewById(R.id.labelNameValue);
        labelDateValue = (TextView) findViewById(R.id.labelDateValue);
        labelSizeValue = (TextView) findViewById(R.id.labelSizeValue);
        labelTypeValue = (TextView) findViewById(R.id.labelTypeValue);

        ibDownloadRequest = (ImageButton) findViewById(R.id.ibDownloadRequest);
        ibDeleteRequest = (ImageButton) findViewById(R.id.ibDeleteRequest);

        // Play click. A saved file plays at once. Otherwise, when bound and the WiFi link is
        // valid, it starts a download with playRequest set, and playback starts later in the
        // DID_DOWNLOAD branch of eventOccured.
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A file that is already saved skips the space check, so it plays even when the
                // phone is short of space. RESULT_OK is set as
                // soon as the check passes, before any WiFi or binding outcome is known.
                if (dashcamFile.get().isSaved() || checkMemoryForDownload(dashcamFile.get().getFileSizeInBytes()) == true) {
                    setResult(RESULT_OK);

                    if (dashcamFile.get().isSaved()) {
                        playDashcamFile(dashcamFile.get().getMediaFile());

                    } else {
                        // When the service is not bound the click does nothing more after
                        // RESULT_OK, and no message is shown.
                        if (isBound == true) {

                            if (dashcamDevice.get().isWIFILinkValid() == false) {

                                // Without a WiFi link, the error's handler leaves through
                                // onBackPressed. That call can still show the pending-download
                                // prompt if another download is running.
                                showErrorMessage(getStringResources(R.string.a_wifi_link_is_required_for_this_feature), new CompletationHandler() {
                                    @Override
                                    public void onTaskCompleted(Object param) {
                                        DownloadViewActivity.this.onBackPressed();
                                    }
                                });

                            } else {

                                // The flag is set before the download request so that the
                                // DID_DOWNLOAD handler plays the file instead of showing the
                                // completion message.
                                playRequest = true;
                                dashcamDevice.get().getRcFile().downloadFile(dashcamFile.get());
                                // The layout switches at once to the downloading state, which
                                // disables all three buttons. A second click therefore cannot
                                // start another request until an event restores the layout.
                                showFileDownloading();
                            }
                        }
                    }
                } else {
                    showErrorMessage(getStringResources(R.string.fail_to_download_dashcam_file) + getStringResources(R.string.phone_memory_is_full));
                }

            }
        });

        // Download click. Unlike the play button, the space check runs even for a saved file, so a
        // re-download also needs twice the file size free. When the check fails, RESULT_OK is not
        // set and only the memory error appears.
        ibDownloadRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkMemoryForDownload(dashcamFile.get().getFileSizeInBytes()) == true) {
                    setResult(RESULT_OK);

                    if (dashcamFile.get().isSaved()) {

                        // A saved file is downloaded again only after the user confirms. The
                        // confirmed path then runs the same bound and WiFi checks as a first
                        // download.
                        showDownloadMessage(getString(R.string.already_downloaded_downloadviewcontroller), new CompletationHandler() {
                            @Override
                            public void onTaskCompleted(Object param) {

                                //If param is not null the "DOWNLOAD" button is pressed
                                // -->re-download!
                                if (param != null) {
                                    if (isBound == true) {

                                        if (dashcamDevice.get().isWIFILinkValid() == false) {
                                            showErrorMessage(getStringResources(R.string.a_wifi_link_is_required_for_this_feature), new CompletationHandler() {
                                                @Override
                                                public void onTaskCompleted(Object param) {
                                                    DownloadViewActivity.this.onBackPressed();
                                                }
                                            });
                                        } else {

                                            // This path leaves playRequest as it is, so a
                                            // DID_DOWNLOAD for this file normally ends with the
                                            // file_downloaded message rather than playback.
                                            dashcamDevice.get().getRcFile().downloadFile(dashcamFile.get());
                                            showFileDownloading();
                                        }
                                    }

                                }
                            }
                        });

                    } else {
                        if (isBound == true) {

                            if (dashcamDevice.get().isWIFILinkValid() == false) {
                                showErrorMessage(getStringResources(R.string.a_wifi_link_is_required_for_this_feature), new CompletationHandler() {
                                    @Override
                                    public void onTaskCompleted(Object param) {
                                        DownloadViewActivity.this.onBackPressed();
                                    }
                                });
                            } else {

                                // This is the same request as the re-download path; the result
                                // arrives as DID_DOWNLOAD or DID_FAIL_TO_DOWNLOAD in eventOccured.
                                dashcamDevice.get().getRcFile().downloadFile(dashcamFile.get());
                                showFileDownloading();
                            }
                        }
                    }
                } else {
                    showErrorMessage(getStringResources(R.string.fail_to_download_dashcam_file) + getStringResources(R.string.phone_memory_is_full));
                }

            }
        });


        // Delete click. It needs no space check, and RESULT_OK is set before the bound and WiFi
        // checks, so it stays set even if the user later declines.
        ibDeleteRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);

                if (isBound == true) {

                    if (dashcamDevice.get().isWIFILinkValid() == false) {

                        showErrorMessage(getStringResources(R.string.a_wifi_link_is_required_for_this_feature), new CompletationHandler() {
                            @Override
                            public void onTaskCompleted(Object param) {
                                DownloadViewActivity.this.onBackPressed();
                            }
                        });


                    } else {

                        showDeleteMessage(getString(R.string.delete_the_file_downloadviewcontroller) + " " + dashcamFile.get().getFileName(), new CompletationHandler() {
                            @Override
                            public void onTaskCompleted(Object param) {

                                // A null param means the user declined, and the file controller is
                                // told to cancel. Any other value sends the delete request.
                                if (param==null)
                                {
                                    dashcamDevice.get().getRcFile().cancel();
                                }
                                else
                                {
                                    // The outcome returns as DID_DELETE, which closes this screen
                                    // once the wait message hides, or as DID_FAIL_TO_DELETE.
                                    dashcamDevice.get().getRcFile().deleteFile(dashcamFile.get());
                                }
                            }
                        });
                    }
                }

            }
        });




    }

    @Override
    protected void toolbarLogicImplementation(int listSize) {
        // This screen hides the toolbar whatever listSize is.
        showToolbar(false);
    }


    /**
     * Free space on the data partition is the number of available blocks times the block size, and
     * the download is allowed only when that is at least twice totalFileSize. For example,
     * 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes. A 1,500,000,000-byte file needs
     * 3,000,000,000 and passes, while a 2,100,000,000-byte file needs 4,200,000,000 and fails.
     * Exactly twice passes because the test is strictly less-than, and a zero-byte file always
     * passes.
     */
    private boolean checkMemoryForDownload(long totalFileSize) {
        android.os.StatFs stat = new android.os.StatFs(Environment.getDataDirectory().getPath());
        long total = (stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
        Log.v(TAG, "Free memory = " + stat.getAvailableBlocksLong());
        Log.v(TAG, "Free memory = " + stat.getBlockSizeLong());
        Log.v(TAG, "Free memory = " + total);
        Log.v(TAG, "Download memory = " + totalFileSize);

        // Require twice the file size to be free
        if (total < (totalFileSize * 2)) {
            return false;
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The app language is reapplied on every start; onConfigurationChanged does the same.
        Language.getInstance().setLanguageAfterConfigChange(this);
        Logs.v(TAG, "++ ON START ++");

    }

    @Override
    public synchronized void onResume() {
        // onResume and onPause add nothing but logging to the superclass behaviour.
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
        Logs.v(TAG, "--- ON DESTROY ---");
        super.onDestroy();

    }

    /**
     * If the BLE link is gone, the error's handler sends the user to the paired dashcams list.
     * initController still runs right after in both cases, so the labels are filled behind the
     * error message.
     */
    @Override
    protected void onServiceBinded(DashCamBleService.DashCamBinder binder) {
        //Check that the BLE connection with the dashcamDevice still exists

        if (dashcamDevice.get().isBLELinkConnected() == false)
        {
            //If the BLE link with the dashcamDevice is lost, we return to the paired dashcams view

            showErrorMessage(getStringResources(R.string.dashcam_disconnected_browsecardviewcontroller_1), new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object param) {
                    DownloadViewActivity.this.gotoPairedDashcamsViewController();
                }
            });

        }

        //Activate methods that has required the service presence
        initController();
    }

    /**
     * Here we will know about orientation direction
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Language.getInstance().setLanguageAfterConfigChange(this);
        Logs.v(TAG, "### onConfigurationChanged ###   newConfig= " + newConfig);

        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logs.v(TAG, "orientation direction =  ORIENTATION_PORTRAIT ");

        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logs.v(TAG, "orientation direction =  ORIENTATION_LANDSCAPE ");

        }

        // The orientation checks above only log. The binder is told a configuration change is in
        // progress, and getBinder is called here without checking isBound.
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_template_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clicks on the Home/Up button are consumed here
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Home/Up is consumed here without navigating, so leaving the screen goes only through
            // onBackPressed and its pending-download checks.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //Ensure that the WIFI connection with the dashcamDevice is valid while a download is pending
        if (hasFocus == true) {
            // When focus returns while bound, a pending download whose WiFi link has dropped is
            // cancelled. The error then calls finish directly rather than onBackPressed, so the
            // pending-download prompt is skipped.
            if (isBound == true &&
                    dashcamDevice.get().isWIFILinkValid() == false && dashcamDevice.get().getRcFile().isDownloadPending()) {

                //Cancel the download task
                dashcamDevice.get().getRcFile().cancel();

                showErrorMessage(getStringResources(R.string.a_wifi_link_is_required_for_this_feature), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object param) {
                        DownloadViewActivity.this.finish();
                    }
                });

            }
        }
    }

    @Override
    public void onBackPressed() {
        // With a download pending, a bound device with valid WiFi gets a confirmation dialog. In
        // any other case the download is cancelled and the screen closes. With nothing pending,
        // the screen just closes.
        if (dashcamDevice.get().getRcFile().isDownloadPending()) {
            if (isBound == true) {
                if (dashcamDevice.get().isWIFILinkValid() == true) {
                    // The dialog's No keeps the download running and the screen open; Yes cancels
                    // it and finishes.
                    alertDownloadPending();
                } else {
                    dashcamDevice.get().getRcFile().cancel();
                    super.onBackPressed();
                }
            } else {
                dashcamDevice.get().getRcFile().cancel();
                super.onBackPressed();
            }

        } else {

            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other screens are only logged; nothing here depends on resultCode.
        Logs.d(TAG, "onActivityResult, resultCode=  " + resultCode + " ,requestCode= " + requestCode + "Intent = " + data);

    }


    /**
     * Event received from:
     * - APP - holds events widely used in application views
     * - BLE - peripheral disconnection
     *
     * @param event the received event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event) {
        Logs.d(TAG, "eventOccured: " + event.toString());

        // Going to the background always cancels the download, after enterInBackground runs.
        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_BACKGROUND) {
            enterInBackground();
            dashcamDevice.get().getRcFile().cancel(); //When app enter in background, cancel the download process!
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND) {
            enterInForeground();

            // On return to the foreground, a lost BLE link leaves through onBackPressed, which
            // also cancels any pending download. Otherwise the layout is chosen again in the same
            // order as initController.
            if (dashcamDevice.get().isBLELinkConnected() == false) {
                onBackPressed();
            } else {
                if (dashcamFile.get().isSaved()) {
                    showFileDownloaded();
                } else if (dashcamFile.get().isDownloading) {
                    showFileDownloading();
                } else {
                    showFileWaitingForDownload();
                }
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DID_DOWNLOAD) {
            // Each file event is matched to this screen's file with equals, and events for other
            // files are ignored. playRequest is cleared before playback so that a later download
            // of the same file shows the completion message instead.
            if (((DashcamFile) event.data).equals(dashcamFile.get())) {
                showFileDownloaded();
                if (playRequest) {
                    playRequest = false;
                    playDashcamFile(dashcamFile.get().getMediaFile());
                } else {
                    showCompleteMessage(getString(R.string.file_downloaded));
                }

            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DID_FAIL_TO_DOWNLOAD) {
            // Only this file's failed download resets the layout, clears the playRequest flag and
            // shows the failure message.
            if (((DashcamFile) event.data).equals(dashcamFile.get())) {
                playRequest = false;
                // A failure returns the screen to the waiting layout, which enables all three
                // buttons again.
                showFileWaitingForDownload();
                showCompleteMessage(getString(R.string.fail_to_download_dashcam_file));
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DID_UPDATE) {
            DashcamFile fileToUpdate = (DashcamFile) event.data;
            if (fileToUpdate.equals(dashcamFile.get())) {
                // DID_UPDATE is what refreshes the progress text and bar while downloading or
                // exporting. Updates where the file is doing neither are ignored, so the final
                // layout comes from the DID_DOWNLOAD or failure events.
                if (fileToUpdate.isDownloading || fileToUpdate.isExporting) {
                    showFileDownloading();
                }
            }
        } else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED) {

            BleDashcamPeripheral device = (BleDashcamPeripheral) event.data;

            // Only a disconnect of this screen's own BLE link shows the error and leaves; other
            // peripherals are ignored.
            if (dashcamDevice.get().getBleLink().equals(device)) {
                showErrorMessage(getString(R.string.dashcam_disconnected_downloadviewcontroller),
                        new CompletationHandler() {
                            @Override
                            public void onTaskCompleted(Object param) {
                                DownloadViewActivity.this.onBackPressed();
                            }
                        });
            }

        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DID_DELETE) {
            if (((DashcamFile) event.data).equals(dashcamFile.get())) {
                // After a successful delete the screen closes through onBackPressed once the wait
                // message is hidden.
                hideWaitMessage(new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object param) {
                        DownloadViewActivity.this.onBackPressed();
                    }
                });
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_DID_FAIL_TO_DELETE) {

            //Dismiss the wait Message only when no delete is pending
            if (dashcamDevice.get().getRcFile().isDeletePending()== false) {

                // This branch does not compare event.data with this file. It reacts only when the
                // controller reports no delete still pending, then shows the failure error after
                // the wait message hides.
                hideWaitMessage(new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object param) {
                        showErrorMessage(getString(R.string.fail_to_delete_the_file_downloadviewcontroller));
                    }
                });
            }
        }

    }


    private void initController() {
        // The saved check comes first, so a saved file always gets the downloaded layout even if
        // isDownloading is also set.
        if (dashcamFile.get().isSaved()) {
            showFileDownloaded();
        } else if (dashcamFile.get().isDownloading) {
            showFileDownloading();
        } else {
            showFileWaitingForDownload();
        }

        labelNameValue.setText(dashcamFile.get().getFileName());
        labelSizeValue.setText(dashcamFile.get().getFileSize());

        String dateAndTime = dashcamFile.get().getFileDate() + " " + dashcamFile.get().getFileHour();
        labelDateValue.setText(dateAndTime);

        // Type codes 1 to 5 map to their own labels, and any other value shows the unknown label.
        // Code 5 is also the snapshot test in showFileDownloaded.
        switch (dashcamFile.get().getFileType()) {
            default:
                labelTypeValue.setText(getString(R.string.unknown_downloadviewcontroller));
                break;
            case 1:         //VIDEO
                labelTypeValue.setText(getString(R.string.video_downloadviewcontroller));
                break;
            case 2:         //EVENT
                labelTypeValue.setText(getString(R.string.event_downloadviewcontroller));
                break;
            case 3:         //CRASH DETECTION
                labelTypeValue.setText(getString(R.string.crash_downloadviewcontroller));
                break;
            case 4:         //PARKING
                labelTypeValue.setText(getString(R.string.parking_browselocalviewcontroller));
                break;
            case 5:         //SNAPSHOT
                labelTypeValue.setText(getString(R.string.snapshot_downloadviewcontroller));
                break;
        }

        // The progress label starts with only a line break; showFileDownloading writes the real
        // text.
        labelProgress.setText("\n");
    }

    private void showFileDownloaded() {
        // Non-snapshot files load assetPreview1 through Glide, using the application context.
        // Snapshots (type 5) set the bitmap from assetPreview directly.
        if (dashcamFile.get().getFileType() != 5) { //Not a snapshot!
            //Download and show thumb for others..Not for snapshot...
            Glide.with(AppHolder.getContext())
                    .load(dashcamFile.get().getMediaFile().assetPreview1())
                    .into(imageViewThumb);
        } else {
            //Snapshots use the bitmap preview of the media file
            imageViewThumb.setImageBitmap(dashcamFile.get().getMediaFile().assetPreview());
        }

        buttonPlay.setVisibility(View.VISIBLE);
        buttonPlay.setEnabled(true);
        ibDownloadRequest.setEnabled(true);
        ibDeleteRequest.setEnabled(true);

        // The downloaded layout hides the progress bar and its label and enables all three
        // buttons.
        progressView.setVisibility(View.INVISIBLE);
        labelProgress.setVisibility(View.INVISIBLE);

    }

    private void showFileDownloading() {
        // While downloading, the thumbnail is the file's own thumb image, not the media-file
        // preview.
        imageViewThumb.setImageBitmap(dashcamFile.get().getThumbImage());

        buttonPlay.setVisibility(View.INVISIBLE);
        buttonPlay.setEnabled(false);
        ibDownloadRequest.setEnabled(false);
        ibDeleteRequest.setEnabled(false);

        progressView.setVisibility(View.VISIBLE);
        labelProgress.setVisibility(View.VISIBLE);

        // Progress is downloadProgress scaled by 100 and truncated to an int, so 0.456 becomes 45.
        int progressInt = (int) (dashcamFile.get().downloadProgress * 100);
        progressView.setProgress(progressInt);

        if (dashcamFile.get().isExporting) {
            labelProgress.setText(getString(R.string.exporting_file_to_media_library_downloadviewcontroller));
        } else {
            // Sizes are whole megabytes from integer division by 1,048,576. With downloadSize
            // 52,428,800 and a 104,857,600-byte file, the text reads "50 % \n(50 MB from 100 MB)
            // ". A file under 1,048,576 bytes shows 0 MB.
            String progressMessage = String.valueOf(progressInt) + " % \n(" +
                    String.valueOf(dashcamFile.get().downloadSize / (1024 * 1024)) + " MB from " +
                    String.valueOf(dashcamFile.get().getFileSizeInBytes() / (1024 * 1024)) + " MB) ";
            labelProgress.setText(progressMessage);
        }
    }

    private void showFileWaitingForDownload() {
        // The waiting layout matches the downloaded one except that the thumbnail comes from
        // getThumbImage.
        imageViewThumb.setImageBitmap(dashcamFile.get().getThumbImage());

        buttonPlay.setVisibility(View.VISIBLE);
        buttonPlay.setEnabled(true);
        ibDownloadRequest.setEnabled(true);
        ibDeleteRequest.setEnabled(true);

        progressView.setVisibility(View.INVISIBLE);
        labelProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Alert the user that a file download is in progress
     */
    private void alertDownloadPending() {
        // The dialog cannot be dismissed without a choice. Yes cancels the download and calls
        // finish rather than onBackPressed, so the prompt does not appear again.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.notification_downloadviewcontroller))
                .setMessage(getString(R.string.a_file_is_downloading_downloadviewcontroller))
                .setPositiveButton(getResources().getString(R.string.yes_downloadviewcontroller), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Yes button, cancel the download and close
                        dialog.dismiss();
                        dashcamDevice.get().getRcFile().cancel();
                        DownloadViewActivity.this.finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no_downloadviewcontroller), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel button, do nothing
                        dialog.dismiss();
                    }
                }).show();
    }

    private void playDashcamFile(DashcamMediaFile theMediaFile) {
        // Both the play click on a saved file and the DID_DOWNLOAD branch with playRequest set
        // reach the preview screen through this method.
        gotoPreviewActivity();
    }

    /**
     * Nothing is torn down here when the service unbinds.
     */
    @Override
    protected void onServiceUnbinded() {

    }


}
