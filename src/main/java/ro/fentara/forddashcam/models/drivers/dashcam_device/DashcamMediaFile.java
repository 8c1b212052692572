/*
 * Represents one dashcam media file, either a file already in the device album or a descriptor
 * from the DVR, and derives its short name, size label, type code and preview. A static cache list
 * is shared by the static methods: initializeMediaFileManager and retriveMediaFiles fill it from
 * retrieveAllAlbumLocalFiles, saveToMediaLibrary adds to it, deleteMediaFile and
 * deleteSelectedFiles remove from it, and retriveMediaFileForDashcamFile matches DVR files against
 * it. Folder helpers build and create the album directories under DCIM. Previews come
 * synchronously from getThumbnailImage, which needs fileType set first.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.dashcam_media_file.ProgressCallback;
import ro.fentara.forddashcam.models.drivers.dashcam_media_file.ResultCallback;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;
import ro.fentara.forddashcam.utils.file_util.File_Utils;
import ro.fentara.forddashcam.utils.image_util.BitmapManager;

/**
 * A instance for a local file on executing device already exists on DVR.
 */
public class DashcamMediaFile implements Comparable<DashcamMediaFile> {

    /**
     * Shared by every instance and static method; setDashcamFilesCache and retriveMediaFiles can
     * replace it wholesale, so lists obtained earlier may no longer be the cache.
     */
    private static ArrayList<DashcamMediaFile> cache = new ArrayList<>();
    private File localFile = null;
    /**
     * Set by the DVR constructor, or attached later by retriveMediaFileForDashcamFile when a
     * cached local file matches.
     */
    private DashcamFile dvrFile = null;

    private String dashcamName = null;
    private String localFileName = null;
    private String remoteFileName = null;
    private Date fileDate = null;
    private long fileSizeInBytes = 0;
    private String fileSizeString = "---";
    /**
     * Stays 6 until a constructor derives a type.
     */
    private int fileType = 6;
    /*      0 (thumbnail),
            1 (video), 2 (event),
            3 (crash), 4 (park),
            5 (image),
            6 (not defined)       */
    private Bitmap thumbPreview = null;
    /**
     * Holds the file path when the preview is not a decoded bitmap, that is for types 0 to 4.
     */
    private String thumbPreview1 = null;
    private String localFilePath = null;

    private boolean isSaved = false;
    private boolean isSelected = false;
    private String fileHour = null;
    private String formatedFileDate = null;

    private static final String MEDIA_ALBUM_ROOT_FOLDER_NAME = "Ford DashCam";
    private static final String MEDIA_SNAPSHOTS_FOLDER_NAME = "Snapshots";
    private static final String MEDIA_EVENTS_FOLDER_NAME = "Events";
    private static final String MEDIA_PARK_FOLDER_NAME = "Parking";
    private static final String MEDIA_CRASH_FOLDER_NAME = "Crash";
    private static final String MEDIA_VIDEO_FOLDER_NAME = "Video";

    /**
     * Gates the verbose cache logging in the static loaders.
     */
    private static final boolean D = true;
    private static final String TAG = "DashcamMediaFile";


