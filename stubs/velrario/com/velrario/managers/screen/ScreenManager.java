/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 * The head unit's main screen: it keeps what the app shows (text fields, primary graphic, soft
 * buttons, menu, voice commands, the presented choice set) in the layout the app chose last (soft
 * buttons show in every layout but TEXT_WITH_GRAPHIC) and lets a test or a simulator act as
 * the driver: pressSoftButton, selectMenuCell, sayVoiceCommand, pickChoice, cancelChoiceSet.
 */
package com.velrario.managers.screen;

import android.os.Handler;
import android.os.Looper;

import com.velrario.managers.CompletionListener;
import com.velrario.managers.file.filetypes.SdlArtwork;
import com.velrario.managers.screen.choiceset.ChoiceCell;
import com.velrario.managers.screen.choiceset.ChoiceSet;
import com.velrario.managers.screen.menu.MenuCell;
import com.velrario.managers.screen.menu.VoiceCommand;
import com.velrario.proxy.rpc.OnButtonPress;
import com.velrario.proxy.rpc.enums.PredefinedLayout;
import com.velrario.proxy.rpc.enums.TriggerSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScreenManager {

    /**
     * The head unit closes a choice set nobody answers after this long.
     */
    private static final long CHOICE_SET_TIMEOUT = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String textField1;
    private String textField2;
    private String textField3;
    private String textField4;
    private SdlArtwork primaryGraphic;
    private List<SoftButtonObject> softButtonObjects = new ArrayList<>();
    private List<MenuCell> menu = new ArrayList<>();
    private List<VoiceCommand> voiceCommands = new ArrayList<>();
    private final List<ChoiceCell> preloadedChoices = new ArrayList<>();
    private ChoiceSet presentedChoiceSet;
    private String layout;

    /**
     * Changes made between beginTransaction and commit; null outside a transaction, where each
     * change shows at once.
     */
    private List<Runnable> transaction;

    private final Runnable choiceSetTimeout = () -> closeChoiceSet().getChoiceSetSelectionListener().onError("Choice set timed out");

    public void beginTransaction() {
        transaction = new ArrayList<>();
    }

    /**
     * Shows every change made since beginTransaction, then calls listener on the main thread.
     */
    public void commit(final CompletionListener listener) {
        List<Runnable> changes = transaction;
        transaction = null;
        if (changes != null) {
            for (Runnable change : changes) {
                change.run();
            }
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onComplete(true);
            }
        });
    }

    private void update(Runnable change) {
        if (transaction != null) {
            transaction.add(change);
        } else {
            change.run();
        }
    }

    public void setTextField1(String text) {
        update(() -> textField1 = text);
    }

    public void setTextField2(String text) {
        update(() -> textField2 = text);
    }

    public void setTextField3(String text) {
        update(() -> textField3 = text);
    }

    public void setTextField4(String text) {
        update(() -> textField4 = text);
    }

    public void setPrimaryGraphic(SdlArtwork artwork) {
        update(() -> primaryGraphic = artwork);
    }

    public void setSoftButtonObjects(List<SoftButtonObject> objects) {
        final List<SoftButtonObject> copy = new ArrayList<>(objects);
        update(() -> softButtonObjects = copy);
    }

    /**
     * Replaces the whole menu.
     */
    public void setMenu(List<MenuCell> cells) {
        final List<MenuCell> copy = new ArrayList<>(cells);
        update(() -> menu = copy);
    }

    /**
     * Replaces all voice commands.
     */
    public void setVoiceCommands(List<VoiceCommand> commands) {
        final List<VoiceCommand> copy = new ArrayList<>(commands);
        update(() -> voiceCommands = copy);
    }

    public String getTextField1() {
        return textField1;
    }

    public String getTextField2() {
        return textField2;
    }

    public String getTextField3() {
        return textField3;
    }

    public String getTextField4() {
        return textField4;
    }

    public SdlArtwork getPrimaryGraphic() {
        return primaryGraphic;
    }

    /**
     * The soft buttons on screen: none in the TEXT_WITH_GRAPHIC layout.
     */
    public List<SoftButtonObject> getSoftButtonObjects() {
        if (PredefinedLayout.TEXT_WITH_GRAPHIC.toString().equals(layout)) {
            return Collections.emptyList();
        }
        return softButtonObjects;
    }

    /**
     * The head unit switched to this layout (SetDisplayLayout, sent through SdlManager).
     */
    public void setLayout(String layout) {
        this.layout = layout;
    }

    public List<MenuCell> getMenu() {
        return menu;
    }

    public List<VoiceCommand> getVoiceCommands() {
        return voiceCommands;
    }

    /**
     * Uploads the cells ahead of time so a later choice set with them shows at once; calls
     * listener on the main thread.
     */
    public void preloadChoices(List<ChoiceCell> choices, final CompletionListener listener) {
        preloadedChoices.addAll(choices);
        handler.post(() -> {
            if (listener != null) {
                listener.onComplete(true);
            }
        });
    }

    /**
     * Shows the set until the driver picks a cell, cancels, or CHOICE_SET_TIMEOUT passes.
     */
    public void presentChoiceSet(ChoiceSet choiceSet) {
        handler.removeCallbacks(choiceSetTimeout);
        presentedChoiceSet = choiceSet;
        handler.postDelayed(choiceSetTimeout, CHOICE_SET_TIMEOUT);
    }

    /**
     * The choice set on screen, or null.
     */
    public ChoiceSet getPresentedChoiceSet() {
        return presentedChoiceSet;
    }

    private ChoiceSet closeChoiceSet() {
        ChoiceSet choiceSet = presentedChoiceSet;
        presentedChoiceSet = null;
        handler.removeCallbacks(choiceSetTimeout);
        return choiceSet;
    }

    // ---- the driver ----------------------------------------------------------------------------

    /**
     * Touches the shown soft button with that name. False if none is shown.
     */
    public boolean pressSoftButton(String name) {
        for (SoftButtonObject object : getSoftButtonObjects()) {
            if (object.getName().equals(name)) {
                object.getOnEventListener().onPress(object, new OnButtonPress("CUSTOM_BUTTON", object.getButtonId()));
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the menu entry with that title, by touch (TS_MENU) or by voice (TS_VR). False if the
     * menu has no such entry.
     */
    public boolean selectMenuCell(String title, TriggerSource triggerSource) {
        for (MenuCell cell : menu) {
            if (cell.getTitle().equals(title)) {
                cell.getMenuSelectionListener().onTriggered(triggerSource);
                return true;
            }
        }
        return false;
    }

    /**
     * Says a phrase; the voice command that lists it (ignoring case) is selected. False if none
     * does.
     */
    public boolean sayVoiceCommand(String phrase) {
        for (VoiceCommand command : voiceCommands) {
            for (String text : command.getVoiceCommands()) {
                if (text.equalsIgnoreCase(phrase)) {
                    command.getVoiceCommandSelectionListener().onVoiceCommandSelected();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the cell with that text from the presented choice set, which then closes. False if no
     * set is presented or it has no such cell.
     */
    public boolean pickChoice(String text) {
        if (presentedChoiceSet == null) {
            return false;
        }
        List<ChoiceCell> choices = presentedChoiceSet.getChoices();
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).getText().equals(text)) {
                closeChoiceSet().getChoiceSetSelectionListener().onChoiceSelected(choices.get(i), TriggerSource.TS_MENU, i);
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the presented choice set without a pick. False if none is presented.
     */
    public boolean cancelChoiceSet() {
        if (presentedChoiceSet == null) {
            return false;
        }
        closeChoiceSet().getChoiceSetSelectionListener().onError("Choice set cancelled");
        return true;
    }
}
