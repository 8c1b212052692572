/*
 * Shows the media files stored on the phone in a list or a grid, both fed by the same backing list
 * and filtered by a type picked in a bottom bar of five buttons. onCreate builds both adapters
 * over dataSource. initializeController then wires the listeners and asks
 * DashcamMediaFile.retriveMediaFiles for the full set, which is kept in localFiles. Each
 * showXxxFiles method refills dataSource from localFiles and records the chosen type in
 * selectedFileType, which the reload paths read to reapply the same filter. A three-step cycle
 * held in selectState drives batch mode, where taps toggle a file's selected flag and enable the
 * delete button instead of opening the preview.
 */
package ro.fentara.forddashcam.ui.activities.browse_local_view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fo.ion.ble_library.events.Event;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamMediaFile;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.adapters.BrowseLocalFiles_GridViewAdapter;
import ro.fentara.forddashcam.ui.adapters.BrowseLocalFiles_ListViewAdapter;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

public class BrowseLocalViewActivity extends BaseActivity {

	private static final String TAG = "BrowseLocalViewActivity";
	/**
	 * Gates the debug log in eventOccured; it is a compile-time constant true, so that log always
	 * runs.
	 */
	private static final boolean D = true;

	private GridView gvAllFiles;
	private ListView lvAllFiles;

	private BottomNavigationView bottomNavigationView;

	/**
	 * Backing list handed to both adapters in onCreate. It is cleared and refilled in place and
	 * never reassigned, so the list the adapters were given stays the one being changed, and a
	 * notifyDataSetChanged call is enough to redraw.
	 */
	private ArrayList<DashcamMediaFile> dataSource;
	private BrowseLocalFiles_GridViewAdapter gridViewAdapter;
	private BrowseLocalFiles_ListViewAdapter listViewAdapter;
	/**
	 * Full set of files from the latest retriveMediaFiles callback. It is empty until the first
	 * callback and is replaced whole on every reload. Filtering, select-all and the checks that
	 * enable the delete button all read from this list, not from dataSource.
	 */
	private List<DashcamMediaFile> localFiles;

	/**
	 * True while taps toggle a file's selection instead of opening it.
	 */
	private boolean isInBatchMode;
	/**
	 * Chooses which of the two views is refreshed and shown. It ends up true because
	 * initializeController calls setShowListViewMode(true).
	 */
	private boolean showListViewMode;
	private boolean returnFromDownload;
	/**
	 * Counts the selection-mode toasts shown. showSelectNotifications stops after three and the
	 * plain-toggle paths stop after two. Only initializeController resets it to 0.
	 */
	private int batchModeCount;
	private TextView tvNoRecords;
	/**
	 * Current filter, written by each showXxxFiles method and read by the reload switches. The
	 * showAllFiles call in initializeController overwrites the starting value with 7.
	 */
	private int selectedFileType = 6; // Video 1, Event 2, Crash 3, Park 4,
	// Snapshot 5, All 7
	private boolean isInSelectAll = false;
	/**
	 * Type that select-all marks in setIsInBatchMode. Only deselectAll changes it, when a
	 * bottom-bar button is tapped; 7 matches every file.
	 */
	private int fileType = 7;
	/**
	 * Position in the select-button cycle: 0 means batch mode is off, 1 means batch mode with
	 * single taps, and 2 means every file of fileType is selected. Each click on the select button
	 * moves it from 0 to 1, from 1 to 2, and from 2 back to 0.
	 */
	private int selectState = 0;
	/**
	 * Picks between the three-state cycle with select-all (true) and a plain on/off toggle
	 * (false). Nothing in this class changes it, so the true branches are the ones taken.
	 */
	private boolean addSelectAll = true;

	/**
	 * Icons of the five filter buttons, tinted by ShowLocalFilesSelected.
	 */
	ImageView ivCrashLocal;
	ImageView ivParkingLocal;
	ImageView ivVideoLocal;
	ImageView ivEventLocal;
	ImageView ivSnapshotLocal;

	/**
	 * Labels of the five filter buttons, recoloured by ShowLocalFilesSelected and shrunk together
	 * by SetNavTextDimenLocal.
	 */
	TextView tvCrashLocal;
	TextView tvParkingLocal;
	TextView tvVideoLocal;
	TextView tvEventLocal;
	TextView tvSnapshotLocal;

	/**
	 * Tap targets of the five filter buttons, wired in initializeController.
	 */
	LinearLayout llCrashLocal;
	LinearLayout llParkingLocal;
	LinearLayout llVideoLocal;
	LinearLayout llEventLocal;
	LinearLayout llSnapshotLocal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logs.v(TAG, "+++ ON CREATE +++");
		super.onCreate(savedInstanceState);

		// The layout must be set first, because the view lookups, the adapters and
		// initializeController all depend on its views.
		setContentView(R.layout.activity_browse_local_view);

		tvNoRecords = (TextView) this.findViewById(R.id.tvNoRecords);

		lvAllFiles = (ListView) this.findViewById(R.id.lvAllFiles);
		gvAllFiles = (GridView) this.findViewById(R.id.gvAllFiles);

		// Both lists start empty; the first retriveMediaFiles callback fills localFiles.
		dataSource = new ArrayList<>();
		localFiles = new ArrayList<>();

