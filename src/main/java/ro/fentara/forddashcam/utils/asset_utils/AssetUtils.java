package ro.fentara.forddashcam.utils.asset_utils;

import java.io.IOException;
import java.io.InputStream;

import ro.fentara.forddashcam.app.AppHolder;

/**
 * Questions about files packed in the app's assets, by their path under assets/.
 */
public class AssetUtils {

    public static boolean isAssetExists(String fileName) {
        try {
            AppHolder.getContext().getAssets().open(fileName).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The size in bytes, or -1 when the asset cannot be read. The stream is read through, because
     * compressed assets have no file descriptor to ask.
     */
    public static long getAssetLength(String fileName) {
        try (InputStream in = AppHolder.getContext().getAssets().open(fileName)) {
            byte[] buffer = new byte[8192];
            long length = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                length += read;
            }
            return length;
        } catch (IOException e) {
            return -1;
        }
    }
}
