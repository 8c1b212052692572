/*
 * Starts the app with no paired dashcam, lets a head unit connect and checks that the car screen
 * tells the user to pair one. The steps follow CarScreen.connects, but without PairedDashcam, so
 * the host and the splash activity are started here by hand.
 */
package ro.fentara.forddashcam.headunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.velrario.managers.SdlManager;
import com.velrario.managers.screen.ScreenManager;
import com.velrario.proxy.rpc.enums.HMILevel;
import com.velrario.transport.SdlBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.ui.activities.splash.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class HeadUnitStartTest {

    @Test
    public void aConnectingHeadUnitStartsTheCarScreenWhichSaysNoDashcamIsPaired() {
        AndroidHost.boot();
        Robolectric.buildActivity(SplashActivity.class).setup();
        SdlBroadcastReceiver.headUnitConnected(AndroidHost.app(), "EN-US");
        // Half a second lets the broadcast start the service, so that SdlManager.current() is set.
        AndroidHost.run(500);
        SdlManager headUnit = SdlManager.current();
        assertNotNull("the head unit connection starts the app's SDL service", headUnit);

        headUnit.setHmiLevel(HMILevel.HMI_FULL);
        AndroidHost.run(5000);
        ScreenManager screen = headUnit.getScreenManager();
        // Unset fields turn into the text "null" when joined, so these are removed and the ends
        // trimmed: field 1 "X" with the other three unset gives "X null null null", which becomes
        // "X".
        String shown = (screen.getTextField1() + " " + screen.getTextField2() + " " + screen.getTextField3()
                + " " + screen.getTextField4()).replace("null", "").trim();
        assertEquals(AndroidHost.app().getString(R.string.open_dashcam_application_and_pair_with_a_dashcam_recorder), shown);
    }
}
