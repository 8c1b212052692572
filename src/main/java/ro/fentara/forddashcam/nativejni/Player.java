/*
 * A SurfaceView that plays the source given to setSource through native methods in "player-lib",
 * with native setup driven by the surface lifecycle. surfaceCreated creates the progress timer,
 * runs n_init and passes the Surface to native code, while surfaceDestroyed stops the timer and
 * releases the player. startVideo starts playback at once when the source is prepared. Otherwise
 * it runs a timer-driven loading percentage while n_prepare works on a background thread. Native
 * code reports back through the public on-callbacks, which forward to optional listeners;
 * isPrepared, set by onPrepared and cleared by onReleased, decides which startVideo path runs.
 */
package ro.fentara.forddashcam.nativejni;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedList;

import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.nativejni.listener.FFOnErrorListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnLoadListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnPauseListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnReleasedListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnResumListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnpreparedListener;
import ro.fentara.forddashcam.utils.time_util.MyTimer;
import ro.fentara.forddashcam.utils.time_util.SimpleTimer;

public class Player extends SurfaceView implements  SurfaceHolder.Callback {

    static {
        // Runs once when the class loads; without this library every native method call throws
        // UnsatisfiedLinkError.
        System.loadLibrary("player-lib");
    }

    private final String TAG = "Player";
    /**
     * Total progress time the loading percentage is measured against, in the same units as
     * PROGRESS_INCREMENT.
     */
    private final int LOADING_TIMEOUT = 8888;
    /**
     * Tick period passed to timer.start, and the amount added to timeOut on each tick.
     */
    private final int PROGRESS_INCREMENT = 300;
    /**
     * Chooses in _start between starting at once and preparing first.
     */
    private boolean isPrepared = false;


    public void initVideo(){
        Logs.d(TAG,  "Java initVideo()_____________");
        n_init();
    }


    public void startVideo(){
        Logs.d(TAG,  "Java startVideo()_____________url: "+mUrl);
        _start();
    }

    public void pauseVideo(){
        Logs.d(TAG,  "Java pauseVideo()_____________");
        n_pause();
    }

    /**
     * Stops the loading timer before the native stop; the null check covers calls after
     * surfaceDestroyed.
     */
    public void stopVideo(){
        Logs.d(TAG,  "Java stopVideo()_____________");
        if(timer!=null)
            timer.stop();
        _stop();
    }

    public void resumeVideo(){
        Logs.d(TAG,  "Java resumeVideo()_____________");
        n_resume();
    }



