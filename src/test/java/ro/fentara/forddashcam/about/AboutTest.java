/*
 * Drives the About screen the way a user reaches it, through the splash and the paired list, then
 * checks the version labels, the licences link, the PDF manual and the language picker. Each test
 * calls openAbout itself, so each one boots the host again before it starts.
 */
package ro.fentara.forddashcam.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.barteksc.pdfviewer.PDFView;
import com.mikepenz.aboutlibraries.ui.LibsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Locale;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.ui.activities.about.AboutActivity;
import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import ro.fentara.forddashcam.ui.activities.pdf_view.PDFViewActivity;
import ro.fentara.forddashcam.ui.activities.splash.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private AboutActivity openAbout() {
        AndroidHost.boot();
        // Builds and resumes the splash directly instead of going through AndroidHost.launch,
        // which User.opensTheApp uses; the 3500 ms run lets the splash hand over to the paired
        // list before follow picks it up.
        Robolectric.buildActivity(SplashActivity.class).setup();
        AndroidHost.run(3500);
        PairedDashCamActivity paired = AndroidHost.follow(PairedDashCamActivity.class);
        paired.getIbBarAbout().performClick();
        return AndroidHost.follow(AboutActivity.class);
    }

    @Test
    public void aboutShowsTheAppAndHeadUnitLibraryVersions() {
        AboutActivity about = openAbout();
        assertEquals("v1.1.76", ((TextView) about.findViewById(R.id.tvAPPVersionNr)).getText().toString());
        assertEquals("v4.11.0", ((TextView) about.findViewById(R.id.tvSDLversion)).getText().toString());
    }

    @Test
    public void licencesOpenTheLibrariesScreen() {
        AboutActivity about = openAbout();
        about.findViewById(R.id.bLicenses).performClick();
        // The libraries screen comes from a library, so the test checks only which activity was
        // asked for, read from the next started intent, and does not follow it.
        Intent next = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals(LibsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theManualOpensTheUserGuideInThePdfViewer() {
        AboutActivity about = openAbout();
        about.findViewById(R.id.ibManual).performClick();
        PDFViewActivity guide = AndroidHost.follow(PDFViewActivity.class);
        final PDFView viewer = guide.findViewById(R.id.pdf_viewer);
        // The page count is only known once the renderer has read the asset, which
        // ShadowAssetSource hands over as bytes on the host; await polls for up to 10000 ms.
        AndroidHost.await("the guide to load", () -> viewer.getPageCount() == 1, 10000);
    }

    @Test
    public void aPickedLanguageSwitchesTheLocaleAndSurvivesARestart() throws Exception {
        AboutActivity about = openAbout();
        about.findViewById(R.id.ibLanguages).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView languages = dialog.getListView();
        assertEquals(15, languages.getCount());
        languages.performItemClick(languages.getChildAt(2), 2, 2);   // the third entry is German
        // The negative button is the picker's confirm button, as in Dialogs.choose; follow then
        // picks up the About screen again after the change.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AndroidHost.follow(AboutActivity.class);

        // The pick is checked both in the app's own setting and in the JVM default locale.
        assertEquals("de", Language.getInstance().appLanguage());
        assertEquals("de", Locale.getDefault().getLanguage());

        // Clearing the private singleton by reflection makes getInstance build a new Language, so
        // the German choice must come from somewhere that outlasts the old instance, as it would
        // across a restart.
        Field instance = Language.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals("de", Language.getInstance().appLanguage());
    }
}
