/*
 * Builds a screen layout for a connected head unit through an SdlManager and pushes it there.
 * Subclasses queue text lines, one image, soft buttons, menu options and voice-command phrases in
 * a keyed map, then show() turns them into a ScreenManager transaction. show() acts only at
 * HMI_FULL outside the first run, loads the menu once, and skips the commit when the names queued
 * since the last build match the previous set. Alerts, speech and artwork uploads go out as
 * standalone RPCs, and their outcome is reported through SDLCompletation. Menu, button and voice
 * selections reach the SDLViewAction callback as userAction(text, isVoice).
 */
package ro.fentara.forddashcam.sdl_velrario;

import android.graphics.Bitmap;

import com.velrario.managers.CompletionListener;
import com.velrario.managers.SdlManager;
import com.velrario.managers.file.filetypes.SdlArtwork;
import com.velrario.managers.screen.ScreenManager;
import com.velrario.managers.screen.SoftButtonObject;
import com.velrario.managers.screen.SoftButtonState;
import com.velrario.managers.screen.menu.MenuCell;
import com.velrario.managers.screen.menu.MenuSelectionListener;
import com.velrario.managers.screen.menu.VoiceCommand;
import com.velrario.managers.screen.menu.VoiceCommandSelectionListener;
import com.velrario.proxy.RPCResponse;
import com.velrario.proxy.TTSChunkFactory;
import com.velrario.proxy.rpc.Alert;
import com.velrario.proxy.rpc.OnButtonEvent;
import com.velrario.proxy.rpc.OnButtonPress;
import com.velrario.proxy.rpc.Speak;
import com.velrario.proxy.rpc.SpeakResponse;
import com.velrario.proxy.rpc.TTSChunk;
import com.velrario.proxy.rpc.enums.FileType;
import com.velrario.proxy.rpc.enums.HMILevel;
import com.velrario.proxy.rpc.enums.Result;
import com.velrario.proxy.rpc.enums.SpeechCapabilities;
import com.velrario.proxy.rpc.enums.TriggerSource;
import com.velrario.proxy.rpc.listeners.OnRPCResponseListener;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.utils.app_utils.App_Utils;

public class SDLViewBase {

    /**
     * Log tag passed to every Logs call in this class.
     */
    private static String TAG = "SDLViewBase";

    /**
     * Set by each showMessage* call to the cancel ID given to its alert; the shown code only
     * writes it.
     */
    private int mLastAlertId;
    /**
     * Turns true after the first loadMenu() in show(), so options added with addMenu after that
     * first show are never sent by this class.
     */
    private AtomicBoolean menuLoaded = new AtomicBoolean(false);
    /**
     * Holds the most recent Speak built by sendVoice; each call replaces it.
     */
    private Speak speak;
    private int vrIndex;
    /**
     * Shared counter for alert cancel IDs and soft button IDs; alerts read it and then increment
     * it, while getSoftButtonID increments it first and then returns it.
     */
    private int autoIncCorrId = 0;
    /**
     * A weak reference does not keep the manager alive, so getSdlManager() can return null once it
     * has been collected, and callers check for that.
     */
    private WeakReference<SdlManager> sdlManagerWeakReference;
    private boolean vrLoaded;
    private SDLViewAction callback;
    /**
     * Keyed store for queued content: "text" holds an ArrayList of lines, "image" a resource ID,
     * "button" SoftButtonObjects, "menu" option strings, and "vr" a list of maps with a "vr"
     * phrase and a "load" flag.
     */
    private Map cache;
    /**
     * Names of the items used in the last built screen; copyNowToOld fills it and isNowSameWithOld
     * compares against it.
     */
    private ArrayList<String> oldObjects;
    /**
     * Names of the text lines, buttons and image added since the last build; show() uses them to
     * detect whether anything changed.
     */
    private ArrayList<String> nowObjects;
    /**
     * Lets the single anonymous listener body in addVRCommand find its own phrase by looking up
     * this, because each listener instance is mapped to the phrase it was created for.
     */
    private HashMap<VoiceCommandSelectionListener, String> voiceComandMap;
    /**
     * Grows with every batch sent by addVRCommand; the shown code never clears it.
     */
    private List<VoiceCommand> allVoiceCommands = new ArrayList<>();


