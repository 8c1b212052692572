package ro.fentara.forddashcam.headunit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.models.language.Language;

/** The car screen speaks the head unit's language, whatever the phone's. */
@RunWith(RobolectricTestRunner.class)
public class CarLanguageTest {

    @Test
    public void theHeadUnitsLanguagePicksTheLanguageTheCarStringsAreReadIn() {
        PairedDashcam.start();
        CarScreen car = CarScreen.connects("NO-NO");
        Language language = Language.getInstance();
        assertEquals("Norwegian head unit, Norwegian Bokmal strings", "nb", language.sdlLanguage());
        assertEquals("the phone keeps its language", "en", language.appLanguage());

        // the app's own strings ship in one language; one the app has in Norwegian shows the lookup
        assertEquals("Ferdig", language.sdlStringForKey(R.string.abc_action_mode_done));
        assertEquals(language.sdlStringForKey(R.string.continuous_recording_sdl), car.screen.getMenu().get(0).getTitle());
    }
}
