/*
 * Runs the launch screen. It applies the stored app language, trims and indexes the cached
 * thumbnails, then walks a chain of permission requests before it opens the paired-dashcams
 * screen. onStart asks for fine location first; whether that is granted, refused or already marked
 * never-ask-again, the chain moves on to initDatabaseFiles, which needs write storage before it
 * starts the media file manager. Progress from that manager drives pbSplash, and its final null
 * report either navigates at once or arms timeout, so the screen stays up for at least
 * SPLASH_TIMEOUT ms. A storage refusal skips loading and navigates directly, and alertDialog holds
 * whichever rationale dialog is showing so that onStop and the next rationale can dismiss it.
 */
package ro.fentara.forddashcam.ui.activities.splash;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamMediaFile;
import ro.fentara.forddashcam.models.drivers.dashcam_media_file.ProgressCallback;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.preferences.PrefsHelper;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import ro.fentara.forddashcam.utils.time_util.Timeout;

/**
 * Displays the first screen when launching the app for a short period of time and then opens the paired dashcams screen.
 */
public class SplashActivity extends AppCompatActivity {
	private static final boolean D = false;
	private static final String TAG = SplashActivity.class.getSimpleName();

	private ProgressBar pbSplash;
	private Timeout timeout;
	private Handler handler;

	/**
	 * Minimum time in milliseconds that the splash stays on screen, counted from the start of
	 * media loading in initDatabaseFiles, not from onCreate.
	 */
	private final int SPLASH_TIMEOUT = 3000; //3sec

	AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Localization override
        Language.getInstance().setAppLanguage(Language.getInstance().appLanguage());
        Locale locale = new Locale(Language.getInstance().appLanguage());
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
		setContentView(R.layout.activity_splash);
		pbSplash = (ProgressBar) findViewById(R.id.pbSplash);
		pbSplash.setMax(100);

		// The static thumbnail index is cleared first, so each launch starts from what is on disk;
		// if the thumbnails directory is absent, the index stays empty.
		BaseActivity.thumbnailStrings.clear();
		File mediaStorageDir = new File(AppHolder.getContext().getCacheDir().getAbsolutePath() + "/thumbnails");
		if (mediaStorageDir.exists()) {
			// Keep at most 1280 cached thumbnails
			if (mediaStorageDir.listFiles().length > 1280) {
				// The loop deletes length - 1280 entries: 1300 files gives i from 19 down to 0,
				// which is 20 deletions and leaves 1280. The directory is listed again on each
				// pass, and File.listFiles gives no ordering guarantee, so which files go depends
				// on the listing order.
				for (int i = mediaStorageDir.listFiles().length - 1281; i >= 0; i--) {
					File file = mediaStorageDir.listFiles()[i];
					file.delete();
					System.out.println("0000000000000000" + file.getName() + "-----" + file.length());
				}
			}
			// Only the bare file names are indexed, and they are read after the trimming above.
			BaseActivity.thumbnailStrings.addAll(Arrays.asList(mediaStorageDir.list()));
			System.out.println("0000000000000000" + BaseActivity.thumbnailStrings.size());
		}

		// On expiry the callback navigates on; initDatabaseFiles starts it with whatever splash
		// time remains once loading ends.
		timeout = new Timeout() {
			@Override
			public void timeoutExpired() {
				gotoPairedDashcamsViewController();
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();
		Language.getInstance().setLanguageAfterConfigChange(this);

		// 10 marks the start of the permission chain, and the media manager's reports overwrite it
		// later. onStart runs again each time the activity becomes visible, so the whole chain
		// restarts after a return from the background.
		pbSplash.setProgress(10);
		if (permitionLocationAndBluetoothCheck()) {
			initDatabaseFiles();
		} else {
			requestLocationPermission();
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		// Dismissing here keeps a rationale dialog from staying attached to a stopped activity;
		// the next onStart runs the chain again and can show it anew.
		if (alertDialog != null) {
			if (alertDialog.isShowing())
				alertDialog.dismiss();
		}
		super.onStop();
	}

	protected void gotoPairedDashcamsViewController() {
		// Finishing keeps the splash off the back stack, so Back from the next screen does not
		// return here. FLAG_ACTIVITY_CLEAR_TOP clears anything above an existing
		// PairedDashCamActivity in the task, and overridePendingTransition(0, 0) removes the
		// switch animation.
		this.finish();
		Intent i = new Intent(this, PairedDashCamActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(0, 0);
	}

	/**
	 * Returns false only when ACCESS_FINE_LOCATION is not granted on API 23 and above; below API
	 * 23 there are no runtime permissions, so it returns true.
	 */
	private boolean permitionLocationAndBluetoothCheck() {
		int targetSdkVersion = getApplicationInfo().targetSdkVersion;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdkVersion >= Build.VERSION_CODES.Q) {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Loads media only once write storage is granted. Otherwise it navigates straight on if the
	 * user chose never ask again, or it requests the permission, first showing a rationale dialog
	 * if Android says one is due. The permission result re-enters this method through
	 * onRequestPermissionsResult.
	 */
	private void initDatabaseFiles() {
		Logs.v(TAG, "initDatabaseFiles()");
		if (isWriteStoragePermissionGranted()) {
			final Date startDate = new Date();
			DashcamMediaFile.initializeMediaFileManager(new ProgressCallback() {
				@Override
				public void onProgress(Integer progress) {
					// The code treats a non-null value as a percentage for pbSplash, whose max is
					// 100, and null as the end of loading.
					if (progress != null) {
						pbSplash.setProgress(progress);
					} else {
						// Elapsed load time decides the exit: loading that took 1200 ms gives
						// timeout.start(1800), so the splash lasts 3000 ms in total from
						// startDate, while 3500 ms navigates at once.
						long milisLoading = new Date().getTime() - startDate.getTime();

						if (milisLoading >= SPLASH_TIMEOUT) {
							gotoPairedDashcamsViewController();
						} else {
							timeout.start(SPLASH_TIMEOUT - milisLoading);
						}
					}
				}
			});
		} else {
			// This flag is set in onRequestPermissionsResult after a permanent refusal, so later
			// launches skip the request and go on without loading media.
			if (PrefsHelper.getInstance().getStoragePermissionNeverAskAgain()) {
				gotoPairedDashcamsViewController();
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// Any earlier dialog is dismissed before alertDialog is replaced, so it is not
					// left on screen with no reference to close it.
					if (alertDialog != null) {
						if (alertDialog.isShowing())
							alertDialog.dismiss();
					}
					// setCancelable(false) leaves the OK button as the only way out, and that
					// button issues the storage request.
					alertDialog = new AlertDialog.Builder(SplashActivity.this)
							.setTitle(R.string.storage_rationale_title).setMessage(R.string.storage_access_rationale_msg)
							.setCancelable(false)
							.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									ActivityCompat.requestPermissions(SplashActivity.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											WRITE_STORAGE_PERMISSION_REQUEST_CODE);
								}
							}).show();
				} else {
					ActivityCompat.requestPermissions(SplashActivity.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							WRITE_STORAGE_PERMISSION_REQUEST_CODE);
				}
			}
		}
	}

