package ro.fentara.forddashcam.utils.image_util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class BitmapManager {

    private static final int THUMB_WIDTH = 512;
    private static final int THUMB_HEIGHT = 384;

    /**
     * A small Bitmap of a local image, or of a frame of a local video when isVideo is true. Null
     * when the file cannot be decoded.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getThumbNail(String filePath, boolean isVideo) {
        if (isVideo) {
            return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Halves the decoded size while both sides stay at least the thumbnail size.
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= THUMB_WIDTH
                && options.outHeight / (options.inSampleSize * 2) >= THUMB_HEIGHT) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
