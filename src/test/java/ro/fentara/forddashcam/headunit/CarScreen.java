package ro.fentara.forddashcam.headunit;

import com.velrario.managers.SdlManager;
import com.velrario.managers.screen.ScreenManager;
import com.velrario.managers.screen.SoftButtonObject;
import com.velrario.managers.screen.menu.VoiceCommand;
import com.velrario.proxy.RPCMessage;
import com.velrario.proxy.rpc.Alert;
import com.velrario.proxy.rpc.Speak;
import com.velrario.proxy.rpc.enums.HMILevel;
import com.velrario.proxy.rpc.enums.TriggerSource;
import com.velrario.transport.SdlBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import ro.fentara.forddashcam.AndroidHost;

/** The car's head unit as the driver sees, hears and uses it (the head-unit stand-in). */
final class CarScreen {

    final SdlManager headUnit;
    final ScreenManager screen;
    /** Messages the app sent that the driver has already heard or seen. */
    private int heard;

    private CarScreen(SdlManager headUnit) {
        this.headUnit = headUnit;
        this.screen = headUnit.getScreenManager();
    }

    /** The head unit, speaking this language, connects and puts the app on its screen (HMI FULL). */
    static CarScreen connects(String language) {
        SdlBroadcastReceiver.headUnitConnected(AndroidHost.app(), language);
        AndroidHost.run(500);
        SdlManager headUnit = SdlManager.current();
        headUnit.setHmiLevel(HMILevel.HMI_FULL);
        AndroidHost.run(5000);
        return new CarScreen(headUnit);
    }

    static String string(int id) {
        return AndroidHost.app().getString(id);
    }

    /** The text fields, top to bottom, joined by spaces. */
    String text() {
        StringBuilder text = new StringBuilder();
        for (String field : new String[]{screen.getTextField1(), screen.getTextField2(), screen.getTextField3(), screen.getTextField4()}) {
            if (field != null && !field.isEmpty()) {
                text.append(text.length() == 0 ? "" : " ").append(field);
            }
        }
        return text.toString();
    }

    /** The file name of the primary graphic. */
    String picture() {
        return screen.getPrimaryGraphic() == null ? null : screen.getPrimaryGraphic().getName();
    }

    List<String> buttons() {
        List<String> names = new ArrayList<>();
        for (SoftButtonObject button : screen.getSoftButtonObjects()) {
            names.add(button.getName());
        }
        return names;
    }

    List<String> voiceCommands() {
        List<String> phrases = new ArrayList<>();
        for (VoiceCommand command : screen.getVoiceCommands()) {
            phrases.addAll(command.getVoiceCommands());
        }
        return phrases;
    }

    /** What the head unit said (speech) or popped up (alert, first line) since the last call. */
    List<String> news() {
        List<String> news = new ArrayList<>();
        List<RPCMessage> sent = headUnit.getSentRPCs();
        for (; heard < sent.size(); heard++) {
            if (sent.get(heard) instanceof Speak) {
                news.add(((Speak) sent.get(heard)).getTtsChunks().get(0).getText());
            } else if (sent.get(heard) instanceof Alert) {
                news.add(((Alert) sent.get(heard)).getAlertText1());
            }
        }
        return news;
    }

    /** The driver touches a soft button, then waits. */
    void presses(String button, long millis) {
        if (!screen.pressSoftButton(button)) {
            throw new AssertionError("no button " + button + " on " + buttons());
        }
        AndroidHost.run(millis);
    }

    /** The driver touches a menu entry. */
    void opensMenu(String entry) {
        if (!screen.selectMenuCell(entry, TriggerSource.TS_MENU)) {
            throw new AssertionError("no menu entry " + entry);
        }
        AndroidHost.run(500);
    }

    /** The driver says a voice command, then waits. */
    void says(String phrase, long millis) {
        if (!screen.sayVoiceCommand(phrase)) {
            throw new AssertionError("no voice command " + phrase + " in " + voiceCommands());
        }
        AndroidHost.run(millis);
    }
}
