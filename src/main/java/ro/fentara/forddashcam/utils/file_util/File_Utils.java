package ro.fentara.forddashcam.utils.file_util;

import java.io.File;

public class File_Utils {

    /**
     * True when the file was deleted; false when it could not be deleted or did not exist.
     */
    public static boolean deleteFile(File file) {
        return file.delete();
    }
}
