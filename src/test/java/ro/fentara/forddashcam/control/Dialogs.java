package ro.fentara.forddashcam.control;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.User;

/** The dialogs the control screens show, as the user reads and answers them. */
final class Dialogs {

    private Dialogs() {
    }

    /** The messages of every dialog shown so far, oldest first (notices replace one another). */
    static List<String> shown() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            messages.add(message == null ? null : message.getText().toString());
        }
        return messages;
    }

    /** The messages shown after the first {@code since} ones. */
    static List<String> shownSince(int since) {
        List<String> messages = shown();
        return messages.subList(since, messages.size());
    }

    /** Every text of the latest dialog, title and custom views included. */
    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Picks an option of the latest list dialog and confirms it with its OK button. */
    static void choose(int option) {
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, option, option);
        User.answers(DialogInterface.BUTTON_NEGATIVE);
        AndroidHost.run(500);
    }
}
