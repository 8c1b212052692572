/*
 * Shows a saved dashcam file full screen once the service binding arrives. The file comes from the
 * base activity, a DashcamFile first and otherwise a DashcamMediaFile, and is either decoded into
 * the image view or played in the VideoView under a slide-up media controller. During video
 * playback updateTimePosition reposts itself every 40 ms to refresh the time labels, seek bar and
 * play icon. StartAnimatiON and StartAnimatiOFF slide the controller in and out, sharing the
 * andimation handler and the controllerIsShown flag. onPause stores the playback position and
 * suspends the view, and onResume seeks back to it; an unknown type or unsaved file cancels the
 * activity.
 */
package ro.fentara.forddashcam.ui.activities.preview_activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.EventType;
import com.fo.ion.ble_library.events.eEVENTS_BLE;
import com.mikepenz.iconics.utils.IconicsUtils;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFile;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamMediaFile;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;

/**
 * Registered as the VideoView's prepared listener in onStart, so the registration is renewed each
 * time the activity becomes visible.
 */
public class PreviewActivity extends BaseActivity implements MediaPlayer.OnPreparedListener {
    private static final String TAG = "PreviewActivity";
    /**
     * Gates the lifecycle and playback logging; every Logs call guarded by it runs while it is
     * true.
     */
    private static final boolean D = true;
    private ImageView ivImagePreview;
    private VideoView vvVideo;
    private FrameLayout frameLayout;
    private ImageButton ibPreviewPlay, ibPreviewForward, ibPreviewBackward;
    private ConstraintLayout clMediaController;
    private SeekBar sbVideoBar ;
    private TextView tvActualTime ;
    private TextView tvTotalTime  ;
    /**
     * Created in onCreate and used only by onPrepared to post work onto the main thread.
     */
    private Handler handler ;
    /**
     * Drives the 40 ms refresh loop of updateTimePosition; all its pending callbacks are dropped
     * in onDestroy.
     */
    Handler timer = new Handler();
    /**
     * Holds the pending delayed hide of the controller; every show or hide request clears it
     * first, so at most one hide is waiting at a time.
     */
    Handler andimation = new Handler();
    /**
     * True while a refresh is posted on timer, so that a new call to updateTimePosition removes
     * the pending one instead of starting a second parallel loop.
     */
    boolean inHandler ;
    /**
     * True while the controller sits at translationY 0 (visible); the frame tap reads it to decide
     * between hiding and showing.
     */
    private boolean controllerIsShown = false ;

    /**
     * Playback position in milliseconds, saved by onPause and restored by onResume; it starts at
     * 0, so the first onResume seeks to the beginning.
     */
    int position = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (D) Logs.v(TAG, "+++ ON CREATE +++");

        super.onCreate(savedInstanceState);