    public DashcamMediaFile(File file) {
        localFile = file;
        localFileName = file.getName();
        // Comes from the modification time, which the DVR constructor stamps on downloaded copies.
        fileDate = new Date(file.lastModified());
        fileSizeInBytes = file.length();
        // The name must contain a dot and at least one underscore, or this substring and
        // splitName[1] throw; the extension keeps its dot, e.g. ".THM".
        String fileExtension = file.getName().substring(file.getName().lastIndexOf("."), file.getName().length());
        String[] splitName = localFileName.split("_");

        // Keeps the first two underscore pieces, so "CAM_0001_video.mp4" becomes "CAM_0001".
        remoteFileName = splitName[0] + "_" + splitName[1];
        // Integer division rounds down: 500,000 bytes is under 1,048,576 and shows "488 KB", while
        // 1,500,000 bytes shows "1 MB".
        if (fileSizeInBytes < (1 * 1024 * 1024)) {
            fileSizeString = String.valueOf(fileSizeInBytes / (1024)) + " KB";
        } else {
            fileSizeString = String.valueOf(fileSizeInBytes / (1024 * 1024)) + " MB";
        }
        localFilePath = file.getPath();
        if (!file.isDirectory() && file.exists()) {
            isSaved = true;
            // The extension wins over the name; otherwise the checks run in order and the last
            // match wins, so a name with both "crash" and "event" gets 2, and a name with none
            // stays 6.
            if (fileExtension.toLowerCase().contains("thm")) {
                fileType = 0;
            } else {
                if (localFileName.toLowerCase().contains("video"))
                    fileType = 1;
                if (localFileName.toLowerCase().contains("crash"))
                    fileType = 3;
                if (localFileName.toLowerCase().contains("event"))
                    fileType = 2;
                if (localFileName.toLowerCase().contains("park"))
                    fileType = 4;
                if (localFileName.toLowerCase().contains("image"))
                    fileType = 5;
            }
            // Runs after the type is set because getThumbnailImage reads fileType; the callback
            // fires before this call returns, so the preview fields are filled when the
            // constructor ends.
            getThumbnailImage(localFilePath, new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object response) {
                    if(response!=null && response instanceof Bitmap)
                        thumbPreview = (Bitmap) response;
                    else if(response!=null && response instanceof String)
                        thumbPreview1 = (String) response;
                }
            });

        }
        isSelected = false;

    }

    public DashcamMediaFile(DashcamFile dvrFile) {
        this.dvrFile = dvrFile;
        dashcamName = dvrFile.getDashcamName();
        remoteFileName = dvrFile.getFileName();
        fileSizeInBytes = dvrFile.getFileSizeInBytes();
        fileDate = dvrFile.getFileNSDate();
        fileType = dvrFile.getFileType();
        fileHour = dvrFile.getFileHour();
        localFilePath =dvrFile.getFilePath();
        formatedFileDate = dvrFile.getFileDate();

        if (fileSizeInBytes < (1 * 1024 * 1024)) {
            fileSizeString = String.valueOf(fileSizeInBytes / (1024)) + " KB";
        } else {
            fileSizeString = String.valueOf(fileSizeInBytes / (1024 * 1024)) + " MB";
        }

        String fileExtension = dvrFile.getFileNameWithExtension().substring(dvrFile.getFileNameWithExtension().lastIndexOf("."), dvrFile.getFileNameWithExtension().length());
        File file = new File(localFilePath);
        // Stamps the local copy with the DVR date so that a later File-based constructor, which
        // reads lastModified, reports the same date; on a missing file this just returns false.
        file.setLastModified(dvrFile.getFileNSDate().getTime());
        // The type is re-derived from the name only when the local copy exists; otherwise the
        // DVR's type code is kept.
        if (!file.isDirectory() && file.exists()) {
            isSaved = true;
            if (fileExtension.toLowerCase().contains("thm")) {
                fileType = 0;
            } else {
                if (remoteFileName.toLowerCase().contains("video"))
                    fileType = 1;
                if (remoteFileName.toLowerCase().contains("crash"))
                    fileType = 3;
                if (remoteFileName.toLowerCase().contains("event"))
                    fileType = 2;
                if (remoteFileName.toLowerCase().contains("park"))
                    fileType = 4;
                if (remoteFileName.toLowerCase().contains("image"))
                    fileType = 5;
            }
            getThumbnailImage(localFilePath, new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object response) {
                    if(response!=null && response instanceof Bitmap)
                        thumbPreview = (Bitmap) response;
                    else if(response!=null && response instanceof String)
                        thumbPreview1 = (String) response;
                }
            });

        }

        // Taken from the last segment of the local path, not from the DVR name.
        localFileName = file.getName();
        isSelected = false;
    }

    public String getFileName() {
        return localFileName;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    public long getFileSizeInBytes() {
        return fileSizeInBytes;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public boolean isSelected() {
        return isSelected;
    }


    public Date getFileDate() {
        return fileDate;
    }

    public String getFormatedFileDate() {
        // Formats only when the DVR constructor didn't already supply a string; a missing date
        // yields "N/A".
        if (formatedFileDate == null) {
            if (fileDate != null) {
                SimpleDateFormat format =
                        new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                formatedFileDate = format.format(fileDate);
            } else formatedFileDate = "N/A";
        }
        return formatedFileDate;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public int getFileType() {
        return fileType;
    }

    public String getFriendlySize() {
        return fileSizeString;
    }

    public String getFileHour() {
        if (fileHour == null) {
            if (fileDate != null) {
                // "HH" is a 24-hour clock, so 14:05 shows as "14:05".
                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
                fileHour = format.format(fileDate);
            } else {
                fileHour = "N/A";
            }
        }
        return fileHour;
    }

    /**
     * deleteSelectedFiles reads this flag to pick which cached files to delete.
     */
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DashcamMediaFile: start >>>>>>>>>>>>>>> \n");
        sb.append("localFileName     : " + localFileName + "\n");
        sb.append("remoteFileName    : " + remoteFileName + "\n");
        sb.append("fileDate          : " + fileDate + "\n");
        sb.append("fileSizeInBytes   : " + fileSizeInBytes + "\n");
        sb.append("fileType          : " + fileType + "\n");
        sb.append("localFilePath     : " + localFilePath + "\n");
        sb.append("isSaved           : " + isSaved + "\n");
        sb.append("isSelected        : " + isSelected + "\n");
        sb.append("fileSizeInBytes   : " + fileSizeInBytes + "\n");
        sb.append("end: <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< \n\n");


        return sb.toString();
    }


    @Override
    public int compareTo(DashcamMediaFile another) {
        // Ascending by date; if either date is null the pair counts as equal.
        if (fileDate != null && another.getFileDate() != null)
            return fileDate.compareTo(another.getFileDate());
        else return 0;
    }


    /**
     * Bitmap preview, set only for type 5; assetPreview1 holds the path for other types.
     */
    public Bitmap assetPreview() {
        return thumbPreview;
    }

    public String assetPreview1() {
        return thumbPreview1;
    }


    /**
     * Save file to the persistent media library on device.
     */
    public void saveToMediaLibrary(final ResultCallback callback) {

        Exception ex = null;

        // Drops the first cached entry with the same name and size so this instance replaces it;
        // breaking right after remove is needed because continuing a for-each over a just-modified
        // list throws ConcurrentModificationException.
        for (DashcamMediaFile media : cache) {
            if (media.getFileName().equals(localFileName) && media.getFileSizeInBytes() == fileSizeInBytes) {
                cache.remove(media);
                break;
            }
        }
        // Success means only that a file exists at localFilePath; the callback then gets null,
        // otherwise an exception.
        isSaved = (new File(localFilePath)).exists();
        if (!isSaved) {
            ex = new Exception("Fail To Save!");
        } else {
            localFile = new File(localFilePath);

            getThumbnailImage(localFilePath, new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object response) {
                    if(response!=null && response instanceof Bitmap)
                        thumbPreview = (Bitmap) response;
                    else if(response!=null && response instanceof String)
                        thumbPreview1 = (String) response;
                }
            });
            // After caching, the media scanner is asked to index the file so it appears in the
            // device's media store.
            cache.add(this);
            refreshMediaScannerforNewFile(localFile);
        }
        if (callback != null) {
            callback.onTaskCompleted(ex);
        }
    }

    public static void setDashcamFilesCache(ArrayList<DashcamMediaFile> assets) {
        // Stores the given list itself, so later changes through either reference affect both.
        cache = assets;
    }

    public static void initializeMediaFileManager(ProgressCallback progressCallback) {
        Logs.i(TAG, "initializeMediaFileManager");
        // A non-empty cache only signals completion with a null progress value.
        if (cache != null && !cache.isEmpty()) {
            if (progressCallback != null) {
                progressCallback.onProgress(null);
            }
            Logs.w(TAG, "cache is alreay initialyzed with size: " + cache.size());
        } else {
            // Scanning happens only when a progress callback is given; with null the cache is left
            // empty.
            cache = new ArrayList<>();
            if (progressCallback != null) {
                if (D) Logs.i(TAG, "Created cache object 1 !!!!");

                List<File> dvrFiles = DashcamMediaFile.retrieveAllAlbumLocalFiles();
                if (dvrFiles != null && !dvrFiles.isEmpty()) {
                    int lengt = dvrFiles.size();
                    for (int i = 0; i < lengt; i++) {
                        File dv = dvrFiles.get(i);
                        // Progress is the percentage before each file: four files report 0, 25,
                        // 50, 75, then null marks the end.
                        int fileProgress = (i * 100) / lengt;
                        DashcamMediaFile asset = new DashcamMediaFile(dv);
                        cache.add(asset);
                        if (D) Logs.v(TAG, "Local DashcamMediaFile added in cache list: " + asset);
                        progressCallback.onProgress(fileProgress);
                    }
                }
                // Sorted oldest first through compareTo.
                Collections.sort(cache);
                progressCallback.onProgress(null);
            }
        }
    }


    public static void retriveMediaFiles(final CompletationHandler callback) {
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                List<File> dvrFiles = retrieveAllAlbumLocalFiles();
                if (dvrFiles != null && !dvrFiles.isEmpty()) {
                    // The cache is replaced only when files were found; otherwise the existing
                    // list is sorted and handed back.
                    cache = new ArrayList<>();
                    if (D) Logs.i(TAG, "Created cache object 2 !!!!");
                    for (File file : dvrFiles) {
                        DashcamMediaFile media = new DashcamMediaFile(file);
                        cache.add(media);
                        if (D) Logs.v(TAG, "Local DashcamMediaFile retrieved and  in cache list: " + media);
                    }
                }
                Collections.sort(cache);
                if (callback != null) {
                    // Callers receive a read-only view of the live list, so later cache changes
                    // show through it.
                    callback.onTaskCompleted(Collections.unmodifiableList(cache));
                }
            }
        });
    }

    public static void resetMediaFilesCache() {
        // Clears in place, which also empties any list passed to setDashcamFilesCache and any view
        // handed out earlier.
        if (cache != null) cache.clear();
    }

    /**
     * Looks exactly one level below the album root: files directly in the root, deeper nesting and
     * hidden files are ignored.
     */
    public static List<File> retrieveAllAlbumLocalFiles() {
        List<File> dvrFiles = new ArrayList<>();
        File mediaFolder = DashcamMediaFile.getMediaAlbumRootFolder();
        // A missing or uncreatable root gives an empty list.
        File[] subFolders = mediaFolder != null ? mediaFolder.listFiles() : null;
        if (subFolders != null) {
            for (File folder : subFolders) {
                if (folder.isDirectory() && folder.exists()) {
                    File[] files = folder.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile() && file.exists() && !file.isHidden())
                                dvrFiles.add(file);
                        }
                    }
                }
            }


        }
        return Collections.unmodifiableList(dvrFiles);
    }


    public static DashcamMediaFile retriveMediaFileForDashcamFile(DashcamFile dvrFile) {
        String dvrFileName = dvrFile.getFileName();
        Date dvrFileDate = dvrFile.getFileNSDate();
        long dvrFileSize = dvrFile.getFileSizeInBytes();
        String localGenFileName = dvrFile.getLocalGeneratedFileName();
        // The generated name must have at least three underscore-separated parts or this indexing
        // throws.
        String[] splitLocalFileName = localGenFileName.split("_");
        String deviceName = splitLocalFileName[0];
        String folderName = splitLocalFileName[1];
        String miniFileName = splitLocalFileName[2];
        for (DashcamMediaFile asset : cache) {
            int fileType = dvrFile.getFileType();
            // Only types 1 to 5 can match, so thumbnails and undefined files always get a new
            // instance; a match needs the same remote name and byte size.
            if ((fileType == 1 || fileType == 2 || fileType == 3 || fileType == 4 || fileType == 5) && asset.getRemoteFileName().equals(dvrFileName) && asset.getFileSizeInBytes() == dvrFileSize) {
                asset.dvrFile = dvrFile;
                return asset;
            }
        }
        // The new instance is not added to the cache.
        return new DashcamMediaFile(dvrFile);
    }

    public static boolean deleteInDownloadProgressFile(String dvrFileGeneratedName) {
        Logs.i(TAG, "deleteInDownloadProgressFile:__________" + dvrFileGeneratedName);
        if (dvrFileGeneratedName != null) {
            // The argument is used directly as a file path.
            return File_Utils.deleteFile(new File(dvrFileGeneratedName));
        } else {
            return false;
        }


    }

    public static void deleteMediaFile(DashcamMediaFile mediaFile, CompletationHandler callback) {
        String filePath = mediaFile.getLocalFilePath();
        boolean isSuccess = File_Utils.deleteFile(new File(filePath));
        Logs.i(TAG, "Finished Delete asset. " + mediaFile + "Success." + isSuccess);
        if (isSuccess) {
            // No equals override exists here, so removal needs the very instance held in the
            // cache.
            cache.remove(mediaFile);
        }
        if (callback != null) {
            if (isSuccess) {
                callback.onTaskCompleted(null);
            } else {
                callback.onTaskCompleted(new Exception("Fail to delete Fail!"));
            }
        }
    }


    public static File getMediaAlbumRootFolder() {
        // Returns null if DCIM or the album folder can't be created; each successful call also
        // asks the media scanner to scan the album root.
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                Logs.e(TAG, "Failed to create directory");
                Logs.d(TAG, "MAKE DIR" + file.mkdir() + file.getParentFile());
                return null;
            }
        }


        file = new File(file + File.separator + MEDIA_ALBUM_ROOT_FOLDER_NAME);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                Logs.e(TAG, "Failed to create directory");
                Logs.d(TAG, "MAKE DIR" + file.mkdir() + file.getParentFile());
                return null;
            }
        }
        refreshMediaScannerforNewFile(file);
        return file;


    }

    public static void refreshMediaScannerforNewFile(File file) {

        // The scan result is only logged; nothing waits for it.
        MediaScannerConnection.scanFile(AppHolder.getContext(),
                new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Logs.i("ExternalStorage", "Scanned " + path + ":");
                        Logs.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

    }


    public static File getMediaSnapshotsFolder() {
        // Builds the subfolder under the album root and creates it if missing, returning null when
        // creation fails; the other folder getters follow the same pattern.
        File file = new File(getMediaAlbumRootFolder() + File.separator + MEDIA_SNAPSHOTS_FOLDER_NAME);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                Logs.e(TAG, "Failed to create directory");
                Logs.d(TAG, "MAKE DIR" + file.mkdir() + file.getParentFile());
                return null;
            }
        }
        return file;
    }

    public static File getMediaEventsFolder() {
        File file = new File(getMediaAlbumRootFolder() + File.separator + MEDIA_EVENTS_FOLDER_NAME);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                Logs.e(TAG, "Failed to create directory");
                Logs.d(TAG, "MAKE DIR" + file.mkdir() + file.getParentFile());
                return null;
            }
        }
        return file;
    }

    public static File getMediaParkFolder() {
        File file = new File(getMediaAlbumRootFolder() + File.separator + MEDIA_PARK_FOLDER_NAME);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                Logs.e(TAG, "Failed to create directory");
                Logs.d(TAG, "MAKE DIR" + file.mkdir() + file.getParentFile());
                return null;
            }
        }
        return file;
    }

    public static File getMediaCrashFolder() {
        File file = new File(getMediaAlbumRootFolder() + File.separator + MEDIA_CRASH_FOLDER_NAME);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                Logs.e(TAG, "Failed to create directory");
                Logs.d(TAG, "MAKE DIR" + file.mkdir() + file.getParentFile());
                return null;
            }
        }
        return file;
    }

    public static File getMediaVideoFolder() {
        File file = new File(getMediaAlbumRootFolder() + File.separator + MEDIA_VIDEO_FOLDER_NAME);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                Logs.e(TAG, "Failed to create directory");
                Logs.d(TAG, "MAKE DIR" + file.mkdir() + file.getParentFile());
                return null;
            }
        }

        return file;
    }

    public static void deleteSelectedFiles(final CompletationHandler callback) {
        // Selected entries are gathered first because deleteMediaFile removes from the cache,
        // which must not change while it is being iterated.
        List<DashcamMediaFile> selectedFiles = new ArrayList<>();
        for (DashcamMediaFile media : cache) {
            if (media.isSelected) {
                selectedFiles.add(media);
            }
        }
        if (selectedFiles.size() == 0) {
            if (callback != null) {
                callback.onTaskCompleted(null);
            }
        } else {
            for (final DashcamMediaFile file : selectedFiles) {
                deleteMediaFile(file, new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object response) {
                        // A failed delete clears the selection and reports an exception, so the
                        // callback can fire once per failure and then once more with null below.
                        if (response != null) {
                            file.setIsSelected(false);
                            if (callback != null) {
                                callback.onTaskCompleted(new Exception("Fail to delete file:" + file));
                            }
                        }
                    }
                });
            }
            // Sent whether or not individual deletes failed.
            if (callback != null) {
                callback.onTaskCompleted(null);
            }
        }
    }


    private void getThumbnailImage(final String localFilePath, CompletationHandler callback) {
        // A missing path or undefined type yields null; type 5 gets a decoded bitmap and every
        // other type gets the path itself, all delivered synchronously.
        if (localFilePath == null || localFilePath.isEmpty() || fileType == 6) {
            if (callback != null) {
                callback.onTaskCompleted(null);
            }
        } else {
            if(fileType == 5){
                callback.onTaskCompleted(BitmapManager.getThumbNail(localFilePath, false));
            }
            else{
                callback.onTaskCompleted(localFilePath);
            }
        }
    }
}