    /**
     * The callback may be null; every place that uses it checks for null first.
     */
    public SDLViewBase(SdlManager sdlManager, SDLViewAction callback) {
        sdlManagerWeakReference = new WeakReference<SdlManager>(sdlManager);
        cache = new HashMap();
        this.callback = callback;
        this.vrLoaded = false;
        oldObjects = new ArrayList<>();
        nowObjects = new ArrayList<>();
        voiceComandMap = new HashMap<>();
    }

    protected SdlManager getSdlManager() {
        return sdlManagerWeakReference.get();
    }

    private void resetText() {
        cache.remove("text");
    }

    private void resetImage() {
        cache.remove("image");
    }

    private void resetButtons() {
        cache.remove("button");
    }

    /**
     * Clears queued text, image and buttons plus nowObjects, but leaves menu options, voice
     * phrases and oldObjects. addText and addButton append to the cached lists, so this must run
     * before re-adding content, or the earlier lines keep text fields 1 to 4.
     */
    protected void resetALL() {
        this.resetText();
        this.resetImage();
        this.resetButtons();
        this.nowObjects.clear();
    }

    /**
     * Appends an option, keeping duplicates. Removing and putting the key back stores the same
     * list object again.
     */
    protected void addMenu(final String option) {

        ArrayList<String> stringArrayList = (ArrayList<String>) cache.get("menu");
        if (stringArrayList == null) {
            ArrayList newList = new ArrayList();
            newList.add(option);
            cache.put("menu", newList);
        } else {
            cache.remove("menu");
            stringArrayList.add(option);
            cache.put("menu", stringArrayList);
        }

    }

    /**
     * Builds one MenuCell per cached option and hands the whole list to setMenu. It iterates the
     * cached list directly, so addMenu must have run before the first show().
     */
    private void loadMenu() {
        Logs.v(TAG, "loadMenu()________________");
        List menuCells = new ArrayList();
        ArrayList<String> stringArrayList = (ArrayList<String>) cache.get("menu");
        for (String option : stringArrayList) {
            MenuCell mainCell = new MenuCell(option, null, null, new MenuSelectionListener() {
                @Override
                public void onTriggered(TriggerSource trigger) {
                    if (callback != null) {
                        // Only a trigger source whose string form is "VR" counts as voice; any
                        // other source reports isVoice false.
                        boolean isVoice = (trigger.toString().equals("VR"));
                        callback.userAction(option, isVoice);
                    }
                }
            });
            menuCells.add(mainCell);
        }
        if (getSdlManager() != null && getSdlManager().getScreenManager() != null) {
            getSdlManager().getScreenManager().setMenu(menuCells);
        } else {
            Logs.e(TAG, "getSdlManager(): " + getSdlManager() + " or  getSdlManager().getScreenManager(): " + getSdlManager().getScreenManager());
        }

    }

    /**
     * Sends an Alert showing msg for 10 * 1000 = 10000 ms under a new cancel ID. Speech is
     * attached only when explicit is set, and the tone follows promtTone. completation gets true
     * only for a successful response, and false for a failed response or onError. A live
     * SdlManager is required.
     */
    protected void showMessage(final String msg, boolean progressBar, boolean explicit, boolean promtTone, final SDLCompletation completation) {

        mLastAlertId = autoIncCorrId++;
        Alert alert = new Alert();
        alert.setAlertText1(msg);
        alert.setCancelID(mLastAlertId);
        alert.setDuration(10 * 1000);
        //To add progress bar
        alert.setProgressIndicator(progressBar);
        if (explicit) {
            alert.setTtsChunks(TTSChunkFactory.createSimpleTTSChunks(msg));
        } else {
            alert.setTtsChunks(null);
        }
        alert.setPlayTone(promtTone);
        /**
         * Alert set OnRPCResponseListener
         */
        alert.setOnRPCResponseListener(new OnRPCResponseListener() {

            @Override
            public void onResponse(int correlationId, RPCResponse response) {
                if (response.getSuccess()) {
                    Logs.i(TAG, "Alert was shown successfully");
                    if (completation != null) {
                        completation.onComplete(true);
                    }
                } else {
                    if (completation != null) {
                        completation.onComplete(false);
                    }
                }
            }

            @Override
            public void onError(int correlationId, Result resultCode, String info) {
                Logs.e(TAG, "onError: " + resultCode + " | Info: " + info);
                if (completation != null) {
                    completation.onComplete(false);
                }
            }
        });
        getSdlManager().sendRPC(alert);
    }


