/*
 * Provides one lazily created player object whose network-ready flag starts false and turns true
 * when the release listener it exposes reports success.
 */
package ro.fentara.forddashcam.ffmpeg;

import ro.fentara.forddashcam.nativejni.listener.FFOnReleasedListener;

public class FFmpegVideoPlayer {

    private boolean NetworkReady;
    private static FFmpegVideoPlayer instance;
    private FFOnReleasedListener mFfOnReleasedListener;

    private FFmpegVideoPlayer() {
        NetworkReady = false;
        mFfOnReleasedListener = null;
        mFfOnReleasedListener = new FFOnReleasedListener() {
            @Override
            public void onReleased(boolean networkOk) {

                // Only sets the flag, so a later false report leaves it true.
                if (networkOk) {
                    NetworkReady = true;
                }
            }
        };
    }

    public static FFmpegVideoPlayer getInstance() {
        // Built on the first call; later calls return the same object.
        if (instance == null)
            instance = new FFmpegVideoPlayer();

        return instance;
    }

    public boolean isNetworkReady() {
        return NetworkReady;
    }

    public FFOnReleasedListener getmFfOnReleasedListener() {
        return mFfOnReleasedListener;
    }

    public boolean initNetworks() {
        return true;
    }
}