        // Set up the window layout
        setContentView(R.layout.activity_preview);
        // All views are looked up here because onStart and onServiceBinded use them afterwards and
        // assume they are non-null.
        handler = new Handler();
        // Referinte Globale
        frameLayout = (FrameLayout) findViewById(R.id.frame_container);
        ivImagePreview = (ImageView)findViewById(R.id.ivImagePreview);
        vvVideo = (VideoView)findViewById(R.id.vvPreviewVideo);
        ibPreviewPlay = (ImageButton)findViewById(R.id.ibPreviewPlay);
        ibPreviewForward = (ImageButton)findViewById(R.id.ibPreviewForward);
        ibPreviewBackward = (ImageButton)findViewById(R.id.ibPreviewBackward);
        clMediaController = (ConstraintLayout)findViewById(R.id.clMediaController);
        tvActualTime = (TextView)findViewById(R.id.tvActualTime);
        tvTotalTime = (TextView)findViewById(R.id.tvTotalTime);
        sbVideoBar = (SeekBar)findViewById(R.id.sbVideoBar) ;
        // Keeps the display awake for as long as the video view is attached and visible.
        vvVideo.setKeepScreenOn(true);
    }

    @Override
    protected void onCreateView(final Bundle savedInstanceState) {

    }

    @Override
    protected void onServiceBinded(final DashCamBleService.DashCamBinder binder) {
        // When both files are saved, the DashcamFile branch wins and the media file is ignored.
        DashcamFile d =  dashcamFile.get();
        DashcamMediaFile m = dashcamMediaFile.get();


        if (d != null && d.isSaved()) {
            String filePath = dashcamFile.get().getFilePath();
            if (D) Logs.v(TAG, "File to play_____________________:" + filePath);
            // Type 5 is shown as a still image, types 1 to 4 are played as video, and any other
            // type cancels the activity.
            if (dashcamFile.get().getFileType() == 5) {
                ivImagePreview.setVisibility(View.VISIBLE);
                vvVideo.setVisibility(View.INVISIBLE);
                clMediaController.setVisibility(View.GONE);
                // decodeFile returns null when the file cannot be decoded, in which case the image
                // view simply shows nothing.
                Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
                ivImagePreview.setImageBitmap(myBitmap);
            } else if (dashcamFile.get().getFileType() == 1 ||
                    dashcamFile.get().getFileType() == 2 ||
                    dashcamFile.get().getFileType() == 3 ||
                    dashcamFile.get().getFileType() == 4) {

                ivImagePreview.setVisibility(View.INVISIBLE);
                vvVideo.setVisibility(View.VISIBLE);

                vvVideo.setVideoPath(filePath);

                vvVideo.requestFocus();
                // VideoView defers the actual start until the player is prepared, so calling start
                // right after setting the path is valid.
                vvVideo.start();

                // Starts the self-reposting refresh loop, then arms the 3200 ms auto-hide of the
                // controller.
                updateTimePosition();
                StartAnimatiOFF(false);

                // Tapping the video area toggles the controller: an immediate hide when it is
                // shown, a slide-in otherwise.
                frameLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (controllerIsShown)  StartAnimatiOFF(true);
                        else StartAnimatiON();
                    }
                });

                // Each touch on the bar resets the auto-hide countdown and (re)installs the change
                // listener; returning false lets the SeekBar still handle the drag itself.
                sbVideoBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event){
                        StartAnimatiOFF(false);
                        sbVideoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, so the refresh loop's own setProgress
                                // calls never feed back into seekTo; progress is in milliseconds
                                // because the max is set to the duration.
                                if (fromUser) vvVideo.seekTo(progress);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                        return false;
                    }
                });

                ibPreviewForward.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        StartAnimatiOFF(false);
                        // Skips 15 s ahead, clamped to the end: with duration 60000 and position
                        // 50000 the remainder 10000 is at most 15000, so it seeks to 60000; at
                        // position 20000 it seeks to 35000.
                        if (vvVideo.getDuration() - vvVideo.getCurrentPosition() <=15000)
                            vvVideo.seekTo(vvVideo.getDuration());
                        else vvVideo.seekTo(vvVideo.getCurrentPosition() + 15000);
                    }
                });

                ibPreviewForward.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Shrinks the forward button to 80% while it has focus and restores
                            // full size when focus leaves.
                            ibPreviewForward.setScaleX(.8f);
                            ibPreviewForward.setScaleY(.8f);
                        } else {
                            ibPreviewForward.setScaleX(1.0f);
                            ibPreviewForward.setScaleY(1.0f);
                        }
                    }
                });

                ibPreviewBackward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StartAnimatiOFF(false);
                        // Skips 15 s back, clamped to the start: at position 10000 it seeks to 0;
                        // at 40000 it seeks to 25000.
                        if (vvVideo.getCurrentPosition() <= 15000)
                            vvVideo.seekTo(0);
                        else vvVideo.seekTo(vvVideo.getCurrentPosition() - 15000);
                    }
                });

                ibPreviewBackward.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The backward button is hidden only for ACTION_DOWN and shown again on
                        // any other action, such as a move, up or cancel; returning false keeps
                        // the click handling working.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            ibPreviewBackward.setVisibility(View.INVISIBLE);
                        } else {
                            ibPreviewBackward.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }
                });

                // Toggles play and pause and swaps the icon; the refresh loop also resets the icon
                // from isPlaying on every tick.
                ibPreviewPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StartAnimatiOFF(false);
                        if (vvVideo.isPlaying()) {
                            vvVideo.pause();
                            ibPreviewPlay.setImageResource(R.drawable.img_video_play);
                        } else {
                            vvVideo.start();
                            ibPreviewPlay.setImageResource(R.drawable.img_video_pause);
                        }
                    }
                });

                // A tap on the controller itself shows it, and rearms the auto-hide if the video
                // is playing.
                clMediaController.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StartAnimatiON();
                    }
                });
            } else {
                //Unknown file type.
                setResult(RESULT_CANCELED, new Intent());
                // The cancelled result is set before leaving, so the caller sees RESULT_CANCELED.
                onBackPressed();
            }
        } else if (m != null && m.isSaved()) {
            String filePath = m.getLocalFilePath();
            if (D) Logs.v(TAG, "mediaFile filePath_________: " + filePath);
            if (m.getFileType() == 5) {
                ivImagePreview.setVisibility(View.VISIBLE);
                vvVideo.setVisibility(View.INVISIBLE);
                clMediaController.setVisibility(View.GONE);
                Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
                ivImagePreview.setImageBitmap(myBitmap);
            } else if (m.getFileType() == 1 ||
                    m.getFileType() == 2 ||
                    m.getFileType() == 3 ||
                    m.getFileType() == 4) {
                ivImagePreview.setVisibility(View.INVISIBLE);
                vvVideo.setVisibility(View.VISIBLE);
                // In this branch a failure to set the path is only printed, and the code still
                // goes on to start playback and wire the controls.
                try {
                    vvVideo.setVideoPath(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                vvVideo.requestFocus();
                vvVideo.start();

                updateTimePosition();
                StartAnimatiOFF(false);

                sbVideoBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event){
                        StartAnimatiOFF(false);

                        sbVideoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) vvVideo.seekTo(progress);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                        return false;
                    }
                });

                ibPreviewForward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StartAnimatiOFF(false);
                        if (vvVideo.getDuration() - vvVideo.getCurrentPosition() <=15000)
                            vvVideo.seekTo(vvVideo.getDuration());
                        else vvVideo.seekTo(vvVideo.getCurrentPosition() + 15000);
                    }
                });

                ibPreviewForward.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ibPreviewForward.setScaleX(.8f);
                            ibPreviewForward.setScaleY(.8f);
                        } else {
                            ibPreviewForward.setScaleX(1.0f);
                            ibPreviewForward.setScaleY(1.0f);
                        }
                    }
                });

                ibPreviewBackward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StartAnimatiOFF(false);
                        if (vvVideo.getCurrentPosition() <= 15000)
                            vvVideo.seekTo(0);
                        else vvVideo.seekTo(vvVideo.getCurrentPosition() - 15000);
                    }
                });
                ibPreviewBackward.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            ibPreviewBackward.setVisibility(View.INVISIBLE);
                        } else {
                            ibPreviewBackward.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }
                });

 
                // Here the auto-hide is rearmed after toggling; the delayed hide checks isPlaying
                // only when it fires, so a pause leaves the controller visible.
                ibPreviewPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vvVideo.isPlaying()) {
                            vvVideo.pause();
                            ibPreviewPlay.setImageResource(R.drawable.img_video_play);
                        } else {
                            vvVideo.start();
                            ibPreviewPlay.setImageResource(R.drawable.img_video_pause);
                        }
                        StartAnimatiOFF(false);
                    }
                });

                frameLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (controllerIsShown)  StartAnimatiOFF(true);
                        else StartAnimatiON();
                    }
                });

                clMediaController.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StartAnimatiON();

                    }
                });
            } else {
                //Unknown file type.
                setResult(RESULT_CANCELED, new Intent());
                onBackPressed();
            }
        } else {
            //File not existent.
            setResult(RESULT_CANCELED, new Intent());
            // Reached when neither file exists or is marked saved.
            onBackPressed();
        }

    }

    @Override
    protected void onServiceUnbinded() {

    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D) Logs.v(TAG, "+ ON RESUME +");
        if (vvVideo != null) {
            // Seeks to the stored position, reopens the suspended player and then requests a
            // pause, so returning to the activity does not resume playback by itself.
            vvVideo.seekTo(position);
            vvVideo.resume();
            vvVideo.pause();
        }
    }

    @Override
    public synchronized void onPause() {
        if (vvVideo != null) {
            // The position is read before suspend releases the underlying player, so onResume can
            // seek back to it.
            position = vvVideo.getCurrentPosition();
            vvVideo.suspend();
        }
        super.onPause();
        if (D) Logs.v(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (D) Logs.v(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        if (D) Logs.v(TAG, "--- ON DESTROY ---");

        // Drops any pending hide and refresh runnables so that neither touches the views after the
        // activity is gone.
        andimation.removeCallbacksAndMessages(null);
        timer.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the app language before the views are shown again.
        Language.getInstance().setLanguageAfterConfigChange(this);
        if (D) Logs.v(TAG, "++ ON START ++");
        vvVideo.setOnPreparedListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void toolbarLogicImplementation(int toolbarType) {
        // This screen always runs without the toolbar.
        showToolbar(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Language.getInstance().setLanguageAfterConfigChange(this);
        Logs.v(TAG, "### onConfigurationChanged ###   newConfig= " + newConfig);

        // The orientation switch only logs; it does not change the layout.
        switch (newConfig.orientation) {

            case Configuration.ORIENTATION_PORTRAIT:

                if (D) Logs.v(TAG, "orientation direction =  ORIENTATION_PORTRAIT ");
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                if (D) Logs.v(TAG, "orientation direction =  ORIENTATION_LANDSCAPE ");
                break;

            default:
                break;
        }
        // The binder is flagged after every configuration change, whatever the orientation.
        getBinder().setActivityIsChangingConfiguration(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onBackPressed() {
        if (D) Logs.d(TAG, "onBackPressed() ");
        // finish is called before the superclass handling, which also closes the activity.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (D)
            Logs.d(TAG, "onActivityResult, resultCode=  " + resultCode + " ,requestCode= " + requestCode + "Intent = " + data);
    }

    /**
     * EventBus delivers the event on the main thread; the method only logs it and reads local
     * values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event) {
        if (D) Logs.d(TAG, "eventOccured: " + event.toString());
        EventType eventType = event.eventType;
        eEVENTS_BLE ble = eEVENTS_BLE.BLE_EVT_PERIPHERAL_AUTHENTICATED;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer){
        if (D) Logs.d(TAG, "Play - onPrepared");
        handler.post(new Runnable() {
            public void run() {

            }
        });
    }

    /**
     * Refreshes both time labels, the seek bar and the play icon from the VideoView, then
     * schedules itself again 40 ms later, so the loop runs until onDestroy clears timer.
     */
    public void  updateTimePosition() {
        if (inHandler) timer.removeCallbacksAndMessages(null);
        if(vvVideo !=null) {
            setCurrentTime();
            setDurationTime();
            // The max is reset to the duration on each tick because the duration is only known
            // once the player is prepared.
            sbVideoBar.setMax(vvVideo.getDuration());
            sbVideoBar.setProgress(vvVideo.getCurrentPosition());
        }

        inHandler = true;
        // At 40 ms per tick the labels update about 25 times per second.
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                inHandler = false;
                updateTimePosition();
            }
        }, 40);

        if (!vvVideo.isPlaying()) ibPreviewPlay.setImageResource(R.drawable.img_video_play);
        else ibPreviewPlay.setImageResource(R.drawable.img_video_pause);

        // Near the end, the elapsed label is snapped to the total and the controller is shown:
        // with duration 60000 and position 59950 the gap is 50 ms, so the branch runs.
        if (vvVideo.getDuration() - vvVideo.getCurrentPosition() < 100){
            tvActualTime.setText(tvTotalTime.getText());
            StartAnimatiON();
        }
    }

    /**
     * Whole minutes elapsed: 125300 ms gives 2.
     */
    private long getCurrentMinute () {
        return  TimeUnit.MILLISECONDS.toMinutes(vvVideo.getCurrentPosition());
    }

    private long getDurationMinute () {
        return  TimeUnit.MILLISECONDS.toMinutes(vvVideo.getDuration());
    }

    /**
     * Seconds within the current minute: 125300 ms minus 2 × 60000 leaves 5300 ms, which gives 5.
     */
    private long getCurrentSecond () {
        return  TimeUnit.MILLISECONDS.toSeconds(vvVideo.getCurrentPosition() - TimeUnit.MILLISECONDS.toMinutes(vvVideo.getCurrentPosition()) * 60000);
    }

    private long getDurationSecond () {
        return  TimeUnit.MILLISECONDS.toSeconds(vvVideo.getDuration() - TimeUnit.MILLISECONDS.toMinutes(vvVideo.getDuration()) * 60000);
    }

    /**
     * Zero-pads minutes and seconds below 10 by choosing one of four format strings: 2 min 5 s
     * gives "02:05", 12 min 40 s gives "12:40"; minutes are not wrapped into hours, so 75 min
     * stays "75:..".
     */
    private void setCurrentTime() {
        if ( TimeUnit.MILLISECONDS.toMinutes(vvVideo.getCurrentPosition()) < 10 ) {
            if ((TimeUnit.MILLISECONDS.toSeconds(vvVideo.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(vvVideo.getCurrentPosition())))<10) {
                tvActualTime.setText(String.format("0%1$d:0%2$d", getCurrentMinute(), getCurrentSecond()));
            }else {
                tvActualTime.setText(String.format("0%1$d:%2$d", getCurrentMinute(), getCurrentSecond()));
            }
        }else if ((TimeUnit.MILLISECONDS.toSeconds(vvVideo.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(vvVideo.getCurrentPosition()))) < 10) {
            tvActualTime.setText(String.format("%1$d:0%2$d", getCurrentMinute(), getCurrentSecond()));
        } else {
            tvActualTime.setText(String.format("%1$d:%2$d", getCurrentMinute(), getCurrentSecond()));
        }
    }

    /**
     * Same padding rules as the elapsed time, applied to the total duration.
     */
    private void setDurationTime() {
        if ( TimeUnit.MILLISECONDS.toMinutes(vvVideo.getDuration()) < 10 ) {
            if ((TimeUnit.MILLISECONDS.toSeconds(vvVideo.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(vvVideo.getDuration())))<10) {
                tvTotalTime.setText(String.format("0%1$d:0%2$d", getDurationMinute(), getDurationSecond()));
            }else {
                tvTotalTime.setText(String.format("0%1$d:%2$d", getDurationMinute(), getDurationSecond()));
            }
        }else if ((TimeUnit.MILLISECONDS.toSeconds(vvVideo.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(vvVideo.getDuration()))) < 10) {
            tvTotalTime.setText(String.format("%1$d:0%2$d", getDurationMinute(), getDurationSecond()));
        } else {
            tvTotalTime.setText(String.format("%1$d:%2$d", getDurationMinute(), getDurationSecond()));
        }
    }

    /**
     * With immediately set and the video playing, the controller slides down at once over 200 ms.
     * In every other case a hide is scheduled 3200 ms later, and it only takes effect if the video
     * is still playing when it fires.
     */
    private void StartAnimatiOFF (final boolean immediately ) {
        andimation.removeCallbacksAndMessages(null);

        if (immediately && vvVideo.isPlaying()) {
            controllerIsShown = false;
            // The controller is pushed down by 90 dp converted to pixels and rounded, which moves
            // it off its resting position.
            ObjectAnimator animator = ObjectAnimator.ofFloat(clMediaController,"translationY",Math.round(IconicsUtils.convertDpToPx(PreviewActivity.this, 90)));
            animator.setDuration(200);
            animator.start();
        }else{
            andimation.postDelayed(new Runnable() {
                public void run()
                {
                    if (vvVideo.isPlaying()){
                        controllerIsShown = false;
                        ObjectAnimator animator = ObjectAnimator.ofFloat(clMediaController,"translationY",Math.round(IconicsUtils.convertDpToPx(PreviewActivity.this, 90)));
                        animator.setDuration(200);
                        animator.start();

                    }
                }
            },3200 );
        }
    }

    /**
     * Slides the controller back to translationY 0 only when it is hidden; if the video is playing
     * it then arms a new delayed hide, so calling it while already shown just restarts the 3200 ms
     * countdown.
     */
    private void StartAnimatiON () {
        if (controllerIsShown == false) {
            andimation.removeCallbacksAndMessages(null);
            controllerIsShown = true;
            ObjectAnimator animator = ObjectAnimator.ofFloat(clMediaController,"translationY",0);
            animator.setDuration(200);
            animator.start();

        }
        if (vvVideo.isPlaying()) StartAnimatiOFF(false);
    }

}