    /**
     * Builds the same 10000 ms alert as showMessage, except the tone is always off and promtTone
     * is ignored.
     */
    protected void showMessageNoTimeout(final String msg, boolean progressBar, boolean explicit, boolean promtTone, final SDLCompletation completation) {

        mLastAlertId = autoIncCorrId++;
        Alert alert = new Alert();
        alert.setAlertText1(msg);
        alert.setCancelID(mLastAlertId);
        alert.setDuration(10 * 1000);
        //To add progress bar
        alert.setProgressIndicator(progressBar);
        if (explicit) {
            alert.setTtsChunks(TTSChunkFactory.createSimpleTTSChunks(msg));
        } else {
            alert.setTtsChunks(null);
        }
        alert.setPlayTone(false);
        /**
         * Alert set OnRPCResponseListener
         */
        alert.setOnRPCResponseListener(new OnRPCResponseListener() {

            @Override
            public void onResponse(int correlationId, RPCResponse response) {
                if (response.getSuccess()) {
                    Logs.i(TAG, "Alert was shown successfully");
                    if (completation != null) {
                        completation.onComplete(true);
                    }
                } else {
                    if (completation != null) {
                        completation.onComplete(false);
                    }
                }
            }

            @Override
            public void onError(int correlationId, Result resultCode, String info) {
                Logs.e(TAG, "onError: " + resultCode + " | Info: " + info);
                if (completation != null) {
                    completation.onComplete(false);
                }
            }
        });
        getSdlManager().sendRPC(alert);
    }


    /**
     * Puts string1 in alert text field 1 and string3 in field 3. When explicit is set, both are
     * spoken joined by three spaces, so "Saving" and "50%" are spoken as "Saving   50%". The tone
     * is off whatever promtTone is.
     */
    protected void showMessageUpdate(final String string1, String string3, boolean progressBar, boolean explicit, boolean promtTone, final SDLCompletation completation) {

        mLastAlertId = autoIncCorrId++;
        Alert alert = new Alert();
        alert.setAlertText1(string1);
        alert.setAlertText3(string3);
        alert.setCancelID(mLastAlertId);
        alert.setDuration(10 * 1000);
        //To add progress bar
        alert.setProgressIndicator(progressBar);
        if (explicit) {
            alert.setTtsChunks(TTSChunkFactory.createSimpleTTSChunks(string1 + "   " + string3));
        } else {
            alert.setTtsChunks(null);
        }
        alert.setPlayTone(false);
        /**
         * Alert set OnRPCResponseListener
         */
        alert.setOnRPCResponseListener(new OnRPCResponseListener() {

            @Override
            public void onResponse(int correlationId, RPCResponse response) {
                if (response.getSuccess()) {
                    Logs.i(TAG, "Alert was shown successfully");
                    if (completation != null) {
                        completation.onComplete(true);
                    }
                } else {
                    if (completation != null) {
                        completation.onComplete(false);
                    }
                }
            }

            @Override
            public void onError(int correlationId, Result resultCode, String info) {
                Logs.e(TAG, "onError: " + resultCode + " | Info: " + info);
                if (completation != null) {
                    completation.onComplete(false);
                }
            }
        });
        getSdlManager().sendRPC(alert);
    }


