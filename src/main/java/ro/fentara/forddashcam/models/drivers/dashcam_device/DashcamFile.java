/*
 * Describes one media file listed on the dashcam over FTP and maps it to a local file under a
 * per-category media folder. The constructor derives everything up front from the FTPFile: display
 * name, extension, URL, formatted date and hour, an identifier, a size label, a type chosen from
 * the name, and the local path. It then looks up the matching DashcamMediaFile, which supplies the
 * saved state and, when present, the preview bitmap. Downloads write into the local path in two
 * steps: createCacheFile clears any old copy, then writeCacheFile appends each received chunk.
 * generateFile hands the result to the media file's library save and updates the saved and
 * exporting flags when it completes.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPFile;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.dashcam_media_file.ResultCallback;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;
import ro.fentara.forddashcam.utils.file_util.File_Utils;

public class DashcamFile {
    //******************************************************************************************************************************************************//
    //                  F I E L D S
    //******************************************************************************************************************************************************//
    private static final String TAG = "DashcamFile";
    private static final boolean D = true;

    //Thumbs
    private Bitmap thumbImage;

    public long downloadSize;

    //public cache file properties
    public double downloadProgress;
    /**
     * These public flags are shared UI state; the constructor sets isDownloading and isSelected to
     * false and downloadProgress to 1.
     */
    public boolean isDownloading;
    public boolean isSelected;
    public boolean isExporting;

    //Helper
    private String dashcamName;
    private String filePath;

    //File properties
    private String fileNameWithoutExtension; //Ex: Event0001
    private String fileNameWithExtension;    //Ex: Event0001.mov
    private String fileExtension;            //Ex: .mov
    /**
     * Built from date, hour, byte size and full name with slashes and colons removed; see the
     * constructor for an example.
     */
    private String fileUUID;
    private String fileURL;
    private Date fileNSDate;
    private String fileSize;
    private String friendlySize;
    private String fileDate;
    private String fileTimeStamp;
    private String fileHour;
    private long fileSizeInBytes;
    private boolean isSaved;
    private DashcamMediaFile mediaFile;
    /**
     * The name the file gets on the device: the remote base name, then the timestamp, then the
     * extension.
     */
    private String localGeneratedFileName;

    //File properties
    @Retention(RetentionPolicy.SOURCE)
    public @interface FILE_TYPE {
        int THUMBNAIL = 0;
        int VIDEO = 1;
        int EVT = 2;
        int CRASH = 3;
        int SHOCK = 4;
        int IMAGE = 5;
        int UNKNOWN = 6;
        int ALL = 7;
    }

    private int fileType;

    //******************************************************************************************************************************************************//
    //                  G E T T E R S
    //******************************************************************************************************************************************************//

    public String getDashcamName() {
        return dashcamName;
    }

    public String getFileName() {
        return fileNameWithoutExtension;
    }

    public String getFileNameWithExtension() {
        return fileNameWithExtension;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getFileDate() {
        return fileDate;
    }

    public String getFileHour() {
        return fileHour;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileURL() {
        return fileURL;
    }

    public Date getFileNSDate() {
        return fileNSDate;
    }

    public String getFileUUID() {
        return fileUUID;
    }

    public DashcamMediaFile getMediaFile() {
        return mediaFile;
    }

    public int getFileType() {
        return fileType;
    }

    public long getFileSizeInBytes() {
        return fileSizeInBytes;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public String getLocalGeneratedFileName() {
        return localGeneratedFileName;
    }

    public String getFileNameWithoutExtension() {
        return fileNameWithoutExtension;
    }

    public String getFriendlySize() {
        // Cached after the first call that finds a KB or MB unit; the "---" fallback is recomputed
        // on every call because it is not stored.
        if (friendlySize == null) {
            //UI Friendly data
            if (fileSize.contains("KB")) {
                this.friendlySize = this.fileSize.replace("KB", "") + " KB";
                return friendlySize;
            }
            if (fileSize.contains("MB")) {
                this.friendlySize = this.fileSize.replace("MB", "") + " MB";
                return friendlySize;
            }
            return "---";
        }
        return friendlySize;
    }

    public void setThumbImage(Bitmap thumbImage) {
        this.thumbImage = thumbImage;
    }

    public Bitmap getThumbImage() {
        // Prefers the preview from the linked media file, and otherwise uses the bitmap chosen in
        // the constructor or set with setThumbImage.
        if (mediaFile != null && mediaFile.assetPreview() != null) {
            return mediaFile.assetPreview();
        }
        return thumbImage;
    }

    //******************************************************************************************************************************************************//
    //                  C O N S T R U C T O R   /   D E S T R U C T O R
    //******************************************************************************************************************************************************//

    public DashcamFile(FTPFile file, String baseURL, String dashcamName) {
        //Literal
        String fileNameWithExtension = file.getName();  //with extension
        long size = file.getSize();
        Date timestampDate = file.getTimestamp().getTime();
        // baseURL must already end with the path separator, since the name is appended directly,
        // e.g. a base ending in "/" plus "Event0001.mov".
        String fileURL = baseURL + fileNameWithExtension;

        //Computed
        String fileNameWithoutExtension = fileNameWithExtension.substring(0, fileNameWithExtension.indexOf("."));
        // The base name stops at the first dot while the extension starts at the last one, so
        // "Event0001.a.mov" gives "Event0001" and ".mov"; a name with no dot makes substring
        // throw.
        String fileExtension = fileNameWithExtension.substring(fileNameWithExtension.lastIndexOf("."), fileNameWithExtension.length());

        //Assignation
        this.fileExtension = fileExtension;
        this.dashcamName = dashcamName;
        this.fileNameWithoutExtension = fileNameWithoutExtension;
        this.fileNSDate = timestampDate;
        this.fileNameWithExtension = fileNameWithExtension;      //with extension
        this.fileURL = fileURL;
        // Twelve digits in minute, hour, day, month, year order; Locale.US keeps them ASCII so the
        // local file name does not depend on device locale.
        this.fileTimeStamp = new SimpleDateFormat("mmHHddMMyyyy", Locale.US).format(fileNSDate);   //Prefix
        this.fileDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(fileNSDate);
        this.fileHour = new SimpleDateFormat("HH:mm", Locale.US).format(fileNSDate);
        this.fileSizeInBytes = size;
        this.fileType = FILE_TYPE.UNKNOWN;
        // For a 2048-byte "Event0001.mov" this gives dd/MM/yyyy_HH:mm_2048lu_Event0001.mov, and
        // removing "/" and ":" leaves only digits, underscores and the name.
        String temp = fileDate + "_" + fileHour + "_" + fileSizeInBytes + "lu_" + fileNameWithExtension;
        this.fileUUID = temp.replace("/", "");
        this.fileUUID = fileUUID.replace(":", "");

        // Integer division truncates: 500000 bytes becomes "488 KB", and 1572864 bytes (1.5 MB)
        // becomes "1 MB".
        if (fileSizeInBytes < 1048576) this.fileSize = String.valueOf(fileSizeInBytes / 1024) + " KB";
        else this.fileSize = String.valueOf(fileSizeInBytes / 1048576) + " MB";

        this.isDownloading = false;
        this.isSelected = false;
        this.downloadProgress = 1f;

        //File helper
        File rootDirectoryForMedia = DashcamMediaFile.getMediaAlbumRootFolder();

        // An extension containing "thm" marks a thumbnail and skips the name checks, so it keeps
        // the default album folder and no placeholder bitmap.
        if (fileExtension.toLowerCase().contains("thm")){
            this.fileType = FILE_TYPE.THUMBNAIL;
        }else {
            // The checks are not exclusive and run in order, so the last match wins, e.g. a name
            // containing both "video" and "event" ends up as EVT in the events folder.
            if (fileNameWithExtension.toLowerCase().contains("video")) {
                this.fileType = FILE_TYPE.VIDEO;
                this.thumbImage = BitmapFactory.decodeResource(AppHolder.getContext().getResources(), R.drawable.img_thumb_video);
                rootDirectoryForMedia = DashcamMediaFile.getMediaVideoFolder();
            }

            if (fileNameWithExtension.toLowerCase().contains("crash")) {
                this.fileType = FILE_TYPE.CRASH;
                this.thumbImage = BitmapFactory.decodeResource(AppHolder.getContext().getResources(), R.drawable.img_thumb_video);
                rootDirectoryForMedia = DashcamMediaFile.getMediaCrashFolder();
            }

            if (fileNameWithExtension.toLowerCase().contains("event")) {
                this.fileType = FILE_TYPE.EVT;
                this.thumbImage = BitmapFactory.decodeResource(AppHolder.getContext().getResources(), R.drawable.img_thumb_video);
                rootDirectoryForMedia = DashcamMediaFile.getMediaEventsFolder();
            }

            // Names containing "park" are stored as the SHOCK type, in the park folder.
            if (fileNameWithExtension.toLowerCase().contains("park")) {
                this.fileType = FILE_TYPE.SHOCK;
                this.thumbImage = BitmapFactory.decodeResource(AppHolder.getContext().getResources(), R.drawable.img_thumb_video);
                rootDirectoryForMedia = DashcamMediaFile.getMediaParkFolder();
            }

            if (fileNameWithExtension.toLowerCase().contains("image")) {
                this.fileType = FILE_TYPE.IMAGE;
                this.thumbImage = BitmapFactory.decodeResource(AppHolder.getContext().getResources(), R.drawable.img_thumb_image);
                rootDirectoryForMedia = DashcamMediaFile.getMediaSnapshotsFolder();
            }
        }

        //Set all the metadata for the local file
        String localGeneratedFileName = makeLocalFileName(this.fileNameWithoutExtension, this.dashcamName, this.fileTimeStamp, this.fileExtension);
        this.localGeneratedFileName = localGeneratedFileName;
        // The folder comes from the type chosen above; UNKNOWN files stay in the album root
        // folder.
        this.filePath = rootDirectoryForMedia.getAbsolutePath() + File.separator + localGeneratedFileName;
        // Done last, after every other field is set, because the lookup is given this object.
        this.mediaFile = DashcamMediaFile.retriveMediaFileForDashcamFile(this);
        // Counts as saved only when the local file exists and the media file also reports itself
        // saved.
        this.isSaved = new File(filePath).exists() && mediaFile.isSaved();
    }

    private String makeLocalFileName(String fileName, String dashcamName, String timeStamp, String fileExtension) {
        // E.g. "Event0001" with timestamp "304515062023" and ".mov" gives
        // "Event0001_304515062023.mov"; the dashcamName argument does not appear in the result.
        return fileName + "_" + timeStamp + fileExtension;
    }

    //******************************************************************************************************************************************************//
    //                  S A V E   F I L E   T O   L O C A L   S T O R A G E
    //******************************************************************************************************************************************************//
    public void generateFile(byte[] data, CompletationHandler handler) {
        // isExporting stays true until the media library save calls back, and then isSaved
        // reflects whether that callback carried an exception.
        isExporting = true;
        mediaFile.saveToMediaLibrary(new ResultCallback() {
            @Override
            public void onTaskCompleted(Exception e) {
                isSaved = (e == null);
                isExporting = false;
                if (handler != null) handler.onTaskCompleted(e);
            }
        });
    }


    //******************************************************************************************************************************************************//
    //                  S A V E   /   R E T R I V E   /   D E L E T E   C A C H E   F I L E
    //******************************************************************************************************************************************************//
    public void createCacheFile() {
        File destFile = new File(filePath);
        // Deletes any earlier copy so that later writeCacheFile appends start from an empty file.
        File_Utils.deleteFile(destFile);
    }

    public boolean writeCacheFile(byte[] data) {
        boolean result = false;

        File destFile = new File(filePath);
        // A missing file is created first; if creation throws or returns false, nothing is written
        // and false is returned.
        if (!destFile.exists()) {
            try {
                result = destFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (!result) return false;
        } else {
            result = true;
        }

        BufferedOutputStream bos = null;
        try {
            // Opened in append mode, so each call adds its chunk after the previous ones in the
            // order the calls are made.
            FileOutputStream fos = new FileOutputStream(destFile, true);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
            if (D)
                Logs.v(TAG, "FILE APPEND: " + filePath + " bytes: " + data.length);
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still flushes and closes the stream before this false is returned.
            return false;
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    // A failure while flushing or closing turns an otherwise successful write into
                    // false.
                    result = false;
                }
            }
        }
        return result;
    }
}