		// Both adapters get the same dataSource. Later refreshes notify only the adapter for the
		// current mode.
		listViewAdapter = new BrowseLocalFiles_ListViewAdapter(this,
				R.layout.all_files_listview_child, dataSource);
		lvAllFiles.setAdapter(listViewAdapter);
		listViewAdapter.setListView(lvAllFiles);
		gridViewAdapter = new BrowseLocalFiles_GridViewAdapter(this,
				R.layout.all_files_gridview_child, dataSource);
		gvAllFiles.setAdapter(gridViewAdapter);

		// initialize the screen
		initializeController();
	}

	/**
	 * Fills the toolbar with the title and prompt and wires the delete, select and view-type
	 * buttons; index is not read.
	 */
	@Override
	protected void toolbarLogicImplementation(int index) {
		showLocalCardViewButtons(true);
		setActivityTitle(getString(R.string.all_files_browselocalviewcontroller));
		setActivityPromt(getString(R.string.local_files));


		getIbBarDeleteFile().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteSelected();
			}
		});

		getIbBarSelectCheck().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The flip here is overwritten by the switch below when addSelectAll is true, so
				// the cycle, not this flip, decides the final mode. From state 0 one tap gives
				// single-tap batch mode, a second tap selects every file of fileType, and a third
				// tap leaves batch mode.
				setIsInBatchMode(!isInBatchMode);
				if (addSelectAll) {
					switch (selectState) {
						case 0:
							isInSelectAll = false;
							isInBatchMode = true;
							setIsInBatchMode(true);
							selectState = 1;
							break;

						case 1:
							// isInSelectAll is set before setIsInBatchMode because that method
							// reads it to choose between single selection and marking every file
							// of fileType.
							isInSelectAll = true;
							isInBatchMode = true;
							setIsInBatchMode(true);
							selectState = 2;
							break;

						case 2:
							isInSelectAll = false;
							isInBatchMode = false;
							// selectState still holds 2 during this call, which makes
							// setIsInBatchMode clear every file's selection. Resetting it to 0
							// first would skip that loop and leave files marked.
							setIsInBatchMode(false);
							selectState = 0;
							break;
					}
					showSelectNotifications();

				} else {
					// Plain toggle path: the toast is shown at most twice per activity instance.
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
		});

		getIbBarBatch_Normal_Mode().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between list and grid; setShowListViewMode swaps the icon and the visible
				// view.
				setShowListViewMode(!showListViewMode);
			}
		});
	}

	public void onStart() {
		super.onStart();
		// Reapplies the app language each time the activity becomes visible, as
		// onConfigurationChanged also does.
		Language.getInstance().setLanguageAfterConfigChange(this);
		Logs.v(TAG, "++ ON START ++");
	}

	public synchronized void onResume() {
		super.onResume();
		Logs.v(TAG, "+ ON RESUME +");

		// Paired with the false calls in playDashcamFile; both views get true again when the
		// activity resumes.
		PreventMulticlicks(lvAllFiles, true);
		PreventMulticlicks(gvAllFiles, true);
	}

	public synchronized void onPause() {
		super.onPause();
		Logs.v(TAG, "- ON PAUSE -");
	}

	public void onStop() {
		super.onStop();
		Logs.v(TAG, "-- ON STOP --");

		// Unmarks every loaded file when the activity is hidden, so nothing is still marked on
		// return. The batch flags and selectState are left as they are.
		for (DashcamMediaFile f : localFiles) {
			f.setIsSelected(false);
		}
	}

	public void onDestroy() {
		Logs.v(TAG, "--- ON DESTROY ---");
		super.onDestroy();
	}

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
		// Flags the configuration change on the binder obtained from the base class.
		getBinder().setActivityIsChangingConfiguration(true);
	}

	@Override
	public void onCreateView(Bundle savedInstanceState) {

	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_template_activity, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home item is consumed here with no action, so it neither navigates nor reaches
			// the base class.
			case android.R.id.home:
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Event Handlers Start */

	/** Base class events handlers start */
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Base class events handlers end */

	@Override
	protected void onServiceBinded(DashCamBleService.DashCamBinder binder) {

	}

	@Override
	protected void onServiceUnbinded() {

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logs.d(TAG, "onActivityResult, resultCode=  " + resultCode + " ,requestCode= " + requestCode + "Intent = " + data);

	}

	/**
	 * EventBus delivers this on the main thread, so the handler body can touch views directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void eventOccured(Event event) {

		if (D) {
			Logs.d(TAG, "eventOccured: " + event.toString());
		}
		// Only the enter-foreground event reloads the list; every other event is just logged.
		if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND) {

				DashcamMediaFile.retriveMediaFiles(new CompletationHandler() {

					@Override
					public void onTaskCompleted(Object object) {
						localFiles = (List<DashcamMediaFile>) object;
						dataSource.clear();
						// Each showXxxFiles call clears dataSource and fills it again, so the
						// addAll before it is replaced and the call is what counts. A value
						// outside 1 to 5 and 7 leaves dataSource empty after the clear.
						switch (selectedFileType) {
							case 1:
								dataSource.addAll(getFileByType(1));
								showVideoFiles();
								break;
							case 2:
								dataSource.addAll(getFileByType(2));
								showEventFiles();
								break;
							case 3:
								dataSource.addAll(getFileByType(3));
								showCrashFiles();
								break;
							case 4:
								dataSource.addAll(getFileByType(4));
								showShockFiles();
								break;
							case 5:
								dataSource.addAll(getFileByType(5));
								showImageFiles();
								break;
							case 7:
								dataSource.addAll(localFiles);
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
						// Any selection mode is dropped after a reload. setIsInBatchMode runs
						// while selectState still holds its old value, so its loop that unmarks
						// files runs only if that value was 2.
						setIsInBatchMode(false);
						isInSelectAll = false;
						selectState = 0;
					}
				});

		}
	}

	/**
	 * Shows at most three toasts in total, counted in batchModeCount. The text comes from the
	 * current batch and select-all flags.
	 */
	private void showSelectNotifications() {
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

	/**
	 * Applies a batch-mode value to the adapters and toolbar icons, then refreshes the visible
	 * view. When entering with isInSelectAll set, it marks every file of fileType and enables
	 * delete if any matched. When leaving, it clears selections only from state 2. Callers set
	 * isInSelectAll first and, when leaving, keep selectState at its old value until this returns.
	 */
	@SuppressWarnings("deprecation")
	private void setIsInBatchMode(boolean isInBatchMode) {
		this.isInBatchMode = isInBatchMode;
		if (addSelectAll) {
			if (isInBatchMode) {
				if (!isInSelectAll) {
					getIbBarSelectCheck().setImageResource(R.drawable.selector_titlebar_select_all);
					listViewAdapter.setInBatchMode(true);
					gridViewAdapter.setInBatchMode(true);
					System.out.println("Select One");
				} else {
					listViewAdapter.setInBatchMode(true);
					gridViewAdapter.setInBatchMode(true);
					int selectedCount = 0;
					// Example: with fileType 3 and localFiles holding types 1, 3 and 3, two files
					// are marked and selectedCount ends at 2. With fileType 7 all three are
					// marked.
					for (DashcamMediaFile f : localFiles) {
						if (f.getFileType() == fileType || fileType == 7) {
							selectedCount++;
							f.setIsSelected(true);
						}
					}
					System.out.println("Select All");
					// When nothing matched, delete keeps whatever enabled state it already had.
					if (selectedCount != 0) {
						getIbBarDeleteFile().setEnabled(true);
					}
					getIbBarSelectCheck().setImageResource(R.drawable.selector_titlebar_out);
				}
			} else {
				getIbBarDeleteFile().setEnabled(false);
				getIbBarSelectCheck().setImageResource(R.drawable.selector_titlebar_check);
				// Only leaving from the select-all state unmarks files here.
				if (selectState == 2) {
					for (DashcamMediaFile f : localFiles) {
						f.setIsSelected(false);
					}
				}
				listViewAdapter.setInBatchMode(false);
				gridViewAdapter.setInBatchMode(false);
				System.out.println("Select All");
			}

			// Only the adapter for the current mode is notified; the hidden one refreshes when the
			// mode changes.
			if (showListViewMode) {
				listViewAdapter.notifyDataSetChanged();
			} else {
				gridViewAdapter.notifyDataSetChanged();
			}
			System.out.println("isInBatchMode " + isInBatchMode);
			System.out.println("isInSelectAll " + isInSelectAll);
		} else {

			// Plain toggle mode: leaving batch mode unmarks every file and disables delete. The
			// adapters get the new flag only after the notify call.
			if (isInBatchMode) {
				getIbBarSelectCheck().setImageResource(R.drawable.img_exit_normal);
			} else {
				getIbBarSelectCheck().setImageResource(R.drawable.img_checked_normal);
			}

			if (!isInBatchMode) {
				for (DashcamMediaFile f : localFiles) {
					f.setIsSelected(false);
				}
			}
			if (!isInBatchMode) {
				getIbBarDeleteFile().setEnabled(false);
			}

			if (showListViewMode) {
				listViewAdapter.notifyDataSetChanged();
			} else {
				gridViewAdapter.notifyDataSetChanged();
			}

			listViewAdapter.setInBatchMode(isInBatchMode);
			gridViewAdapter.setInBatchMode(isInBatchMode);
		}
	}

	/**
	 * Stores the view type and sets the toolbar icon to offer the other type. exitWaitingMode then
	 * picks the visible view from dataSource and the new mode.
	 */
	private void setShowListViewMode(boolean showListViewMode) {
		this.showListViewMode = showListViewMode;
		if (showListViewMode) {
			getIbBarBatch_Normal_Mode().setImageResource(R.drawable.selelctor_titlebar_view_type_grid);
		} else {
			getIbBarBatch_Normal_Mode().setImageResource(R.drawable.selector_titlebar_view_type_list);
		}
		// exitWaitingMode also swaps in the no-records text. When this runs from
		// initializeController, the scanning text is set again right after.
		exitWaitingMode();
		if (showListViewMode) {
			listViewAdapter.notifyDataSetChanged();
		} else {
			gridViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Wires the listeners, looks up the bottom-bar views, sets the starting modes and starts the
	 * first file load. The listener fields are initialised with the object, so they are already
	 * set when assigned here.
	 */
	private void initializeController() {

		gvAllFiles.setOnItemClickListener(gvAllFilesOnItemClickListener);

		lvAllFiles.setOnItemClickListener(lvAllFilesOnItemClickListener);

		lvAllFiles.setOnItemLongClickListener(lvAllFilesOnItemLongClickListener);

		gvAllFiles.setOnItemLongClickListener(gvAllFilesOnItemLongClickListener);

		// Selection callbacks only log.
		lvAllFiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Logs.v("lvAllFiles onItemSelected()");
			}

			public void onNothingSelected(AdapterView<?> parent) {
				Logs.v("lvAllFiles onNothingSelected()");
			}
		});

		llCrashLocal = (LinearLayout) findViewById(R.id.llCrashLocal);
		llParkingLocal = (LinearLayout) findViewById(R.id.llParkingLocal);
		llVideoLocal = (LinearLayout) findViewById(R.id.llVideoLocal);
		llEventLocal = (LinearLayout) findViewById(R.id.llEventLocal);
		llSnapshotLocal = (LinearLayout) findViewById(R.id.llSnapshotLocal);

		ivCrashLocal = (ImageView) findViewById(R.id.ivCrashLocal);
		ivParkingLocal = (ImageView) findViewById(R.id.ivParkingLocal);
		ivVideoLocal = (ImageView) findViewById(R.id.ivVideoLocal);
		ivEventLocal = (ImageView) findViewById(R.id.ivEventLocal);
		ivSnapshotLocal = (ImageView) findViewById(R.id.ivSnapshotLocal);

		tvCrashLocal = (TextView) findViewById(R.id.tvCrashLocal);
		tvParkingLocal = (TextView) findViewById(R.id.tvParkingLocal);
		tvVideoLocal = (TextView) findViewById(R.id.tvVideoLocal);
		tvEventLocal = (TextView) findViewById(R.id.tvEventLocal);
		tvSnapshotLocal = (TextView) findViewById(R.id.tvSnapshotLocal);

		// Must run after the five labels are looked up, since it measures and resizes them.
		SetNavTextDimenLocal();

		// Each button first passes its type to deselectAll, which leaves select-all if the type
		// changed. It then refills dataSource and highlights itself. The highlight index 0 to 4
		// follows bar order, not the type number: this button uses type 3 and index 0.
		llCrashLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deselectAll(3);
				showCrashFiles();
				ShowLocalFilesSelected(0);

			}
		});
		llParkingLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deselectAll(4);

				showShockFiles();
				ShowLocalFilesSelected(1);

			}
		});
		llVideoLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				deselectAll(1);
				showVideoFiles();
				ShowLocalFilesSelected(2);
			}
		});
		llEventLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				deselectAll(2);


				showEventFiles();
				ShowLocalFilesSelected(3);
			}
		});
		llSnapshotLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				deselectAll(5);
				showImageFiles();
				ShowLocalFilesSelected(4);

			}
		});

		// Starts in single-tap mode with list view. selectState is 0 here, so nothing is unmarked.
		setIsInBatchMode(false);
		setShowListViewMode(true);
		returnFromDownload = false;


		// Placeholder shown while the first load is pending; exitWaitingMode later replaces it
		// with the no-records text.
		tvNoRecords.setText(getString(R.string.scanning));
		tvNoRecords.setVisibility(View.VISIBLE);
		batchModeCount = 0;
		// Both start disabled. In this class only delete is re-enabled, by selecting files.
		getIbBarDeleteFile().setEnabled(false);
		getIbBarDownloadFile().setEnabled(false);

		// Shows the still-empty localFiles so the title and selectedFileType are set before any
		// callback arrives.
		showAllFiles();

		// When the load completes, the All view is shown whatever filter was tapped before it, and
		// exitWaitingMode picks the visible view.
		DashcamMediaFile.retriveMediaFiles(new CompletationHandler() {

			@Override
			public void onTaskCompleted(Object object) {
				localFiles = (List<DashcamMediaFile>) object;

				showAllFiles();
				exitWaitingMode();
			}
		});

	}

	/**
	 * Records fType as the select-all target. If it changes while select-all is active, the device
	 * batch is cleared and batch mode is left with selectState still 2, so every file is unmarked
	 * before the state returns to 0. Tapping the same type again changes nothing.
	 */
	private void deselectAll(int fType) {
		if (fileType != fType) {
			fileType = fType;
			if (isInSelectAll) {

				dashcamDevice.get().getRcFile().clearBatch();
				isInSelectAll = false;
				isInBatchMode = false;
				setIsInBatchMode(false);
				selectState = 0;
			}
		}
		System.out.println(fileType + " fileType");
	}

	/**
	 * Highlights the selected file type button in the bottom bar.
	 *
	 * @param pos
	 */
	private void ShowLocalFilesSelected(int pos) {

		// All icons and labels are reset to silver first, so exactly one button ends up
		// highlighted for pos 0 to 4, and none for any other value.
		ivCrashLocal.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.silver)));
		ivEventLocal.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.silver)));
		ivParkingLocal.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.silver)));
		ivSnapshotLocal.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.silver)));
		ivVideoLocal.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.silver)));

		tvCrashLocal.setTextColor(getResources().getColor(R.color.silver));
		tvEventLocal.setTextColor(getResources().getColor(R.color.silver));
		tvParkingLocal.setTextColor(getResources().getColor(R.color.silver));
		tvSnapshotLocal.setTextColor(getResources().getColor(R.color.silver));
		tvVideoLocal.setTextColor(getResources().getColor(R.color.silver));

		switch (pos) {
			case 0:
				ivCrashLocal.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ford_blue)));
				tvCrashLocal.setTextColor(getResources().getColor(R.color.ford_blue));
				break;
			case 1:
				ivParkingLocal.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ford_blue)));
				tvParkingLocal.setTextColor(getResources().getColor(R.color.ford_blue));
				break;
			case 2:
				ivVideoLocal.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ford_blue)));
				tvVideoLocal.setTextColor(getResources().getColor(R.color.ford_blue));
				break;
			case 3:
				ivEventLocal.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ford_blue)));
				tvEventLocal.setTextColor(getResources().getColor(R.color.ford_blue));
				break;
			case 4:
				ivSnapshotLocal.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ford_blue)));
				tvSnapshotLocal.setTextColor(getResources().getColor(R.color.ford_blue));
				break;
			default:
				break;

		}

	}

	/**
	 * Filters localFiles to type 3 into dataSource, shows the placeholder when the result is
	 * empty, refreshes the current view and sets the title. The four similar methods below differ
	 * only in type, title and the selectedFileType they record.
	 */
	private void showCrashFiles() {

		dataSource.clear();
		dataSource.addAll(getFileByType(3));

		if (dataSource.size() == 0) {
			tvNoRecords.setVisibility(View.VISIBLE);
		} else {
			tvNoRecords.setVisibility(View.INVISIBLE);
		}

		// Only the current view is made visible here; the other keeps whatever visibility it had
		// before.
		if (showListViewMode) {
			lvAllFiles.setVisibility(View.VISIBLE);
			listViewAdapter.notifyDataSetChanged();
		} else {
			gridViewAdapter.notifyDataSetChanged();
			gvAllFiles.setVisibility(View.VISIBLE);
		}

		setActivityPromt(getString(R.string.local_files));
		setActivityTitle(getString(R.string.crash_files_browselocalviewcontroller));

		// Recorded so reloads reapply this filter.
		selectedFileType = 3;
	}

	/**
	 * Same steps as showCrashFiles for type 4, with the park title.
	 */
	private void showShockFiles() {

		dataSource.clear();
		dataSource.addAll(getFileByType(4));

		if (dataSource.size() == 0) {
			tvNoRecords.setVisibility(View.VISIBLE);
		} else {
			tvNoRecords.setVisibility(View.INVISIBLE);
		}

		if (showListViewMode) {
			lvAllFiles.setVisibility(View.VISIBLE);
			listViewAdapter.notifyDataSetChanged();
		} else {
			gridViewAdapter.notifyDataSetChanged();
			gvAllFiles.setVisibility(View.VISIBLE);
		}

		setActivityPromt(getString(R.string.local_files));
		setActivityTitle(getString(R.string.park_files_browselocalviewcontroller));
		selectedFileType = 4;
	}

	/**
	 * Same steps as showCrashFiles for type 1, with the video title.
	 */
	private void showVideoFiles() {

		dataSource.clear();
		dataSource.addAll(getFileByType(1));

		if (dataSource.size() == 0) {
			tvNoRecords.setVisibility(View.VISIBLE);
		} else {
			tvNoRecords.setVisibility(View.INVISIBLE);
		}

		if (showListViewMode) {
			lvAllFiles.setVisibility(View.VISIBLE);
			listViewAdapter.notifyDataSetChanged();
		} else {
			gridViewAdapter.notifyDataSetChanged();
			gvAllFiles.setVisibility(View.VISIBLE);
		}

		setActivityPromt(getString(R.string.local_files));
		setActivityTitle(getString(R.string.video_files_browselocalviewcontroller));
		selectedFileType = 1;
	}

	/**
	 * Same steps as showCrashFiles for type 2, with the event title.
	 */
	private void showEventFiles() {

		dataSource.clear();
		dataSource.addAll(getFileByType(2));

		if (dataSource.size() == 0) {
			tvNoRecords.setVisibility(View.VISIBLE);
		} else {
			tvNoRecords.setVisibility(View.INVISIBLE);
		}

		if (showListViewMode) {
			lvAllFiles.setVisibility(View.VISIBLE);
			listViewAdapter.notifyDataSetChanged();
		} else {
			gridViewAdapter.notifyDataSetChanged();
			gvAllFiles.setVisibility(View.VISIBLE);
		}

		setActivityPromt(getString(R.string.local_files));
		setActivityTitle(getString(R.string.event_files_browselocalviewcontroller));
		selectedFileType = 2;
	}

	/**
	 * Same steps as showCrashFiles for type 5, with the snapshot title.
	 */
	private void showImageFiles() {

		dataSource.clear();
		dataSource.addAll(getFileByType(5));

		if (dataSource.size() == 0) {
			tvNoRecords.setVisibility(View.VISIBLE);
		} else {
			tvNoRecords.setVisibility(View.INVISIBLE);
		}

		if (showListViewMode) {
			lvAllFiles.setVisibility(View.VISIBLE);
			listViewAdapter.notifyDataSetChanged();
		} else {
			gridViewAdapter.notifyDataSetChanged();
			gvAllFiles.setVisibility(View.VISIBLE);
		}

		setActivityPromt(getString(R.string.local_files));
		setActivityTitle(getString(R.string.snapshot_files_browselocalviewcontroller));
		selectedFileType = 5;
	}

	/**
	 * Unfiltered variant: copies all of localFiles and records 7, the value the reload switches
	 * map back to this method.
	 */
	private void showAllFiles() {

		dataSource.clear();
		dataSource.addAll(localFiles);

		if (dataSource.size() == 0) {
			tvNoRecords.setVisibility(View.VISIBLE);
		} else {
			tvNoRecords.setVisibility(View.INVISIBLE);
		}

		if (showListViewMode) {
			lvAllFiles.setVisibility(View.VISIBLE);
			listViewAdapter.notifyDataSetChanged();
		} else {
			gridViewAdapter.notifyDataSetChanged();
			gvAllFiles.setVisibility(View.VISIBLE);
		}

		setActivityPromt(getString(R.string.local_files));
		setActivityTitle(getString(R.string.all_files_browsecardviewcontroller));
		selectedFileType = 7;
	}

	/**
	 * Returns a new list of the files in localFiles whose type equals type, in their original
	 * order. An empty localFiles or an unmatched type gives an empty list, never null. Example:
	 * types 1, 5 and 1 with type 1 give two files.
	 */
	ArrayList<DashcamMediaFile> getFileByType(int type) {
		ArrayList<DashcamMediaFile> filteredList = new ArrayList<>();
		for (DashcamMediaFile f : localFiles) {
			int fType = f.getFileType();
			if (fType == type) {
				filteredList.add(f);
			}
		}
		Log.v("BrowseLocalViewActivity", "This file has " + filteredList.size() + " files");
		return filteredList;
	}

	/**
	 * Ends the scanning placeholder. When dataSource is empty it shows the no-records text and
	 * hides both views; otherwise it hides the text and shows only the view for the current mode.
	 */
	private void exitWaitingMode() {

		tvNoRecords.setVisibility(View.INVISIBLE);
		tvNoRecords.setText(getString(R.string.no_records_found_browselocalviewcontroller));
		if (dataSource.isEmpty()){
			// if file list has no files...
			tvNoRecords.setVisibility(View.VISIBLE);
			lvAllFiles.setVisibility(View.INVISIBLE);
			gvAllFiles.setVisibility(View.INVISIBLE);
		}
		else{
			tvNoRecords.setVisibility(View.INVISIBLE);
			if(showListViewMode){
				lvAllFiles.setVisibility(View.VISIBLE);
				gvAllFiles.setVisibility(View.INVISIBLE);

			}
			else
			{
				lvAllFiles.setVisibility(View.INVISIBLE);
				gvAllFiles.setVisibility(View.VISIBLE);

			}
		}

	}


	private void mediaFilesDidDelete(DashcamMediaFile dashcamMediaFile, CompletationHandler completationHandler) {
		// temporary remove media file from list
		int pos = dataSource.indexOf(dashcamMediaFile);
		dataSource.remove(dashcamMediaFile);
		// retrieve new media file list and update the view
		DashcamMediaFile.retriveMediaFiles(new CompletationHandler() {

			@Override
			public void onTaskCompleted(Object object) {
				localFiles = (List<DashcamMediaFile>) object; // refresh  file	list
				dataSource.clear();
				switch (selectedFileType) {
					case 1:
						dataSource.addAll(getFileByType(1)); // Video
						showVideoFiles();
						break;
					case 2:
						dataSource.addAll(getFileByType(2)); // Event
						showEventFiles();
						break;
					case 3:
						dataSource.addAll(getFileByType(3)); // Crash
						showCrashFiles();
						break;
					case 4:
						dataSource.addAll(getFileByType(4)); // ParkingShock
						showShockFiles();
						break;
					case 5:
						dataSource.addAll(getFileByType(5)); // Snapshot
						showImageFiles();
						break;
					case 7:
						dataSource.addAll(localFiles); //All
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
		});


		if (completationHandler != null) {
			completationHandler.onTaskCompleted(null);
		}
	}

	/* CLICK LISTENER ****************************************************************************************************************/

	private void deleteSelected() {
		// The dialog is not cancelable, so back and outside taps do nothing and one of the two
		// buttons must be pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.notification_browsecardviewcontroller);
		builder.setMessage(getString(R.string.delete_the_selected_files));
		// Deletion is wired to the negative slot and cancel to the positive slot.
		builder.setNegativeButton(R.string.delete_baseviewcontroller, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After deleteSelectedFiles reports completion, the list is reloaded, the current
				// filter is reapplied and selection mode is left, as in the foreground reload.
				DashcamMediaFile.deleteSelectedFiles(new CompletationHandler() {
					@Override
					public void onTaskCompleted(Object object) {

						DashcamMediaFile.retriveMediaFiles(new CompletationHandler() {

							@Override
							public void onTaskCompleted(Object object) {
								localFiles = (List<DashcamMediaFile>) object;
								dataSource.clear();
								switch (selectedFileType) {
									case 1:
										dataSource.addAll(getFileByType(1));
										showVideoFiles();
										break;
									case 2:
										dataSource.addAll(getFileByType(2));
										showEventFiles();
										break;
									case 3:
										dataSource.addAll(getFileByType(3));
										showCrashFiles();
										break;
									case 4:
										dataSource.addAll(getFileByType(4));
										showShockFiles();
										break;
									case 5:
										dataSource.addAll(getFileByType(5));
										showImageFiles();
										break;
									case 7:
										dataSource.addAll(localFiles);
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
								// selectState is reset only after this call, so the call still
								// sees the old state and unmarks files if it was 2.
								setIsInBatchMode(false);
								isInSelectAll = false;
								selectState = 0;
							}
						});
					}
				});
			}
		});

		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Opens the preview for one file and passes false to PreventMulticlicks for both views;
	 * onResume passes true again.
	 */
	private void playDashcamFile(DashcamMediaFile dashcamMediaFile) {
		if (dashcamMediaFile.getFileType() == 5) {
			returnFromDownload = true; // snapshot
		} else {
			returnFromDownload = true;
		}

		// dashcamFile is pointed at nothing, so only dashcamMediaFile refers to a file when
		// gotoPreviewActivity runs.
		dashcamFile = new WeakReference<>(null);
		this.dashcamMediaFile = new WeakReference<>(dashcamMediaFile);

		PreventMulticlicks(lvAllFiles, false);
		PreventMulticlicks(gvAllFiles, false);

		gotoPreviewActivity();

	}

	/** handlers start */

	private AdapterView.OnItemClickListener gvAllFilesOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			DashcamMediaFile dashcamMediaFile = (DashcamMediaFile) adapterView.getItemAtPosition(i);
			if (isInBatchMode) {
				// In batch mode a tap toggles the file. Delete is then enabled if any file in
				// localFiles is marked, not just one in the visible filter; the scan stops at the
				// first marked file.
				dashcamMediaFile.setIsSelected(!dashcamMediaFile.isSelected());
				boolean isSelected = false;
				for (DashcamMediaFile f : localFiles) {
					if (f.isSelected()) {
						isSelected = true;
						getIbBarDeleteFile().setEnabled(true);
						break;
					}
				}
				if (!isSelected) {
					getIbBarDeleteFile().setEnabled(false);
				}
			} else {
				playDashcamFile(dashcamMediaFile);
			}
			// Refreshes the grid so the toggled mark is drawn.
			gridViewAdapter.notifyDataSetChanged();

		}
	};

	private AdapterView.OnItemClickListener lvAllFilesOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			DashcamMediaFile dashcamMediaFile = (DashcamMediaFile) adapterView.getItemAtPosition(i);
			if (isInBatchMode) {
				// Same toggle and delete-button rule as the grid tap.
				dashcamMediaFile.setIsSelected(!dashcamMediaFile.isSelected());
				boolean isSelected = false;
				for (DashcamMediaFile f : localFiles) {
					if (f.isSelected()) {
						isSelected = true;
						getIbBarDeleteFile().setEnabled(true);
						break;
					}
				}
				if (!isSelected) {
					getIbBarDeleteFile().setEnabled(false);
				}
			} else {
				BrowseLocalViewActivity.this.dashcamMediaFile = new WeakReference<>(dashcamMediaFile);
				playDashcamFile(dashcamMediaFile);
			}
			listViewAdapter.notifyDataSetChanged();

		}
	};

	private AdapterView.OnItemLongClickListener lvAllFilesOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

			// While the device reports a pending download or delete, the long press returns false
			// and stays unconsumed.
			if (dashcamDevice.get().getRcFile().isDownloadPending() || dashcamDevice.get().getRcFile().isDeletePending())
				return false;

			DashcamMediaFile dashcamMediaFile = (DashcamMediaFile) adapterView.getItemAtPosition(i);

			if (dashcamDevice.get().getRcFile().isDeletePending()) { // ignore click while a delete is pending
				showErrorNotification(getString(R.string.dashcam_is_busy_please_wait));
			} else {
				// A long press only enters batch mode; if batch mode is already on, it consumes
				// the press and does nothing else.
				if (!isInBatchMode) { // Make in Batch Mode
					setIsInBatchMode(true);
					getIbBarDeleteFile().setEnabled(true);

					// Puts the cycle at state 1, the same point a first tap on the select button
					// reaches.
					if (addSelectAll) {
						isInSelectAll = false;
						isInBatchMode = true;
						selectState = 1;
						showSelectNotifications();
					} else {
						if (batchModeCount < 2) {
							batchModeCount++;
							showCompleteNotification(getString(R.string.select_mode_enabled));
						}
					}
					// The pressed file is toggled, so it becomes marked unless it already was.
					// Delete then follows whether any file in localFiles is marked.
					dashcamMediaFile.setIsSelected(!dashcamMediaFile.isSelected()); // Toggle
					boolean isSelected = false;
					for (DashcamMediaFile f : localFiles) {
						if (f.isSelected()) {
							isSelected = true;
							getIbBarDeleteFile().setEnabled(true);
							break;
						}
					}
					if (!isSelected) {
						getIbBarDeleteFile().setEnabled(false);
					}
				}
			}
			return true;
		}
	};

	/**
	 * Same as the list long press, except it calls setIsInBatchMode again instead of
	 * showSelectNotifications, so no toast appears on this path.
	 */
	private AdapterView.OnItemLongClickListener gvAllFilesOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
			if (dashcamDevice.get().getRcFile().isDownloadPending() || dashcamDevice.get().getRcFile().isDeletePending())
				return false;

			DashcamMediaFile dashcamMediaFile = (DashcamMediaFile) adapterView.getItemAtPosition(i);

			if (dashcamDevice.get().getRcFile().isDeletePending()) { // ignore click while a delete is pending
				showErrorNotification(getString(R.string.dashcam_is_busy_please_wait));
			} else {
				if (!isInBatchMode) { // Make in Batch Mode
					setIsInBatchMode(true);
					getIbBarDeleteFile().setEnabled(true);

					if (addSelectAll) {
						isInSelectAll = false;
						isInBatchMode = true;
						setIsInBatchMode(true);
						selectState = 1;
					} else {
						if (batchModeCount < 2) {
							batchModeCount++;
							showCompleteNotification(getString(R.string.select_mode_enabled));
						}
					}
					dashcamMediaFile.setIsSelected(!dashcamMediaFile.isSelected()); // Toggle
					boolean isSelected = false;
					for (DashcamMediaFile f : localFiles) {
						if (f.isSelected()) {
							isSelected = true;
							getIbBarDeleteFile().setEnabled(true);
							break;
						}
					}
					if (!isSelected) {
						getIbBarDeleteFile().setEnabled(false);
					}
				}
			}

			return true;
		}
	};

	/**
	 * Finds the label with the longest text, preferring the earlier one in bar order on ties, and
	 * hands it to SetTextSizeLocal. Example: lengths 5, 7, 5, 5 and 8 for crash, parking, video,
	 * event and snapshot fail every earlier test and pick the snapshot label.
	 */
	public void SetNavTextDimenLocal() {

		if (tvCrashLocal.getText().length() >= tvParkingLocal.getText().length() && tvCrashLocal.getText().length() >= tvVideoLocal.getText().length()
				&& tvCrashLocal.getText().length() >= tvEventLocal.getText().length()
				&& tvCrashLocal.getText().length() >= tvSnapshotLocal.getText().length()) {
			SetTextSizeLocal(tvCrashLocal);
			Logs.d(TAG, tvCrashLocal.getText().toString());
		} else if (tvParkingLocal.getText().length() >= tvVideoLocal.getText().length() && tvParkingLocal.getText().length() >= tvEventLocal.getText().length()
				&& tvParkingLocal.getText().length() >= tvSnapshotLocal.getText().length()) {
			SetTextSizeLocal(tvParkingLocal);
			Logs.d(TAG, tvParkingLocal.getText().toString());

		} else if (tvVideoLocal.getText().length() >= tvEventLocal.getText().length() && tvVideoLocal.getText().length() >= tvSnapshotLocal.getText().length()) {
			SetTextSizeLocal(tvVideoLocal);
			Logs.d(TAG, tvVideoLocal.getText().toString());

		} else if (tvEventLocal.getText().length() >= tvSnapshotLocal.getText().length()) {
			SetTextSizeLocal(tvEventLocal);
			Logs.d(TAG, tvEventLocal.getText().toString());

		} else {
			SetTextSizeLocal(tvSnapshotLocal);
			Logs.d(TAG, tvSnapshotLocal.getText().toString());
		}

	}

	/**
	 * Recursive: each call re-reads the display metrics, measures tvText and returns once it is
	 * narrower than a fifth of the width. Otherwise it shrinks all five labels by one pixel and
	 * calls itself again.
	 */
	public void SetTextSizeLocal(TextView tvText) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;

		// A measure spec of 0 is UNSPECIFIED with size 0, so the measured width is the text's
		// natural width rather than what the layout allows.
		tvText.measure(0, 0);
		llCrashLocal.measure(0, 0);

		// shrink all labels until the longest one fits in a fifth of the screen width
		if (tvText.getMeasuredWidth() < (width / 5)) {
			return;
		}

		// getTextSize returns pixels but setTextSize(float) takes sp, so each step sets (px - 1) /
		// scaledDensity sp. E.g. 42 px becomes 41 px, one pixel smaller whatever the display's
		// density. On a screen 1080 px wide the limit is 216 px.
		tvCrashLocal.setTextSize((tvCrashLocal.getTextSize() - 1)/displaymetrics.scaledDensity);
		tvParkingLocal.setTextSize((tvParkingLocal.getTextSize() - 1)/displaymetrics.scaledDensity);
		tvVideoLocal.setTextSize((tvVideoLocal.getTextSize() - 1)/displaymetrics.scaledDensity);
		tvEventLocal.setTextSize((tvEventLocal.getTextSize() - 1)/displaymetrics.scaledDensity);
		tvSnapshotLocal.setTextSize((tvSnapshotLocal.getTextSize() - 1)/displaymetrics.scaledDensity);

		// The next call measures again at the new size. Only tvText's width ends the loop, while
		// the other four labels shrink by the same step.
		SetTextSizeLocal(tvText);

	}
}
