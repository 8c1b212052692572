/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 * There is no head unit to connect to: the manager plays its part. It keeps every request the app
 * sends (alerts, speech, layouts, prompts) and answers each with success on the main thread, holds
 * the app's HMI level and the head unit's language, and lets a test or a simulator act as the
 * driver and the head unit: setHmiLevel, setHeadUnitLanguage, pressAlertSoftButton, and the
 * ScreenManager's pressSoftButton, selectMenuCell, sayVoiceCommand, pickChoice, cancelChoiceSet.
 * The started manager is reachable as SdlManager.current().
 */
package com.velrario.managers;

import android.os.Handler;
import android.os.Looper;

import com.velrario.managers.screen.ScreenManager;
import com.velrario.protocol.enums.FunctionID;
import com.velrario.proxy.RPCMessage;
import com.velrario.proxy.RPCNotification;
import com.velrario.proxy.RPCRequest;
import com.velrario.proxy.RPCResponse;
import com.velrario.proxy.rpc.Alert;
import com.velrario.proxy.rpc.OnButtonPress;
import com.velrario.proxy.rpc.OnHMIStatus;
import com.velrario.proxy.rpc.SetDisplayLayout;
import com.velrario.proxy.rpc.SetDisplayLayoutResponse;
import com.velrario.proxy.rpc.SoftButton;
import com.velrario.proxy.rpc.Speak;
import com.velrario.proxy.rpc.SpeakResponse;
import com.velrario.proxy.rpc.enums.HMILevel;
import com.velrario.proxy.rpc.enums.Result;
import com.velrario.proxy.rpc.listeners.OnRPCNotificationListener;
import com.velrario.proxy.rpc.listeners.OnRPCResponseListener;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SdlManager {

    private static SdlManager current;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScreenManager screenManager = new ScreenManager();
    private final List<RPCMessage> sentRPCs = new ArrayList<>();
    private final Map<FunctionID, List<OnRPCNotificationListener>> notificationListeners = new EnumMap<>(FunctionID.class);
    private int lastCorrelationId = 0;
    private OnHMIStatus hmiStatus = new OnHMIStatus(HMILevel.HMI_NONE, true);
    private static String headUnitLanguage = "EN-US";
    private String hmiLanguage = headUnitLanguage;

    /**
     * The manager started last and not yet disposed, or null.
     */
    public static SdlManager current() {
        return current;
    }

    /**
     * Connects to the head unit; listener hears onComplete(true) on the main thread once the app
     * is registered there. The app starts in HMI_NONE until the head unit reports a level.
     */
    public void start(final CompletionListener listener) {
        current = this;
        handler.post(() -> listener.onComplete(true));
    }

    /**
     * Disconnects: no notification reaches this manager's listeners any more.
     */
    public void dispose() {
        notificationListeners.clear();
        if (current == this) {
            current = null;
        }
    }

    public ScreenManager getScreenManager() {
        return screenManager;
    }

    public OnHMIStatus getCurrentHMIStatus() {
        return hmiStatus;
    }

    /**
     * The head unit's language as a code such as "EN-US" or "DE-DE".
     */
    public String getHmiLanguage() {
        return hmiLanguage;
    }

    /**
     * Sends a message to the head unit. A request's OnRPCResponseListener later gets the answer on
     * the main thread: a SpeakResponse for Speak, a SetDisplayLayoutResponse for SetDisplayLayout
     * (whose layout the screen takes at once), a plain RPCResponse otherwise.
     */
    public void sendRPC(RPCMessage message) {
        sentRPCs.add(message);
        if (!(message instanceof RPCRequest)) {
            return;
        }
        final OnRPCResponseListener listener = ((RPCRequest) message).getOnRPCResponseListener();
        final int correlationId = ++lastCorrelationId;
        final RPCResponse response;
        if (message instanceof Speak) {
            response = new SpeakResponse(true, Result.SUCCESS);
        } else if (message instanceof SetDisplayLayout) {
            screenManager.setLayout(((SetDisplayLayout) message).getDisplayLayout());
            response = new SetDisplayLayoutResponse(true, Result.SUCCESS);
        } else {
            response = new RPCResponse(true, Result.SUCCESS);
        }
        if (listener != null) {
            handler.post(() -> listener.onResponse(correlationId, response));
        }
    }

    public void addOnRPCNotificationListener(FunctionID functionID, OnRPCNotificationListener listener) {
        List<OnRPCNotificationListener> listeners = notificationListeners.get(functionID);
        if (listeners == null) {
            listeners = new ArrayList<>();
            notificationListeners.put(functionID, listeners);
        }
        listeners.add(listener);
    }

    public void removeOnRPCNotificationListener(FunctionID functionID, OnRPCNotificationListener listener) {
        List<OnRPCNotificationListener> listeners = notificationListeners.get(functionID);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    private void notify(FunctionID functionID, RPCNotification notification) {
        List<OnRPCNotificationListener> listeners = notificationListeners.get(functionID);
        if (listeners != null) {
            for (OnRPCNotificationListener listener : new ArrayList<>(listeners)) {
                listener.onNotified(notification);
            }
        }
    }

    // ---- the head unit and the driver ------------------------------------------------------------

    /**
     * Everything the app has sent, oldest first.
     */
    public List<RPCMessage> getSentRPCs() {
        return sentRPCs;
    }

    /**
     * The head unit puts the app at this level and tells the ON_HMI_STATUS listeners.
     */
    public void setHmiLevel(HMILevel hmiLevel) {
        hmiStatus = new OnHMIStatus(hmiLevel, false);
        notify(FunctionID.ON_HMI_STATUS, hmiStatus);
    }

    /**
     * The language of the head unit that connects next (managers created afterwards start in it).
     */
    public static void setHeadUnitLanguage(String language) {
        headUnitLanguage = language;
    }

    /**
     * Presses the soft button with that text on the latest alert sent: the ON_BUTTON_PRESS
     * listeners get its id. False if that alert has no such button.
     */
    public boolean pressAlertSoftButton(String text) {
        for (int i = sentRPCs.size() - 1; i >= 0; i--) {
            if (sentRPCs.get(i) instanceof Alert) {
                List<SoftButton> softButtons = ((Alert) sentRPCs.get(i)).getSoftButtons();
                if (softButtons != null) {
                    for (SoftButton softButton : softButtons) {
                        if (text.equals(softButton.getText())) {
                            notify(FunctionID.ON_BUTTON_PRESS, new OnButtonPress("CUSTOM_BUTTON", softButton.getSoftButtonID()));
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }
}
