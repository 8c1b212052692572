/*
 * Plays the dashcam's RTSP live stream in a native Player view, with buttons to start, pause,
 * resume and stop. Start does not play directly: with a valid Wi-Fi link it asks the device to
 * enable live view and disables its own listener, and otherwise it opens the Wi-Fi link screen.
 * The EventBus subscriber runs on the main thread. It re-attaches the button on the live view
 * result and starts or stops playback from the device's reported state. It also turns live view
 * off when the app goes to the background and leaves when the BLE link drops.
 */
package ro.fentara.forddashcam.ui.activities.test_rstp_player_activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Constants;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.nativejni.Player;
import ro.fentara.forddashcam.nativejni.listener.FFOnErrorListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnLoadListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnPauseListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnReleasedListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnResumListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnpreparedListener;
import ro.fentara.forddashcam.preferences.PrefsHelper;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

/**
 * Test activity for playing an RTSP stream using FFmpeg
 */
public class PlayerFFmpegRSTPActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = PlayerFFmpegRSTPActivity.class.getSimpleName();
	Player playerSurfaceView;
	Button btnStart;
	TextView tvLoadingProgress;

	/**
	 * The stream address on the dashcam host (PrefsHelper) handed to the player in initFFmpegPlayer.
	 */
	String url = "rtsp://" + PrefsHelper.getInstance().getDashcamHost() + "/live";
	private boolean liveViewPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logs.v(TAG, "+++ ON CREATE +++");
		setContentView(R.layout.activity_player_ffmpeg_rstp);
		// initView also wires the player to url through initFFmpegPlayer, so the stream source is
		// set before any button can be pressed.
		initView();
	}

	@Override
	protected void onCreateView(Bundle savedInstanceState) {
	}

	@Override
	protected void onServiceBinded(DashCamBleService.DashCamBinder iBinder) {
		// Nothing is checked until the service is bound. A missing device sends the user back, and
		// a device whose BLE link is down gets an error whose completion handler opens the
		// paired-dashcams screen.
		if (!isBound)
			return;

		if (dashcamDevice.get() == null) {
			Logs.e(TAG, "dashcamDevice is NULL !!!!!!!!!!!!");
			onBackPressed();
			return;
		}

		setActivityPromt(dashcamDevice.get().getName());
		if (!dashcamDevice.get().isBLELinkConnected()) {
			showErrorMessage(getString(R.string.dashcam_disconnected_remotecontrolviewcontroller_1),
					new CompletationHandler<Object>() {
						@Override
						public void onTaskCompleted(Object object) {
							gotoPairedDashcamsViewController();
						}
					});
		}
	}

	@Override
	protected void onServiceUnbinded() {
	}

	@Override
	protected void toolbarLogicImplementation(int toolbarMode) {
		showToolbar(true);
		setActivityTitle("Test RTSP FFMPEG");
	}


	private void initView() {
		tvLoadingProgress = (TextView) findViewById(R.id.tvLoadingProgress);
		// The label stays hidden until the player reports loading through onLoad.
		tvLoadingProgress.setVisibility(View.INVISIBLE);
		playerSurfaceView = (Player) findViewById(R.id.surface_view);
		btnStart = (Button) findViewById(R.id.btn_start);
		btnStart.setOnClickListener(this);
		findViewById(R.id.btn_pause).setOnClickListener(this);
		findViewById(R.id.btn_resume).setOnClickListener(this);
		findViewById(R.id.btn_stop).setOnClickListener(this);
		initFFmpegPlayer();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logs.v(TAG, "### onConfigurationChanged ###  Configuration= " + newConfig);
		// This method only logs the new orientation; the player view is left untouched.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Logs.i(TAG, "|||||||||||||||| ORIENTATION_PORTRAIT |||||||||||||||||||||||||||");
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Logs.i(TAG, "--------------------- ORIENTATION_LANDSCAPE ---------------------");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logs.v(TAG, "### onSaveInstanceState ###  savedInstanceState= " + outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Logs.v(TAG, "### onRestoreInstanceState ###  savedInstanceState= " + savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Logs.v(TAG, "++ ON START ++");
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Logs.v(TAG, "+ ON RESUME +");
	}

	@Override
	public synchronized void onPause() {
		Logs.v(TAG, "- ON PAUSE -");
		super.onPause();
	}

	@Override
	public void onStop() {
		Logs.v(TAG, "-- ON STOP --");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logs.v(TAG, "--- ON DESTROY ---");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_pause:
				playerSurfaceView.pauseVideo();
				break;
			case R.id.btn_resume:
				playerSurfaceView.resumeVideo();
				break;
			case R.id.btn_start:
				// Start checks the Wi-Fi link first; playback itself begins only after the device
				// answers with LIVEVIEW_SET_COMPLETE.
				if (dashcamDevice.get().isWIFILinkValid()) {
					if (D) Logs.i(TAG, "WIFI is already associared!!! play");
					// Removing the listener stops repeated taps from sending several enable
					// requests; both LIVEVIEW_SET_FAILS and LIVEVIEW_SET_COMPLETE attach it again.
					btnStart.setOnClickListener(null);
					dashcamDevice.get().getRcLV().send_EnableLiveView();
				} else {
					liveViewPending = true;
					// Without a valid link, the Wi-Fi link screen is opened with the live-view
					// request code for its result.
					gotoWIFILinkViewController(Constants.REQUEST_WIFILinkActivityForLiveVew);
				}
				break;
			case R.id.btn_stop:
				playerSurfaceView.stopVideo();
				break;
			default:
				break;
		}
	}

	/**
	 * Each listener is a callback from the native player. The prepared one starts playback as soon
	 * as the source is ready, and errors are shown in a dialog.
	 */
	private void initFFmpegPlayer() {
		Logs.i(TAG, "initFFmpegPlayer()______________");
		playerSurfaceView.setSource(url);
		playerSurfaceView.setPreparedListener(new FFOnpreparedListener() {
			@Override
			public void onPrePared() {
				Logs.i(TAG, "onPrePared()______ Ready to start playing");
				// Label updates are posted to the UI thread, and the text is reset to 0% so the
				// next load starts from zero; startVideo is called directly from the callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tvLoadingProgress.setVisibility(View.INVISIBLE);
						tvLoadingProgress.setText("Loading networks... 0%");
					}
				});
				playerSurfaceView.startVideo();
			}
		});
		playerSurfaceView.setmOnReleasedListener(new FFOnReleasedListener() {
			@Override
			public void onReleased(boolean released) {
				Logs.i(TAG, "onReleased()______ released: " + released);
			}
		});
		playerSurfaceView.setmOnLoadListener(new FFOnLoadListener() {
			@Override
			public void onLoad(final String progress) {
				tvLoadingProgress.setVisibility(View.VISIBLE);
				// The progress arrives as a string and is shown as it is with a percent sign, so
				// "42" shows "Loading networks... 42%".
				tvLoadingProgress.setText("Loading networks... " + progress + "%");
			}
		});
		playerSurfaceView.setmOnErrorListner(new FFOnErrorListener() {
			@Override
			public void onError(final int code, final String msg) {
				Logs.e(TAG, "onError()____" + code + " " + msg);

				// runOnUiThread only calls run() on the Thread object, so no separate thread is
				// started and the dialog is built on the UI thread.
				runOnUiThread(new Thread(new Runnable() {
					@Override
					public void run() {
						showErrorMessage("Error Code: " + code + " " + msg);
					}
				}));
			}
		});
		playerSurfaceView.setmOnPauseListener(new FFOnPauseListener() {
			@Override
			public void onPause() {
				Logs.d(TAG, "onPause()___: Paused");
			}
		});
		playerSurfaceView.setmOnResumListener(new FFOnResumListener() {
			@Override
			public void onResume() {
				Logs.d(TAG, "onResume()___: Resumed");
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void eventOccured(Event event) {
		Logs.d(TAG, "eventOccured: " + event);

		// Going to the background turns live view off on the device, but only while the service is
		// bound.
		if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_BACKGROUND) {
			if (isBound) {
				dashcamDevice.get().getRcLV().send_DisableLiveView();
			}

			enterInBackground();
		} else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND) {
			enterInForeground();

			// Back in the foreground, a lost BLE link sends the user back, and an unbound activity
			// simply finishes.
			if (isBound) {
				if (!dashcamDevice.get().isBLELinkConnected())
					onBackPressed();
			} else {
				this.finish();
			}
		} else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_SET_FAILS) {
			btnStart.setOnClickListener(this);
			showErrorNotification(getString(R.string.fail_to_enable_video_streaming_try_again_1));
		} else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_SET_COMPLETE) {
			btnStart.setOnClickListener(this);
			Logs.v(TAG, "Process ID: " + android.os.Process.myPid());

			// The same completion event covers both enabling and disabling, so the device's
			// current live view flag picks start or stop.
			if (dashcamDevice.get().getRcLV().isLiveViewEnabled()) {
				playerSurfaceView.startVideo();
			} else {
				playerSurfaceView.stopVideo();
			}
		} else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED) {
			// event.data is cast to BleDashcamPeripheral and compared by equals with this screen's
			// peripheral, so disconnects of other dashcams are ignored.
			BleDashcamPeripheral connectedPeripheral = (BleDashcamPeripheral) event.data;

			if (bleDashcamPeripheral.get().equals(connectedPeripheral)) {
				showErrorMessage(getString(R.string.dashcam_disconnected_remotecontrolviewcontroller_1),
						new CompletationHandler<Object>() {
							@Override
							public void onTaskCompleted(Object object) {
								gotoPairedDashcamsViewController();
							}
						});
			}
		}
	}
}