	/**
	 * These codes route each result in onRequestPermissionsResult and must stay distinct.
	 */
	private static final int LOCATION_PERMISSIONS_REQUEST_CODE = 125;
	private static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 126;

	private void requestLocationPermission() {
		Logs.i(TAG, "LOCATION permission has NOT been granted. Requesting permission.");

		// A location refusal never blocks the app: once never ask again is stored, the chain goes
		// straight to the storage step.
		if (PrefsHelper.getInstance().getLocationPermissionNeverAskAgain()) {
			initDatabaseFiles();
			return;
		}

		// A rationale is due when the user refused before without choosing never ask again; the
		// dialog's only button then issues the request.
		if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			Logs.i(TAG, "Displaying camera permission rationale to provide additional context.");
			alertDialog = new AlertDialog.Builder(SplashActivity.this)
					.setTitle(R.string.location_rationale_title).setMessage(R.string.location_access_rationale_msg)
					.setCancelable(false)
					.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							ActivityCompat.requestPermissions(SplashActivity.this,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
									LOCATION_PERMISSIONS_REQUEST_CODE);
						}
					}).show();
		} else {
			ActivityCompat.requestPermissions(SplashActivity.this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					LOCATION_PERMISSIONS_REQUEST_CODE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * initDatabaseFiles calls this on every entry to choose between loading media and asking for
	 * the permission.
	 */
	public boolean isWriteStoragePermissionGranted() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				Logs.v(TAG, "Permission is granted2");
				return true;
			} else {
				Logs.v(TAG, "Permission is revoked2");
				return false;
			}
		} else { //permission is automatically granted on sdk<23 upon installation
			Logs.v(TAG, "Permission is granted2");
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case LOCATION_PERMISSIONS_REQUEST_CODE:
				// Location is optional here: a grant and a refusal both continue to
				// initDatabaseFiles, and only the toast differs. An empty grantResults, which
				// Android returns when the request is interrupted, counts as a refusal.
				Logs.i(TAG, "Received response for LOCATION permission request.");
				// Check if the only required permission has been granted
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// LOCATION permission has been granted
					Logs.i(TAG, "CAMERA permission has now been granted. Showing preview.");
					Toast.makeText(AppHolder.getContext(), getString(R.string.permision_available_location), Toast.LENGTH_SHORT).show();
					initDatabaseFiles();
				} else {
					Logs.i(TAG, "LOCATION permission was NOT granted.");
					// A refusal with no rationale due means the user picked never ask again.
					// Storing that makes requestLocationPermission skip the request on later
					// starts, and an empty permissions array stores nothing.
					if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, permissions[0])) {
						PrefsHelper.getInstance().setLocationPermissionNeverAskAgain();
					}
					Toast.makeText(AppHolder.getContext(), getString(R.string.permissions_not_granted), Toast.LENGTH_SHORT).show();
					initDatabaseFiles();
				}
				break;
			case WRITE_STORAGE_PERMISSION_REQUEST_CODE:
				Logs.d(TAG, "External storage write");
				// A storage grant re-enters initDatabaseFiles, which now takes its loading branch.
				// A refusal skips loading and opens the next screen, storing never ask again under
				// the same rule as for location.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Logs.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
					initDatabaseFiles();
				} else {
					Logs.i(TAG, "STORAGE permission was NOT granted.");
					if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, permissions[0])) {
						PrefsHelper.getInstance().setStoragePermissionNeverAskAgain();
					}
					gotoPairedDashcamsViewController();
				}
				break;
			default:
				// Any other request code is passed to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private static String[] PERMISSIONS_ARR = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