    ///**** ANDROID - VIEW HOLDER ******//
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {


        Logs.i(TAG,  "Java surfaceCreated()_____________ holdr: "+surfaceHolder);
        // startVideo uses this timer unchecked, so it must run between
        // surfaceCreated and surfaceDestroyed.
        timer = new SimpleTimer();
        initVideo();
        n_setSurface(surfaceHolder.getSurface());

        new Thread(new Runnable() {
            @Override
            public void run() {

            }
        }).start();

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        Logs.i(TAG,  "Java surfaceChanged()_____________ holdr: "+surfaceHolder+" format: "+format+" width: "+w+" height: "+h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logs.i(TAG,  "Java surfaceDestroyed()_____________ holder: "+surfaceHolder);
        // No null check here, since surfaceCreated set the timer before this callback; clearing it
        // afterwards lets onPrepared see the surface is gone.
        timer.stop();
        timer= null;
        release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Logs the average frame rate from fps on each draw.
        Log.v(TAG, "FPS: " + fps());
        super.onDraw(canvas);
    }


    //********* CLASS MEMBERS *********//
    LinkedList<Long> times = new LinkedList<Long>(){{add(System.nanoTime());}};//fps
    /**
     * Upper bound on how many timestamps the window keeps.
     */
    private final int MAX_SIZE = 100;//fps
    private final double NANOS = 1000000000.0;//fps
    /**
     * Simulated loading time, reset to 0 by each unprepared _start and grown by the timer.
     */
    private int timeOut = 0;
    /**
     * Set by setSource and read on the prepare thread; a null or empty value stops start and
     * prepare.
     */
    String mUrl;

    private FFOnpreparedListener mPreparedListener;
    private FFOnLoadListener mOnLoadListener;
    private FFOnPauseListener mOnPauseListener;
    private FFOnResumListener mOnResumListener;
    private FFOnErrorListener mOnErrorListner;
    private FFOnReleasedListener mOnReleasedListener;
    //*********ALL CONSTRUCTORS ************//

    public Player(Context context) {
        super(context);
        init();
    }

    public Player(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Player(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public Player(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    //*********** INIT THE ANDROID VIEW *********//
    private void init(){
        Logs.d(TAG,  "Java init()_____________");
        // Registers this view for its own surface callbacks, which set up and tear down the native
        // player.
        getHolder().addCallback(this);
    }


    //**********  NATIVE METHODS ***********//
    private native void n_init();
    private native void n_setSurface(Surface surface);
    private native void n_prepare(String source);
    private native void n_start();
    private native void n_pause();
    private native void n_resume();
    private native void n_stop();
    private native void n_release();

    //********** SOURCE AND LISTENERS ***********//
    public void setSource(String url){
        Log.v(TAG, "setSource()___________ url: "+url);
        mUrl =url;
    }

    public void setPreparedListener(FFOnpreparedListener preparedListener){
        mPreparedListener = preparedListener;
    }

    public void setmOnLoadListener(FFOnLoadListener onLoadListener){
        mOnLoadListener = onLoadListener;
    }

    public void setmOnPauseListener(FFOnPauseListener onPauseListener){
        mOnPauseListener = onPauseListener;
    }

    public void setmOnResumListener(FFOnResumListener onResumListener){
        mOnResumListener = onResumListener;
    }

    public void setmOnErrorListner(FFOnErrorListener onErrorListner){
        mOnErrorListner = onErrorListner;
    }

    public void setmOnReleasedListener(FFOnReleasedListener onReleasedListener){
        mOnReleasedListener = onReleasedListener;
    }

 //***********   CALL BACK INTERAFACE (called from native code) *************//

    public void onPrepared(){
        Logs.v(TAG, "onPrepared()______");
        // The timer is null after surfaceDestroyed.
        SimpleTimer t = timer;
        // The field is read once into t, so the check and the stop use the same reference.
        if(t!=null)
            t.stop();
        // Marks the player ready, so the next startVideo goes straight to n_start.
        isPrepared = true;
        if(mPreparedListener!=null){
            mPreparedListener.onPrePared();
        }
    }

    public void onError(int code, String msg){
        Logs.e(TAG, "onError()______ code: "+code+"  msg: "+msg);
        if(mOnErrorListner!=null){
            mOnErrorListner.onError(code, msg);
        }
    }

    /**
     * Only logs; the load listener is fed by the timer in _start instead.
     */
    public void onLoad(boolean load){
        Logs.i(TAG, "onLoad()______"+load);
    }

    public void onPause(){
        Logs.v(TAG, "onPause()______");
        if(mOnPauseListener!=null){
            mOnPauseListener.onPause();
        }
    }

    public void onResum(){
        Logs.i(TAG, "onResum()______");
        if(mOnResumListener!=null){
            mOnResumListener.onResume();
        }
    }

    public void onReleased(boolean released){
        Logs.i(TAG, "onReleased()______"+released);
        // Clearing the flag makes the next startVideo prepare the source again.
        isPrepared = false;
        if(mOnReleasedListener!=null){
            mOnReleasedListener.onReleased(released);
        }
    }


    //********JAVA METHODS *********//
    private void _prepare(){
        Logs.v(TAG, "prepare()______");
        // Only logs on an empty source; _start has already reported its own error before reaching
        // this call.
        if (mUrl == null || mUrl.length() == 0) {
            Logs.e(TAG, "source is empty");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // n_prepare runs on a new thread, so the caller returns at once.
                n_prepare(mUrl);
            }
        }).start();
    }
    private void _start(){
        Log.v(TAG, "_start()___________");
        if (mUrl == null || mUrl.length() == 0) {
            Log.e(TAG, "source is empty");
            if (mOnErrorListner != null) {
                // The error listener gets code 1015 with a fixed message, and nothing else
                // happens.
                mOnErrorListner.onError(1015, "Source URL is empty!");
            }
            return;
        }
        // A prepared source starts directly on a new thread.
        if(isPrepared){
            new Thread(new Runnable() {
                @Override
                public void run() {

                    n_start();
                }
            }).start();
        }else{
            timeOut = 0;
            if(mOnLoadListener!=null) {
                // Reports 0 percent before the first tick.
                mOnLoadListener.onLoad(String.valueOf(0));
            }
            timer.start(PROGRESS_INCREMENT, new MyTimer.TimerCallback() {
                @Override
                public boolean tick() {
                    timeOut+=PROGRESS_INCREMENT;
                    // Integer math: one tick gives 100*300/8888 = 3, 29 ticks give 870000/8888 =
                    // 97, and 30 ticks give 101, which is clamped to 99 below.
                    int onePercent = (100* timeOut)/ LOADING_TIMEOUT;
                    Logs.v(TAG,  "Simple Timer, percent: "+onePercent);
                    if(onePercent>=99){
                       // The timer never reports 100; onPrepared stops the timer instead.
                       onePercent = 99;
                    }

                    if(mOnLoadListener !=null) {
                        mOnLoadListener.onLoad(String.valueOf(onePercent));
                    }

                    // Returns true until timeOut reaches LOADING_TIMEOUT, which happens on the
                    // 30th tick at 9000.
                    return timeOut < LOADING_TIMEOUT;
                }
            });
            // Preparation begins after the timer, so progress is already running while native code
            // loads.
            _prepare();
        }
    }
    private void _stop(){
        Log.v(TAG, "stop()___________");
        // Native stop and, below, native release each run on a new thread, so neither blocks the
        // caller.
        new Thread(new Runnable() {
            @Override
            public void run() {

                n_stop();

            }
        }).start();
    }
    public void release(){
        Log.v(TAG, "release()___________");
        new Thread(new Runnable() {
            @Override
            public void run() {

                n_release();

            }
        }).start();
    }


    //********FPS METHODS *********//
    private double fps() {
        long lastTime = System.nanoTime();
        double difference = (lastTime - times.getFirst()) / NANOS;
        times.addLast(lastTime);
        int size = times.size();
        if (size > MAX_SIZE) {
            times.removeFirst();
        }
        return difference > 0 ? times.size() / difference : 0.0;
    }



    //********SIMPLE TIMER - LOADING PROGRESS *********//
    private SimpleTimer timer;//



}
