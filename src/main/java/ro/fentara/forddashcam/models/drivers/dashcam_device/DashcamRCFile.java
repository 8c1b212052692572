/*
 * Manages a dashcam's recorded files over FTP: it lists five remote folders in a fixed chained
 * order, sorts the entries by date and sorts them into per-type lists, then fetches thumbnails one
 * at a time and caches them on disk. Downloads, deletes and uploads go through the FtpClient
 * singleton with Ftp_Handler callbacks, and results reach the UI as EventBus events rather than
 * return values. Batch work uses each DashcamFile's isSelected flag as its queue: a step picks the
 * first selected file, and the per-file callbacks clear that flag so the next step moves on. The
 * shared doFileOperationCancel flag is checked inside callbacks to stop running chains, and most
 * public operations reset it to false before starting.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.fo.ion.ble_library.events.Event;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.ftpclient.FTP_INFO;
import ro.fentara.forddashcam.models.ftpclient.FtpClient;
import ro.fentara.forddashcam.models.ftpclient.Ftp_Handler;
import ro.fentara.forddashcam.preferences.PrefsHelper;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;
import ro.fentara.forddashcam.utils.asset_utils.AssetUtils;

public class DashcamRCFile
{
	private static final String TAG = "DashcamRCFile";
	/**
	 * Gates the debug logging calls throughout the class; error and verbose logs guarded by it are
	 * dropped when false.
	 */
	private static final boolean D = true;

	/**
	 * Passed into every DashcamFile built during discovery; the constructor overwrites this
	 * default.
	 */
	private String deviceName = "N/A";

	private List<DashcamFile> mutableCrashFiles;

	private List<DashcamFile> mutableEventFiles;

	private List<DashcamFile> mutableImageFiles;

	private List<DashcamFile> mutableShockFiles;

	private List<DashcamFile> mutableVideoFiles;

	/**
	 * Holds type 0 entries (thumbnails). It has no getter, is left out of getAllFiles and the
	 * selection helpers, and is used to drive the thumbnail chain and to find a media file's
	 * thumbnail by shared file name.
	 */
	private List<DashcamFile> mutableThumbFiles;

	private boolean doFileDiscovering;

	/**
	 * Shared cancel signal read by discovery, download, thumbnail and delete callbacks; set by
	 * cancel() and cleared at the start of most operations.
	 */
	private boolean doFileOperationCancel;

	private int indexImageFile;

	/**
	 * Position in mutableThumbFiles of the thumbnail currently being fetched; reset to 0 when the
	 * chain starts.
	 */
	private int indexThumbFile;

	/**
	 * True while a single remote delete is outstanding; together with deleteBatchPending it feeds
	 * isDeletePending().
	 */
	private boolean deleteFilePending;

	/**
	 * Stays true for a whole batch delete and is cleared only after the final card reload, or by
	 * cancel().
	 */
	private boolean deleteBatchPending;

	private boolean isUploadPending;

	/**
	 * Bytes received so far for the current download, as reported by the FTP client; reset to 0
	 * when a download starts.
	 */
	private long downloadedSize;

	private long uploadFileSize;

	private DashcamFile downloadingFile;
	
	/**
	 * Used after deletes to ask the card to reload and then to refresh the global status.
	 */
	private DashcamRCCard rcCard;
	/**
	 * Shared stream reused by every cached-thumbnail write.
	 */
	FileOutputStream  fos;
	/**
	 * Cache subfolder where thumbnails are stored as PNG files named by the file's UUID.
	 */
	File dir = new File(AppHolder.getContext().getCacheDir().getAbsolutePath() +
			"/thumbnails");
	/**
	 * Initialization configures the FTP client and allocates the lists, so the getters can be
	 * called right after construction without null lists.
	 */
	public DashcamRCFile(String deviceName , DashcamRCCard rc)
	{
		this.deviceName = deviceName;
		this.rcCard = rc;
		fileManager_DoInit();
	}
	
	/**
	 * Each getter returns a read-only view over the live list, so callers see later discovery and
	 * deletes but cannot add or remove entries themselves.
	 */
	public List<DashcamFile> getVideoFiles()
	{
		return Collections.unmodifiableList(mutableVideoFiles);
	}

	public List<DashcamFile> getShockFiles()
	{
		return Collections.unmodifiableList(mutableShockFiles);
	}

	public List<DashcamFile> getCrashFiles()
	{
		return Collections.unmodifiableList(mutableCrashFiles);
	}

	public List<DashcamFile> getEventFiles()
	{
		return Collections.unmodifiableList(mutableEventFiles);
	}

	public List<DashcamFile> getImageFiles()
	{
		return Collections.unmodifiableList(mutableImageFiles);
	}

	/**
	 * Builds a fresh list from the five media lists, leaving thumbnails out, and sorts it by date
	 * ascending; the result is a snapshot that does not follow later changes. Example: a video
	 * dated 10:05 and a snapshot dated 10:01 come out as snapshot, then video.
	 */
	public List<DashcamFile> getAllFiles()
	{
		ArrayList<DashcamFile> allFiles = new ArrayList<>();
		allFiles.addAll(mutableVideoFiles);
		allFiles.addAll(mutableEventFiles);
		allFiles.addAll(mutableCrashFiles);
		allFiles.addAll(mutableShockFiles);
		allFiles.addAll(mutableImageFiles);
		Collections.sort(allFiles, new Comparator<DashcamFile>()
		{
			@Override
			public int compare(DashcamFile dashcamFile, DashcamFile t1)
			{
				// Ascending order by the files' date values; equal dates keep their merge order
				// because the list sort is stable.
				return dashcamFile.getFileNSDate().compareTo(t1.getFileNSDate());
			}
		});
		return Collections.unmodifiableList(allFiles);
	}

	/**
	 * Derived from the per-file isDownloading flags rather than kept in a field, so it turns false
	 * once every callback has cleared its file's flag.
	 */
	public boolean isDownloadPending()
	{
		return downloadIsInProgress();
	}

	public boolean isDeletePending()
	{
		return (deleteBatchPending || deleteFilePending) ? true : false;
	}

	/**
	 * Scans the five media lists for the first selected file; selections on thumbnails are not
	 * considered.
	 */
	public boolean isSomethingSelected()
	{
		for(DashcamFile f : mutableVideoFiles)
		{
			if(f.isSelected)
			{
				return true;
			}
		}

		for(DashcamFile f : mutableCrashFiles)
		{
			if(f.isSelected)
			{
				return true;
			}
		}

		for(DashcamFile f : mutableShockFiles)
		{
			if(f.isSelected)
			{
				return true;
			}
		}

		for(DashcamFile f : mutableEventFiles)
		{
			if(f.isSelected)
			{
				return true;
			}
		}

		for(DashcamFile f : mutableImageFiles)
		{
			if(f.isSelected)
			{
				return true;
			}
		}

		return false;
	}

	public boolean isUploadPending()
	{
		return isUploadPending;
	}

	private void setDoFileOperationCancel(boolean cancel)
	{
		doFileOperationCancel = cancel;
	}

	public void discoverFiles()
	{
		fileManager_DiscoverStart();
	}

	/**
	 * The cancel flag is reset because a previous cancel() leaves it true and the download
	 * callback would otherwise abort at once. No follow-on handler is passed, so nothing runs
	 * after this one file.
	 */
	public void downloadFile(DashcamFile file)
	{
		doFileOperationCancel = false;
		fileManager_DoFileDownload(file, null);
	}

	/**
	 * The local file is measured through AssetUtils, so it is read as an app asset. Progress,
	 * completion and failure are all reported as EventBus events carrying the client's callback
	 * object.
	 */
	public void uploadFile(final String remoteFile, final String localFile)
	{
		doFileOperationCancel = false;
		uploadFileSize = AssetUtils.getAssetLength(localFile);
		isUploadPending = true;
		FtpClient.getIntstance().putFile(remoteFile, localFile, true, new Ftp_Handler()
		{
			@Override public void onResult(FTP_INFO code, Object obj)
			{
				switch(code)
				{

					case FTP_ERROR :
					{
						if(D)
							Logs.e(TAG, "Upload FTP_ERROR ---> " + obj);
						// isUploadPending is cleared only on error and completion; progress and
						// other callback codes leave it set.
						isUploadPending = false;
						/* error transferring file */
						EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_UPLOAD_FAILS, obj));
					}
						break;

					case FTP_COMPLETE :
					{
						isUploadPending = false;
						/* done transferring file*/
						if(D)
							Logs.i(TAG, "Upload FTP_COMPLETE ---> " + obj);
						EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_UPLOAD_COMPLETE, obj));
						break;
					}

					case FTP_PROGRESS :
					{
						if(D)
							Logs.v(TAG, "Upload FTP_PROGRESS ---> " + obj);
						EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_UPLOAD_PROGRESS, obj));
					}
						break;

					default :
					{
						if(D)
							Logs.v(TAG, "Upload FTP_NONE DEFAULT ---> " + obj);
					}
						break;
				}
			}
		});
	}

	/**
	 * The card reload and status refresh run after the delete whatever its outcome, because the
	 * error passed to the first handler is not checked.
	 */
	public void deleteFile(DashcamFile file)
	{
		doFileOperationCancel = false;
		fileManager_DoFileDeleteWithThumbnail(file, new Reload_Handler()
		{
			@Override public void onResult(String error)
			{
				rcCard.send_REQ_CardReload(new Reload_Handler()
				{
					@Override public void onResult(String error)
					{
						rcCard.send_GET_GlobalStatus();
					}
				});												
			}
		});
	}

	/**
	 * The existing remote image is deleted first and the upload starts from the delete callback
	 * whatever its result, so a missing remote file does not block the upload.
	 */
	public void uploadLowPowerFirmware(final String assetFile)
	{
		final String remoteFile = "/OTA/lp.bin";
		fileManager_DoFileDeleteWitPath(remoteFile, new Reload_Handler()
		{

			@Override public void onResult(String error)
			{
				uploadFile(remoteFile, assetFile);
			}
		});
	}

	/**
	 * Same delete-then-upload sequence as the low-power image, aimed at a different remote path.
	 */
	public void uploadAmbaFirmware(final String assetFile)
	{
		final String remoteFile = "/OTA/amba.bin";
		fileManager_DoFileDeleteWitPath(remoteFile, new Reload_Handler()
		{
			@Override public void onResult(String error)
			{
				uploadFile(remoteFile, assetFile);
			}
		});
	}

	/**
	 * Already saved files are unselected first so they are not fetched again. Example: if three
	 * files are selected and all are saved, nothing is left selected and this returns false
	 * without starting a transfer.
	 */
	public boolean downloadBatch()
	{
		clearAlreadySavedFiles();
		if(isSomethingSelected())
		{
			doFileOperationCancel = false;
			fileManager_DoBatchDownload();
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The pending flag is set before the chain starts and is cleared only when the chain finishes
	 * with a card reload, or by cancel().
	 */
	public void deleteBatch()
	{
		doFileOperationCancel = false;
		deleteBatchPending = true;
		fileManager_DoBatchDelete();
	}

	public void clearBatch()
	{
		fileManager_ClearBatchList();
	}

	/**
	 * Type codes: 1 video, 2 event, 3 crash, 4 shock, 5 image; any other value selects every media
	 * list.
	 */
	public void selectBatch(int type)
	{
		fileManager_SelectBatchList(type);
	}

	/**
	 * Clearing the selection leaves the batch chains with no next file, the pending flags drop at
	 * once, and the FTP client is then told to cancel.
	 */
	public void cancel()
	{
		fileManager_ClearBatchList();
		deleteFilePending = false;
		deleteBatchPending = false;
		fileManager_CancelFileOperation();
	}

	/**
	 * Unselects every selected file that reports itself as saved, across the five media lists.
	 */
	private void clearAlreadySavedFiles()
	{
		for(DashcamFile f : mutableVideoFiles)
		{
			if(f.isSelected && f.isSaved())
			{
				f.isSelected = false;
			}
		}

		for(DashcamFile f : mutableCrashFiles)
		{
			if(f.isSelected && f.isSaved())
			{
				f.isSelected = false;
			}
		}

		for(DashcamFile f : mutableShockFiles)
		{
			if(f.isSelected && f.isSaved())
			{
				f.isSelected = false;
			}
		}

		for(DashcamFile f : mutableEventFiles)
		{
			if(f.isSelected && f.isSaved())
			{
				f.isSelected = false;
			}
		}

		for(DashcamFile f : mutableImageFiles)
		{
			if(f.isSelected && f.isSaved())
			{
				f.isSelected = false;
			}
		}
	}

	/**
	 * Returns true when any media file still has isDownloading set; thumbnails are not checked.
	 */
	private boolean downloadIsInProgress()
	{
		for(DashcamFile f : mutableVideoFiles)
		{
			if(f.isDownloading)
			{
				return true;
			}
		}

		for(DashcamFile f : mutableCrashFiles)
		{
			if(f.isDownloading)
			{
				return true;
			}
		}

		for(DashcamFile f : mutableShockFiles)
		{
			if(f.isDownloading)
			{
				return true;
			}
		}

		for(DashcamFile f : mutableEventFiles)
		{
			if(f.isDownloading)
			{
				return true;
			}
		}

		for(DashcamFile f : mutableImageFiles)
		{
			if(f.isDownloading)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * The FtpClient singleton is shared, so each new instance sets the login details and the host
	 * and port taken from preferences on the one client used everywhere.
	 */
	private void fileManager_DoInit()
	{
		FtpClient ftpClient = FtpClient.getIntstance();
		ftpClient.setUserName("root");
		ftpClient.setUserPassword("admin");
		ftpClient.setHost(PrefsHelper.getInstance().getDashcamHost());
		ftpClient.setPortNumber(PrefsHelper.getInstance().getDashcamFtpPort());

		mutableCrashFiles = new ArrayList<>();
		mutableEventFiles = new ArrayList<>();
		mutableImageFiles = new ArrayList<>();
		mutableShockFiles = new ArrayList<>();
		mutableVideoFiles = new ArrayList<>();
		mutableThumbFiles = new ArrayList<>();

		doFileOperationCancel = false;
		doFileDiscovering = true;
	}

	/**
	 * All six lists are emptied before listing. Folders are read strictly in sequence (video,
	 * event, crash, park, snapshot) and then thumbnails; each stage starts only from the previous
	 * stage's success callback. An error posts DID_FAIL_TO_DISCOVER and stops the chain, while a
	 * cancel stops it without an event.
	 */
	private void fileManager_DiscoverStart()
	{
		doFileOperationCancel = false;

		mutableThumbFiles.clear();
		mutableVideoFiles.clear();
		mutableShockFiles.clear();
		mutableImageFiles.clear();
		mutableEventFiles.clear();
		mutableCrashFiles.clear();

		final String videoDir = "/DCIM/100MEDIA/FORD/VIDEO/";
		fileManager_DiscoverFiles(videoDir, new Ftp_Handler()
		{
			@Override
			public void onResult(FTP_INFO info, Object errOrResposnse)
			{
				Logs.v(TAG, "1onResult()____: info: " + info.name() + " "+ errOrResposnse);

				// A cancel made while the listing was in flight stops the chain here before any
				// further folder is requested.
				if(doFileOperationCancel)
					return;

				if(info == FTP_INFO.FTP_ERROR)
				{
					EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DID_FAIL_TO_DISCOVER, errOrResposnse));
				}
				else
				{
					if(D)
						Logs.v(TAG, "Did discover Video files");
					// Announces that the video stage finished before the next folder is listed, so
					// the UI can update stage by stage.
					EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_VIDEO_FILES_DISCOVERED));
					/* Start event file discovery */
					final String eventDir = "/DCIM/100MEDIA/FORD/EVENT/";
					fileManager_DiscoverFiles(eventDir, new Ftp_Handler()
					{
						@Override
						public void onResult(FTP_INFO info, Object errOrResposnse)
						{
							Logs.v(TAG, "2onResult()____: info: " + info.name() + " "+ errOrResposnse);
							if(doFileOperationCancel)
								return;

							if(info == FTP_INFO.FTP_ERROR)
							{
								if(D)
									Logs.e(TAG, "Fail to discover event files");
								EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DID_FAIL_TO_DISCOVER, errOrResposnse));
							}
							else
							{
								if(D)
									Logs.v(TAG, "Did discover event files");
								EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_EVENT_FILES_DISCOVERED));
								/* Start crash file discovery */
								final String crashDir = "/DCIM/100MEDIA/FORD/CRASH/";
								fileManager_DiscoverFiles(crashDir, new Ftp_Handler()
								{
									@Override
									public void onResult(FTP_INFO info, Object errOrResposnse)
									{
										Logs.v(TAG, "3onResult()____: info: " + info.name() + " "+ errOrResposnse);
										if(doFileOperationCancel)
											return;

										if(info == FTP_INFO.FTP_ERROR)
										{
											if(D)
												Logs.e(TAG, "Fail to discover crash files");
											EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DID_FAIL_TO_DISCOVER, errOrResposnse));
										}
										else
										{
											if(D)
												Logs.v(TAG, "Did discover Crash files");
											EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_CRASH_FILES_DISCOVERED));
											/* Start shock file discovery */
											final String shockDir = "/DCIM/100MEDIA/FORD/PARK/";
											fileManager_DiscoverFiles(shockDir, new Ftp_Handler()
											{
												@Override
												public void onResult(FTP_INFO info, Object errOrResposnse)
												{
													Logs.v(TAG, "4onResult()____: info: " + info.name() + " "+ errOrResposnse);
													if(doFileOperationCancel)
														return;

													if(info == FTP_INFO.FTP_ERROR)
													{
														if(D)
															Logs.e(TAG, "Fail to discover Shock files");
														EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DID_FAIL_TO_DISCOVER, errOrResposnse));
													}
													else
													{
														if(D)
															Logs.v(TAG, "Did discover Shock files");
														EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_SHOCK_FILES_DISCOVERED));
														/* Start image file discovery */
														final String imageDir = "/DCIM/100MEDIA/FORD/SNAPSHOT/";
														fileManager_DiscoverFiles(imageDir, new Ftp_Handler()
														{
															@Override
															public void onResult(FTP_INFO info, Object errOrResposnse)
															{
																Logs.v(TAG, "5onResult()____: info: " + info.name() + " "+ errOrResposnse);
																if(doFileOperationCancel)
																	return;

																if(info == FTP_INFO.FTP_ERROR)
																{
																	if(D)
																		Logs.e(TAG, "Fail to discover Snapshot files");
																	EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DID_FAIL_TO_DISCOVER, errOrResposnse));
																}
																else
																{
																	if(D)
																		Logs.v(TAG, "Did discover Image files");
																	EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_IMAGE_FILES_DISCOVERED));
																	// The snapshot folder is the last listing; the
																	// thumbnail chain posts DISCOVER_DONE when it ends.
																	downloadThumbnailFiles();
																}
															}

														}, new SingleObserver<FTPFile[]>()
														{
															@Override public void onSubscribe(Disposable d)
															{
																Logs.v("onSubscribe()____: " + d);
															}

															@Override public void onSuccess(FTPFile[] ftpFiles)
															{
																Logs.v("onSuccess()____: " + ftpFiles);
															}

															@Override public void onError(Throwable e)
															{
																Logs.v("onError()____: " + e);
															}
														});
													}
												}
											}, new SingleObserver<FTPFile[]>()
											{
												@Override public void onSubscribe(Disposable d)
												{
													Logs.v("onSubscribe()____: " + d);
												}

												@Override public void onSuccess(FTPFile[] ftpFiles)
												{
													Logs.v("onSuccess()____: " + ftpFiles);
												}

												@Override public void onError(Throwable e)
												{
													Logs.v("onError()____: " +e);
												}
											});
										}
									}
								}, new SingleObserver<FTPFile[]>()
								{
									@Override public void onSubscribe(Disposable d)
									{
										Logs.v("onSubscribe()____: " + d);
									}

									@Override public void onSuccess(FTPFile[] ftpFiles)
									{
										Logs.v("onSuccess()____: " + ftpFiles);
									}

									@Override public void onError(Throwable e)
									{
										Logs.v("onError()____: " + e);
									}
								});
							}
						}
					}, new SingleObserver<FTPFile[]>()
					{
						@Override public void onSubscribe(Disposable d)
						{
							Logs.v("onSubscribe()____: " + d);
						}

						@Override public void onSuccess(FTPFile[] ftpFiles)
						{
							Logs.v("onSuccess()____: " + ftpFiles);
						}

						@Override public void onError(Throwable e)
						{
							Logs.v("onError()____: " + e);
						}
					});
				}
			}
		}, new SingleObserver<FTPFile[]>()
		{
			@Override public void onSubscribe(Disposable d)
			{
				Logs.v("onSubscribe()____: " + d);
			}

			@Override public void onSuccess(FTPFile[] ftpFiles)
			{
				Logs.v("onSuccess()____: " + ftpFiles);
			}

			@Override public void onError(Throwable e)
			{
				Logs.v("onError()____: " + e);
			}
		});
	}

	/**
	 * The flag is raised before the client is cancelled, so callbacks fired by the cancellation
	 * already see it and stop their chains.
	 */
	private void fileManager_CancelFileOperation()
	{
		doFileOperationCancel = true;
		FtpClient.getIntstance().cancelOperation();
		fileManager_ClearBatchList();
	}

	/**
	 * On success, entries are read from the client's last listing, wrapped as DashcamFile, sorted
	 * by date and appended to a list by file type, not by folder. Because they are appended, each
	 * list fills across the five folders in folder order. The handler gets both FTP_COMPLETE, even
	 * when the listing is empty, and FTP_ERROR; other codes do not reach it.
	 */
	private void fileManager_DiscoverFiles(final String path, final Ftp_Handler handler, final SingleObserver<FTPFile[]> singleObserver)
	{
		final FtpClient client = FtpClient.getIntstance();
		client.listResources(path, new Ftp_Handler()
		{
			@Override
			public void onResult(FTP_INFO info, Object errOrResposnse)
			{
				switch(info)
				{
					case FTP_COMPLETE :
					{
						// The client keeps only its latest listing, so it has to be read here,
						// before another listing replaces it.
						FTPFile[] list =  client.resourceList();
						ArrayList<DashcamFile> out = new ArrayList<>();
						if(list != null && list.length > 0)
						{

							for(FTPFile f : list)
							{
								// An entry whose construction throws is logged and skipped, so one
								// bad entry does not lose the rest of the folder.
								try
								{
									DashcamFile dashFile = new DashcamFile(f, path, deviceName);
									out.add(dashFile);
								}
								catch(Exception e)
								{
									Logs.e(TAG, "Exception while discovering files , ", e);
								}

							}


							Collections.sort(out, new Comparator<DashcamFile>()
							{
								@Override
								public int compare(DashcamFile dashcamFile, DashcamFile t1)
								{
									return dashcamFile.getFileNSDate().compareTo(t1.getFileNSDate());
								}
							});

							/* File types: 0 thumb, 1 video, 2 event, 3 crash, 4 shock, 5 image */
							for (DashcamFile file:out){

								// A type value outside 0 to 5 matches no case and the entry is
								// dropped.
								switch (file.getFileType()){
									case 1:
										mutableVideoFiles.add(file);
										break;
									case 5:
										mutableImageFiles.add(file);
										break;
									case 2:
										mutableEventFiles.add(file);
										break;
									case 4:
										mutableShockFiles.add(file);
										break;
									case 3:
										mutableCrashFiles.add(file);
										break;
									case 0:
										mutableThumbFiles.add(file);
										break;
								}

							}

						}

						if(handler != null)
						{
								handler.onResult(info, errOrResposnse);
						}
					}
						break;

					case FTP_ERROR :
					{
						if(handler != null)
						{
							handler.onResult(info, errOrResposnse);
						}
					}
						break;

					default :
						break;
				}
			}
		});
	}

	/**
	 * A null local path makes the client keep the download in memory, read back through
	 * resourceData(). Errors and progress return without an event, and a decoded bitmap or a
	 * decode failure is reported through EventBus.
	 */
	public void fileManager_DownloadScreennailImage()
	{
		final FtpClient client = FtpClient.getIntstance();
		if(D)
			Logs.v(TAG, "Downloading screennail file --> //tmps");
		client.getFile(null, "//tmps", new Ftp_Handler()
		{

			@Override public void onResult(FTP_INFO info, Object errOrResposnse)
			{
				if(info == FTP_INFO.FTP_ERROR)
				{
					return;
				}
				else if(info == FTP_INFO.FTP_PROGRESS)
				{
					return;
				}
				else
				{
					if(doFileOperationCancel)
					{
						return;
					}
				}

				// A decode that fails returns null, which is turned into the FAIL event below.
				Bitmap bitmap = BitmapFactory.decodeByteArray(client.resourceData(), 0, client.resourceData().length);
				if(bitmap != null)
				{
					if(D)
						Logs.v(TAG, "Download complete(screennail file)");
					EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_THUMB_DOWNLOAD_COMPLETE, bitmap));
				}
				else
				{
					if(D)
						Logs.v(TAG, "Download fails(screennail file)");
					EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_THUMB_DOWNLOAD_FAIL));
				}
			}
		});
	}

	/**
	 * Starts the sequential thumbnail chain at index 0, or reports discovery done at once when
	 * there are no thumbnails.
	 */
	private void downloadThumbnailFiles()
	{
		if(mutableThumbFiles.size() != 0){
			indexThumbFile = 0;
			downloadThumbFile(mutableThumbFiles.get(0));
		}else {
			EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DISCOVER_DONE));
		}
	}

	/**
	 * Fetches one thumbnail and then moves on to the next index, either directly or from the FTP
	 * callback, so only one thumbnail transfer is active at a time. If the UUID is already
	 * recorded as cached, the PNG is read from the cache folder instead of over FTP.
	 */
	private void downloadThumbFile(final DashcamFile f){
		final FtpClient client = FtpClient.getIntstance();
		if(D)
			Logs.v(TAG, "00000000Downloading thumb file : "+f.getFileURL()+" thumbnailLanght "+  BaseActivity.thumbnailStrings.size());

        if(BaseActivity.thumbnailStrings.contains(f.getFileUUID())){
			Logs.v(TAG, "00000000FileExist "+f.getFileURL());

			Bitmap bitmap =null;
			try {
				Log.d("000000fileSaved" , f.getFileUUID());
				// The cache file is named by the UUID, matching the name used when it was written.
				File m = new File(dir.getAbsolutePath() , f.getFileUUID());
				FileInputStream in = new FileInputStream(m);
				 bitmap= BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if (bitmap != null) {
			Logs.v(TAG, "00000000Img!=null ");

			// The thumbnail shares its file name with its media file, so the name lookup finds the
			// media entry that should show the image.
			DashcamFile ff = getFileByName(f.getFileName());
			if (ff != null) {
				Logs.v(TAG, "00000000f!=null ");

				ff.setThumbImage(bitmap);
				EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DID_UPDATE_THUMBNAIL, ff));
			}
		}

			client.releaseBuffers();

			// The cached path advances whether or not the bitmap could be read, so a missing or
			// unreadable cache file just leaves that entry without an image.
			indexThumbFile++;
			if(indexThumbFile < mutableThumbFiles.size())
			{
				DashcamFile nextthmb = mutableThumbFiles.get(indexThumbFile);
				if(D) Logs.v(TAG, "indexThumbFile: " + indexThumbFile);
				if(indexThumbFile==2){
					Logs.v("Dummy");
				}
				downloadThumbFile(nextthmb);
			}else {
				if(D)
					Logs.v(TAG, "All thumbnails downloaded");
				EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DISCOVER_DONE));
			}

		} else {
			Logs.v(TAG, "00000000FileDosentExist "+f.getFileURL());

			// Not cached: the thumbnail is downloaded into memory (null local path) and decoded
			// from the client's buffer.
			client.getFile(null, f.getFileURL(), new Ftp_Handler()
			{

				@Override
				public void onResult(FTP_INFO info, Object errOrResposnse)
				{
					// On cancel the thumbnail chain stops here, and DISCOVER_DONE is not posted
					// for this discovery. On error the thumbnail is skipped and the chain goes on.
					if(info == FTP_INFO.FTP_ERROR)
					{

						client.releaseBuffers();
						if(doFileOperationCancel)
						{
							return;
						}
						indexThumbFile++;
						if(indexThumbFile < mutableThumbFiles.size())
						{
							downloadThumbFile(mutableThumbFiles.get(indexThumbFile));
						}
						else
						{
							EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DISCOVER_DONE));
						}
						return;
					}
					else if(info == FTP_INFO.FTP_PROGRESS)
					{
						return;
					}
					else
					{
						if(doFileOperationCancel)
						{
							client.releaseBuffers();
							return;
						}
					}

					// Only FTP_COMPLETE without a cancel reaches this point; progress and error
					// returned above.
					Bitmap bitmap = BitmapFactory.decodeByteArray(client.resourceData(), 0, client.resourceData().length);
					if(bitmap != null)
					{
						Logs.v(TAG, "00000000Img!=null ");

						// Saves the decoded image to the disk cache so later discoveries take the
						// cached path.
						downloadThumbnailFileInCache(f, bitmap);

						DashcamFile ff = getFileByName(f.getFileName());
						if(ff != null)
						{
							Logs.v(TAG, "00000000f!=null ");

							ff.setThumbImage(bitmap);

							EventBus.getDefault()
									.post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DID_UPDATE_THUMBNAIL, ff));
						}

					}

					// Buffers are released before the next thumbnail starts, since the next
					// getFile reuses the same client.
					client.releaseBuffers();

					indexThumbFile++;
					if(indexThumbFile < mutableThumbFiles.size())
					{
						DashcamFile nextthmb = mutableThumbFiles.get(indexThumbFile);
						if(D) Logs.v(TAG, "indexThumbFile: " + indexThumbFile);
						if(indexThumbFile==2){
							Logs.v("Dummy");
						}
						downloadThumbFile(nextthmb);
					}else {
						if(D)
							Logs.v(TAG, "All thumbnails downloaded");
						EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DISCOVER_DONE));
					}
				}
			});
		}

	}

	/**
	 * The write is posted to a Handler on the calling thread's looper, so it runs after the
	 * current callback returns. The UUID is recorded in BaseActivity.thumbnailStrings only after
	 * compress has run without an IOException, which makes later lookups treat it as cached.
	 */
	private void downloadThumbnailFileInCache(final DashcamFile f , final Bitmap bitmap) {

		Log.d("DashcamRCFile","000000downloadThumbnailStarted");
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {@Override public void run() {

		
	
		if (!dir.exists()){
			// Creates the single cache folder on first use; the parent cache directory already
			// exists.
			dir.mkdir();
		}
		Log.d("000000downloadThumbnail",dir.getAbsolutePath());
		try {
			fos = new FileOutputStream(dir.getAbsolutePath()+"/"+f.getFileUUID());
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			Log.d("000000downloadThumbnail",f.getFileUUID());

			BaseActivity.thumbnailStrings.add(f.getFileUUID());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		}
		});

	}
	/**
	 * Reads a cached thumbnail by UUID name; returns null when the file is absent or cannot be
	 * decoded.
	 */
	private Bitmap openCacheThumbnail(String s) {
		Bitmap bitmap =null;
		try {
			Log.d("000000fileSaved" , s);
			
			File m = new File(dir.getAbsolutePath(), s);
			 bitmap = BitmapFactory.decodeStream(new FileInputStream(m));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		  return bitmap;
	}

	/**
	 * Returns the first media file with this exact name, searching crash, shock, video, event,
	 * then image; thumbnails are never returned.
	 */
	private DashcamFile getFileByName(String name)
	{
		for(DashcamFile f : mutableCrashFiles)
		{
			if(f.getFileName().equals(name))
			{
				return f;
			}
		}
		for(DashcamFile f : mutableShockFiles)
		{
			if(f.getFileName().equals(name))
			{
				return f;
			}
		}
		for(DashcamFile f : mutableVideoFiles)
		{
			if(f.getFileName().equals(name))
			{
				return f;
			}
		}
		for(DashcamFile f : mutableEventFiles)
		{
			if(f.getFileName().equals(name))
			{
				return f;
			}
		}
		for(DashcamFile f : mutableImageFiles)
		{
			if(f.getFileName().equals(name))
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * Searches in the order crash, shock, video, event, image, which sets batch order. Example:
	 * with one selected video and one selected crash file, the crash file is handled first.
	 */
	private DashcamFile getNextFileFromBatch()
	{
		for(DashcamFile f : mutableCrashFiles)
		{
			if(f.isSelected)
			{
				return f;
			}
		}
		for(DashcamFile f : mutableShockFiles)
		{
			if(f.isSelected)
			{
				return f;
			}
		}
		for(DashcamFile f : mutableVideoFiles)
		{
			if(f.isSelected)
			{
				return f;
			}
		}
		for(DashcamFile f : mutableEventFiles)
		{
			if(f.isSelected)
			{
				return f;
			}
		}
		for(DashcamFile f : mutableImageFiles)
		{
			if(f.isSelected)
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * Finds the thumbnail whose name equals the media file's name; null when there is none.
	 */
	private DashcamFile getThumbnailByName(String name)
	{
		for(DashcamFile f : mutableThumbFiles)
		{
			if(f.getFileName().equals(name))
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * Clears selection and download state on every media file; thumbnails keep their flags.
	 */
	private void fileManager_ClearBatchList()
	{
		for(DashcamFile f : mutableCrashFiles)
		{
			f.isSelected = false;
			f.isDownloading = false;
		}

		for(DashcamFile f : mutableShockFiles)
		{
			f.isSelected = false;
			f.isDownloading = false;
		}

		for(DashcamFile f : mutableVideoFiles)
		{
			f.isDownloading = false;
			f.isSelected = false;
		}

		for(DashcamFile f : mutableEventFiles)
		{
			f.isDownloading = false;
			f.isSelected = false;
		}

		for(DashcamFile f : mutableImageFiles)
		{
			f.isDownloading = false;
			f.isSelected = false;
		}
	}

	/**
	 * Selecting also clears isDownloading, so the chosen files start from a clean state for the
	 * next batch.
	 */
	private void fileManager_SelectBatchList(int mode)
	{

		switch(mode)
		{
			case 1 :
			{

				for(DashcamFile f : mutableVideoFiles)
				{
					f.isDownloading = false;
					f.isSelected = true;
				}
			}
				break;

			case 2 :
			{

				for(DashcamFile f : mutableEventFiles)
				{
					f.isDownloading = false;
					f.isSelected = true;
				}
			}
				break;

			case 3 :
			{
				for(DashcamFile f : mutableCrashFiles)
				{
					f.isSelected = true;
					f.isDownloading = false;
				}
			}
				break;

			case 4 :
			{
				for(DashcamFile f : mutableShockFiles)
				{
					f.isSelected = true;
					f.isDownloading = false;
				}
			}
				break;

			case 5 :
			{
				for(DashcamFile f : mutableImageFiles)
				{
					f.isDownloading = false;
					f.isSelected = true;
				}
			}
				break;

			default :
			{
				for(DashcamFile f : mutableCrashFiles)
				{
					f.isSelected = true;
					f.isDownloading = false;
				}

				for(DashcamFile f : mutableShockFiles)
				{
					f.isSelected = true;
					f.isDownloading = false;
				}

				for(DashcamFile f : mutableVideoFiles)
				{
					f.isDownloading = false;
					f.isSelected = true;
				}

				for(DashcamFile f : mutableEventFiles)
				{
					f.isDownloading = false;
					f.isSelected = true;
				}

				for(DashcamFile f : mutableImageFiles)
				{
					f.isDownloading = false;
					f.isSelected = true;
				}
			}
				break;
		}
	}

	/**
	 * Removes the file from every list, thumbnails included; each remove uses equals and affects
	 * at most the first match, and failures are swallowed.
	 */
	private void removeFileFromList(DashcamFile file)
	{

		try
		{
			mutableImageFiles.remove(file);
		}
		catch(Exception e)
		{

		}

		try
		{
			mutableShockFiles.remove(file);
		}
		catch(Exception e)
		{

		}

		try
		{
			mutableCrashFiles.remove(file);
		}
		catch(Exception e)
		{

		}

		try
		{
			mutableEventFiles.remove(file);
		}
		catch(Exception e)
		{

		}

		try
		{
			mutableVideoFiles.remove(file);
		}
		catch(Exception e)
		{

		}

		try
		{
			mutableThumbFiles.remove(file);
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * Marks the file downloading, prepares its cache file and fetches it to its local path. Every
	 * callback checks cancel first: a cancel resets the file's state and posts DID_UPDATE without
	 * calling the handler, which is what ends a batch download chain.
	 */
	private void fileManager_DoFileDownload(final DashcamFile dFile, final Ftp_Handler handler)
	{
		final FtpClient client = FtpClient.getIntstance();
		if(D)
			Logs.v(TAG, "Downloading  file : " + dFile + " ,path: " + dFile.getFileURL());
		dFile.isDownloading = true;
		downloadedSize = 0;
		dFile.createCacheFile();
		client.getFile(dFile.getFilePath(), dFile.getFileURL(), new Ftp_Handler()
		{

			@Override public void onResult(FTP_INFO info, Object error_or_progress)
			{

				if(doFileOperationCancel)
				{
					dFile.isSelected = false;
					dFile.isDownloading = false;
					dFile.downloadProgress = 0;
					client.releaseBuffers();
					EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DID_UPDATE, dFile));
					return;
				}

				switch(info)
				{
					// On error, the file is unselected so batch selection moves past it, and the
					// handler is still called so a batch carries on with the next file.
					case FTP_ERROR :
					{
						dFile.isSelected = false;
						dFile.isDownloading = false;
						dFile.downloadProgress = 0;
						EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DID_FAIL_TO_DOWNLOAD, dFile));
						client.releaseBuffers();
						if(handler != null)
						{
							handler.onResult(info, error_or_progress);
						}
					}
						break;

					case FTP_COMPLETE :
					{
						dFile.isSelected = false;
						dFile.isDownloading = false;
						dFile.downloadProgress = 0;
						// The finished data is written through generateFile; buffers are released
						// and the handler called only from its completion callback, after the data
						// has been consumed.
						dFile.generateFile(client.resourceData(), new CompletationHandler()
						{
							@Override
							public void onTaskCompleted(Object result) {
								EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DID_DOWNLOAD, dFile));
								client.releaseBuffers();
								if(handler != null) {
									handler.onResult(info, error_or_progress);
								}
							}
						});
					}
						break;

					case FTP_PROGRESS :
					{
						downloadedSize = client.resourceSize();

						if(downloadedSize != 0)
						{
							if(D)
								Logs.v(TAG, "downloadedSize: " + downloadedSize + "  total_fileSize: " + dFile.getFileSizeInBytes());
							// Progress is a fraction of the expected size, and an event is posted
							// only when the whole percent changes. Example: 123,456 of 1,000,000
							// bytes gives 12; 125,000 still gives 12 and posts nothing; 130,000
							// gives 13 and posts.
							float newProgress = (float)(downloadedSize * 1.0 / dFile.getFileSizeInBytes());
							int oldProgressInt = (int)(dFile.downloadProgress * 100);
							int newProgressInt = (int)(newProgress * 100);
							if(oldProgressInt != newProgressInt)
							{

								dFile.downloadProgress = newProgress;
								dFile.downloadSize = downloadedSize;
								EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DID_UPDATE, dFile));
							}
						}
					}
						break;

					default :
						break;
				}
			}
		});
	}

	private void fileManager_DoFileDelete(DashcamFile file, Reload_Handler handler)
	{
		String fileUrl = file.getFileURL();
		fileManager_DoFileDeleteWitPath(fileUrl, handler);
	}

	/**
	 * Error and completion both call the handler with the callback object's text, or null when
	 * there is none; callers treat a non-null value as a failure.
	 */
	private void fileManager_DoFileDeleteWitPath(String fileUrl, final Reload_Handler handler)
	{
		if(D)
			Logs.v(TAG, "fileManager_DoFileDeleteWitPath()__________Delete remote file : " + fileUrl);
		FtpClient fc = FtpClient.getIntstance();
		fc.delFile(fileUrl, new Ftp_Handler()
		{
			@Override public void onResult(FTP_INFO info, Object errOrResposnse)
			{
				switch(info)
				{
					case FTP_ERROR :
					case FTP_COMPLETE :
					{
						if(handler != null)
						{
							handler.onResult(errOrResposnse != null ? errOrResposnse.toString() : null);
						}
					}
						break;

					default :
						break;
				}
			}
		});
	}

	/**
	 * If cancel is set, this returns without calling the handler, which ends a batch delete.
	 * Otherwise the media file is deleted first, then its thumbnail if one exists; the lists are
	 * updated and DID_DELETE posted only after those deletes, and the thumbnail delete's result is
	 * not checked.
	 */
	private void fileManager_DoFileDeleteWithThumbnail(final DashcamFile f, final Reload_Handler handler)
	{
		if(doFileOperationCancel)
		{
			return;
		}
		deleteFilePending = true;
		final DashcamFile thumb = getThumbnailByName(f.getFileName());
		fileManager_DoFileDelete(f, new Reload_Handler()
		{
			@Override public void onResult(String error)
			{
				deleteFilePending = false;
				// A failed delete still unselects the file, so a batch delete moves to the next
				// file instead of retrying this one.
				if(error != null)
				{
					f.isSelected = false;
					if(handler != null)
					{
						handler.onResult(error);
					}
					EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DID_FAIL_TO_DELETE, f));
				}
				else
				{
					if(D)
						Logs.v(TAG, "File deleted");
					if(thumb == null)
					{
						f.isSelected = false;
						removeFileFromList(f);
						EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DID_DELETE, f));
						if(handler != null)
						{
							handler.onResult(error);
						}
					}
					else
					{
						fileManager_DoFileDelete(thumb, new Reload_Handler()
						{
							@Override public void onResult(String msg)
							{
								f.isSelected = false;
								removeFileFromList(f);
								removeFileFromList(thumb);
								if(D)
									Logs.v(TAG, "Thumbnail file deleted");
								EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DID_DELETE, f));
								if(handler != null)
								{
									handler.onResult(msg);
								}
							}
						});
					}
				}
			}
		});
	}

	/* Batch file operations */
	private void fileManager_DoBatchDownload()
	{
		if(D)
			Logs.v(TAG, "fileManager_DoBatchDownload()");
		DashcamFile next = getNextFileFromBatch();
		if(next != null)
		{
			this.fileManager_DoFileDownload(next, new Ftp_Handler()
			{
				@Override public void onResult(FTP_INFO info, Object errOrResposnse)
				{
					fileManager_DoBatchDownload();
				}
			});
		}
	}

	/**
	 * Deletes selected files one at a time through the same callback recursion; when none remain,
	 * the card is reloaded, status refreshed, the pending flag cleared and BATCH_DONE posted.
	 */
	private void fileManager_DoBatchDelete()
	{
		DashcamFile next = getNextFileFromBatch();
		if(next != null)
		{
			fileManager_DoFileDeleteWithThumbnail(next, new Reload_Handler()
			{
				@Override public void onResult(String error)
				{
					fileManager_DoBatchDelete();
				}
			});
		}
		else
		{
			/* After the last file is deleted, reload the card and refresh the status */
			rcCard.send_REQ_CardReload(new Reload_Handler()
			{
				@Override public void onResult(String msg)
				{
					rcCard.send_GET_GlobalStatus();
					deleteBatchPending = false;
					EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_FILE_DELETE_BATCH_DONE));
				}
			});
		}
	}
}