    /**
     * Returns null for a resource ID of 0 or below, so buildScreen leaves the primary graphic
     * untouched when no image is cached. It also returns null if anything throws while the name is
     * looked up or the artwork is built.
     */
    protected SdlArtwork buildArtworkForImage(int imageResID) {

        try {
            if (imageResID > 0) {
                SdlArtwork artwork = new SdlArtwork(SDLResource.name(App_Utils.getReousrceNameFromID(imageResID)), FileType.GRAPHIC_PNG, imageResID, true);
                artwork.setTemplateImage(false);
                return artwork;
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Compresses the bitmap to PNG at quality 100 in memory and wraps the bytes as artwork named
     * "screennail". Every call reuses that name. Any exception, such as a null bitmap, yields
     * null.
     */
    protected SdlArtwork buildArtworkForScreennail(Bitmap bitmap) {

        try {
            ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngStream);
            SdlArtwork artwork = new SdlArtwork("screennail", FileType.GRAPHIC_PNG, pngStream.toByteArray(), false);
            artwork.setTemplateImage(false);
            return artwork;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Copies raw pixels in a grid of pieces. (int) Math.sqrt(10) is 3, so the bitmap is cut into 3
     * x 3 pieces, each using integer-divided sizes. A 640 x 480 bitmap gives 213 x 160 pieces that
     * cover 639 x 480, and the bytes of the uncovered column stay zero.
     */
    private byte[] getBitmapBytes(Bitmap bitmap) {
        int pieceCount = 10;
        byte[] bitmapBytes = new byte[bitmap.getRowBytes() * bitmap.getHeight()];
        int pieceDimension = (int) Math.sqrt(pieceCount);
        int bitmapStartXCoord = 0;
        int bitmapStartYCoord = 0;
        int byteOffset = 0;

        int knownPieceHeight = bitmap.getHeight() / pieceDimension;
        int knownPieceWidth = (bitmap.getWidth() / pieceDimension);
        // Bytes land piece by piece, left to right and then top to bottom, not in whole-scanline
        // order.
        for (int i = 0; i < pieceDimension; i++) {
            for (int f = 0; f < pieceDimension; f++) {
                //The bitmap pieces to be put into byte arrays
                Bitmap pieceBitmap = Bitmap.createBitmap(bitmap, bitmapStartXCoord, bitmapStartYCoord, knownPieceWidth, knownPieceHeight);
                byte[] pieceBytes = getBytesFromBitmapChunk(pieceBitmap);

                //Add the piece bytes to the whole bitmap bytes array
                System.arraycopy(pieceBytes, 0, bitmapBytes, byteOffset, pieceBytes.length);
                byteOffset += pieceBytes.length;
                bitmapStartXCoord += knownPieceWidth;
                pieceBitmap.recycle();
            }

            bitmapStartYCoord += knownPieceHeight;
            bitmapStartXCoord = 0;
        }
        return bitmapBytes;
    }

    /**
     * Allocates a heap buffer sized rowBytes times height, so array() returns its backing array
     * holding the piece's raw pixels.
     */
    private byte[] getBytesFromBitmapChunk(Bitmap pieceBitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(pieceBitmap.getRowBytes() * pieceBitmap.getHeight());
        pieceBitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return buffer.array();
    }


    /**
     * Runs a transaction that changes only the primary graphic and forwards the commit's success
     * flag to completation. It needs a live manager and screen manager.
     */
    protected void uploadArtwork(SdlArtwork artwork, final SDLCompletation completation) {

        getSdlManager().getScreenManager().beginTransaction();
        getSdlManager().getScreenManager().setPrimaryGraphic(artwork);

        getSdlManager().getScreenManager().commit(new CompletionListener() {
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    Logs.i(TAG, "welcome show successful");

                }
                if (completation != null) {
                    completation.onComplete(success);
                }
            }

        });

    }

    /**
     * Lines fill text fields 1 to 4 in the order they were added when the screen is built, and
     * lines past the fourth are not shown. Each line is also recorded in nowObjects for change
     * detection.
     */
    protected void addText(String text) {
        ArrayList<String> stringArrayList = (ArrayList<String>) cache.get("text");
        if (stringArrayList == null) {
            stringArrayList = new ArrayList<>();
        }
        stringArrayList.add(text);
        cache.remove("text");
        cache.put("text", stringArrayList);

        this.nowObjects.add(text);
    }


    /**
     * Phrases already listed, loaded or not, are ignored. New ones start with "load" false, so the
     * next loadVR sends them.
     */
    protected void addVR(String vr) {

        if (!isVRInList(vr)) {
            ArrayList<HashMap> stringArrayList = (ArrayList<HashMap>) cache.get("vr");
            if (stringArrayList == null) {
                stringArrayList = new ArrayList<>();
            }

            HashMap<String, Object> map = new HashMap();
            map.put("vr", vr);
            map.put("load", false);
            stringArrayList.add(map);
            cache.remove("vr");
            cache.put("vr", stringArrayList);
        }

    }

    /**
     * Returns the first phrase, in insertion order, whose "load" flag is missing or false. It
     * returns null when there is no list or every entry is loaded.
     */
    private String getNextVR() {
        ArrayList<HashMap> stringArrayList = (ArrayList<HashMap>) cache.get("vr");

        if (stringArrayList != null) {
            for (HashMap map : stringArrayList) {
                Boolean load = (Boolean) map.get("load");
                String vr = (String) map.get("vr");

                if (load == null || !load) {
                    return vr;
                }

            }
        }

        return null;

    }

    /**
     * Marks only the first entry whose phrase matches exactly. It is called only with phrases
     * taken from the list, so the list exists.
     */
    private void setVRLoaded(String vr) {
        ArrayList<HashMap> stringArrayList = (ArrayList<HashMap>) cache.get("vr");

        for (HashMap map : stringArrayList) {
            String v = (String) map.get("vr");
            if (v != null && v.equals(vr)) {
                map.put("load", true);
                break;
            }
        }

    }

    /**
     * Uses an exact, case-sensitive string match against every queued phrase.
     */
    private boolean isVRInList(String vr) {
        ArrayList<HashMap> stringArrayList = (ArrayList<HashMap>) cache.get("vr");
        if (stringArrayList != null) {
            for (HashMap map : stringArrayList) {
                String value = (String) map.get("vr");
                if (value != null && value.equals(vr)) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Returns the phrase's position in the "vr" list. A phrase that is not found gives 0, the same
     * value as the first entry.
     */
    private int getVRIdentifier(String vr) {
        ArrayList<HashMap> stringArrayList = (ArrayList<HashMap>) cache.get("vr");
        if (stringArrayList != null) {
            for (HashMap map : stringArrayList) {
                String value = (String) map.get("vr");
                if (value != null && value.equals(vr)) {
                    return stringArrayList.indexOf(map);
                }
            }
        }

        return 0;

    }


    /**
     * Each call adds a new single-state button, even when the name repeats. Pressing it reports
     * the button name with isVoice false, and onEvent only logs. The name goes into nowObjects.
     */
    protected void addButton(final String name, int resID) {

        ArrayList<SoftButtonObject> stringArrayList = (ArrayList<SoftButtonObject>) cache.get("button");
        if (stringArrayList == null) {
            stringArrayList = new ArrayList<>();
        }
        SdlArtwork imageLaunch = new SdlArtwork(App_Utils.getReousrceNameFromID(resID), FileType.GRAPHIC_PNG, resID, true);

        SoftButtonState state = new SoftButtonState("<#Buton State#>", name, imageLaunch);
        SoftButtonObject sbo = new SoftButtonObject(name, Collections.singletonList(state), state.getName(), new SoftButtonObject.OnEventListener() {
            @Override
            public void onPress(SoftButtonObject softButtonObject, OnButtonPress onButtonPress) {
                Logs.v(TAG, "onPress___________: " + softButtonObject.getName() + "   , " + onButtonPress.getButtonName());
                if (callback != null) {
                    callback.userAction(softButtonObject.getName(), false);
                }
            }

            @Override
            public void onEvent(SoftButtonObject softButtonObject, OnButtonEvent onButtonEvent) {
                Logs.v(TAG, "onEvent________: " + softButtonObject.getName() + "   " + onButtonEvent.getButtonName());
            }
        });
        // The ID comes from the counter shared with alerts, so consecutive buttons get increasing
        // IDs.
        sbo.setButtonId(getSoftButtonID());

        stringArrayList.add(sbo);
        cache.remove("button");
        cache.put("button", stringArrayList);

        this.nowObjects.add(name);
    }


    /**
     * Only one image is kept: a new ID replaces the cached one, while each call still adds the
     * image's SDLResource name to nowObjects.
     */
    protected void addImage(int resID) {
        cache.put("image", resID);
        this.nowObjects.add(SDLResource.name(App_Utils.getReousrceNameFromID(resID)));
    }

    /**
     * Builds the queued layout and commits it. When the HMI check fails it returns without calling
     * completation, so a caller waiting on it gets no answer.
     */
    protected void show(final SDLCompletation completation) {
        Logs.d(TAG, "show()______________ xxxxxxxx ---> PREPARE TO SHOW VIEW");

        // Requires a live manager, HMI_FULL and a status that is not the first run.
        if (getSdlManager() == null || getSdlManager().getCurrentHMIStatus().getHmiLevel() != HMILevel.HMI_FULL || getSdlManager().getCurrentHMIStatus().getFirstRun()) {
            Logs.w(TAG, "FAIL to show() !!!!!!!!!!!!!!!!!!!!!!");
            return;
        }


        // The menu is sent at most once for the life of this object, on the first show() that
        // passes the HMI check.
        if (!this.menuLoaded.get()) {
            this.loadMenu();
            this.menuLoaded.set(true);
        }

        // A null result means the queued names match the last screen or the manager is gone. Both
        // are reported as success without a commit.
        ScreenManager screenManager = buildScreen();
        if (screenManager == null) {
            Logs.v(TAG, "xxxxxxxx ---> VIEW NOT CHANGED.ABORT");
            if (completation != null) {
                completation.onComplete(true);
            }
            return;
        }
        screenManager.commit(new CompletionListener() {
            @Override
            public void onComplete(boolean success) {
                Logs.i(TAG, "ScreenManager update complete: " + success);
                Logs.v(TAG, "xxxxxxxx ---> SHOW VIEW COMPLETE : " + success);
                if (completation != null) {
                    completation.onComplete(success);
                }
            }
        });

    }


    /**
     * Speaks the text followed by a silence chunk. The response is only logged, and failures are
     * sorted by result code; nothing is reported back to the caller.
     */
    protected void sendVoice(String voice) {

        List<TTSChunk> chunks = new java.util.Vector();
        TTSChunk ttsChunk = TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, voice);
        chunks.add(ttsChunk);
        // Add a silence
        chunks.add(TTSChunkFactory.createChunk(SpeechCapabilities.SILENCE, "300"));
        speak = new Speak(chunks);
        speak.setOnRPCResponseListener(new OnRPCResponseListener() {
            @Override
            public void onResponse(int correlationId, RPCResponse response) {
                // The cast relies on the response to a Speak request being a SpeakResponse.
                SpeakResponse speakResp = (SpeakResponse) response;
                if (!speakResp.getSuccess()) {
                    switch (speakResp.getResultCode()) {
                        case DISALLOWED:
                            Logs.i(TAG, "Speak Ack DISALLOWED >>> The app does not have permission to use the speech request");
                            break;
                        case REJECTED:
                            Logs.i(TAG, "Speak Ack REJECTED >>> The request was rejected because a higher priority request is in progress");
                            break;
                        case ABORTED:
                            Logs.i(TAG, "Speak Ack ABORTED >>> The request was aborted by another higher priority request");
                            break;
                        default:
                            Logs.i(TAG, "Speak Ack OTHER >>> Some other error occurred");
                            break;
                    }

                } else {
                    Logs.i(TAG, "Speak Ack SUCCESS >>> Speech was successfully spoken");
                }
            }

            @Override
            public void onError(int correlationId, Result resultCode, String info) {
                Logs.e(TAG, "Speak Ack ERROR >>> onError: " + info);
            }
        });

        //play sound
        if (getSdlManager() != null) {
            getSdlManager().sendRPC(speak);
        } else {
            Logs.e(TAG, "sendVoice(), getSdlManager() ! == null!!!! , voice: " + voice);
        }

        Logs.v(TAG, "VOICE - " + voice);

    }

    /**
     * Increments before returning, so on a fresh object the first button gets 1 if no alert has
     * been sent yet.
     */
    private int getSoftButtonID() {
        ++autoIncCorrId;
        return autoIncCorrId;
    }


    /**
     * Starts a ScreenManager transaction, fills it from the cache, and returns it still open;
     * show() commits it.
     */
    private ScreenManager buildScreen() {

        if (isNowSameWithOld()) {
            return null;
        }

        // Runs before the manager check, so the names are recorded even when the manager is gone,
        // and an identical later show() is then skipped.
        copyNowToOld();

        if (getSdlManager() == null) {
            return null;
        }

        getSdlManager().getScreenManager().beginTransaction();
        //build Artwork
        int imageResID = cache.get("image") != null ? (int) cache.get("image") : 0;
        ArrayList<SoftButtonObject> stringArrayList = (ArrayList<SoftButtonObject>) cache.get("button");
        ArrayList<String> stringArrayList1 = (ArrayList<String>) cache.get("text");
        SdlArtwork imageLaunch = buildArtworkForImage(imageResID);
        if (imageLaunch != null) {
            getSdlManager().getScreenManager().setPrimaryGraphic(imageLaunch);
        }
        getSdlManager().getScreenManager().setTextField1("");
        getSdlManager().getScreenManager().setTextField2("");
        getSdlManager().getScreenManager().setTextField3("");
        getSdlManager().getScreenManager().setTextField4(null);
        // Missing text lines leave their fields cleared
        try {
            // Each field is set in its own try block, so a missing line or a missing text list
            // skips only that field. With two lines, fields 1 and 2 are filled and fields 3 and 4
            // keep the cleared values.
            getSdlManager().getScreenManager().setTextField1(stringArrayList1.get(0));
        } catch (Exception e) {
        }
        try {
            getSdlManager().getScreenManager().setTextField2(stringArrayList1.get(1));
        } catch (Exception e) {
        }
        try {
            getSdlManager().getScreenManager().setTextField3(stringArrayList1.get(2));
        } catch (Exception e) {
        }

        try {
            getSdlManager().getScreenManager().setTextField4(stringArrayList1.get(3));
        } catch (Exception e) {
        }

        // When no buttons are cached, setSoftButtonObjects is not called, so the screen manager
        // keeps whatever buttons it already had.
        if (stringArrayList != null) {
            getSdlManager().getScreenManager().setSoftButtonObjects(stringArrayList);
        }
        return getSdlManager().getScreenManager();
    }

    /**
     * Completes with true at once when nothing is pending. Otherwise it hands the first pending
     * phrase to addVRCommand, which sends the rest of the batch as well.
     */
    protected void loadVR(final SDLCompletation completation) {

        String vrCommand = getNextVR();
        if (vrCommand == null) {
            Logs.v(TAG, "All the VR's loaded");
            if (completation != null) {
                completation.onComplete(true);
            }
            return;
        }

        addVRCommand(vrCommand, getVRIdentifier(vrCommand), completation);

    }

    /**
     * Sends every VR entry not yet loaded in one batch, starting with vrCommand, and marks each as
     * loaded. The commands gathered in this call are passed to setVoiceCommands together with
     * those sent earlier.
     */
    private void addVRCommand(String vrCommand, int id, final SDLCompletation completation) {

        List vrCommands = new ArrayList();

        VoiceCommand vc = null;
        String command = vrCommand;

        // Each pass marks its phrase loaded before asking for the next one, which is what moves
        // the loop forward. Pending "record" and "stop" both go out in one pass of this method.
        do {

            // A fresh listener is created per phrase; it finds its phrase through voiceComandMap
            // rather than capturing the loop variable.
            VoiceCommandSelectionListener listener = new VoiceCommandSelectionListener() {
                @Override
                public void onVoiceCommandSelected() {
                    String command = voiceComandMap.get(this);
                    if (callback != null) {
                        callback.userAction(command, true);
                    }

                }
            };
            vc = new VoiceCommand(Collections.singletonList(command), listener);

            // For a newly created listener, removing it first has no effect; the put then maps it
            // to its phrase.
            voiceComandMap.remove(listener);
            voiceComandMap.put(listener, command);

            vrCommands.add(vc);
            Logs.v(TAG, "Load VR Command : " + command);
            setVRLoaded(command);

            command = getNextVR();
        } while (command != null);

        allVoiceCommands.addAll(vrCommands);
        // A copy of the accumulated list is passed, so later additions to allVoiceCommands do not
        // change the list already handed over.
        getSdlManager().getScreenManager().setVoiceCommands(new ArrayList<>(allVoiceCommands));

        // Reports success as soon as the commands are handed to the screen manager, without
        // waiting for any head-unit result.
        if (completation != null) {
            completation.onComplete(true);
        }
    }


    /**
     * Forwards a text action to the callback as a non-voice action.
     */
    private void userAction(String text) {
        if (this.callback != null) {
            callback.userAction(text, false);
        }
    }


    /**
     * Linear scan with equals against the names from the last build.
     */
    private boolean isInOldObjects(String text) {
        for (String obj : this.oldObjects) {
            if (text.equals(obj)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns true only when both lists are non-empty, have the same size, and each current name
     * appears among the old ones. Counts are not compared, so current ["A","A"] against old
     * ["A","B"] is treated as unchanged. An empty list on either side always forces a rebuild.
     */
    private boolean isNowSameWithOld() {

        if (this.oldObjects.size() == 0) {
            return false;
        }

        if (this.nowObjects.size() == 0) {
            return false;
        }

        if (this.nowObjects.size() != this.oldObjects.size()) {
            return false;
        }

        for (String nowString : this.nowObjects) {
            if (!isInOldObjects(nowString)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Moves the current names into oldObjects and empties nowObjects, so the next show() compares
     * only names added after this build.
     */
    private void copyNowToOld() {
        this.oldObjects.clear();
        for (String obj : this.nowObjects) {
            this.oldObjects.add(obj);
        }
        this.nowObjects.clear();
    }


}
