package ro.fentara.forddashcam.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFirmware;

/** How the dashcam's firmware and the packaged one are compared. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareVersionTest {

    @Test
    public void bothReadAsNameVersionAndBuildFromTheDashcamsTextAndThePackagedProperties() {
        assertEquals("DCAMBA 2.1.0(210) / DCLP 1.1.0(110)", new DashcamFirmware().toString());
        assertEquals("DCAMBA 2.0.5(205) / DCLP 1.0.9(109)", new DashcamFirmware("DCAMBA 2.0.5 (205)", "DCLP 1.0.9 (109)").toString());
        // a text without build reads build (0); one without version is unreadable
        assertEquals("DCAMBA 2.1.0(0) / Error", new DashcamFirmware("DCAMBA 2.1.0", "DCLP").toString());
    }

    @Test
    public void theRemoteControlOffersNoUpdateForThePackagedVersionsWrittenInOtherCase() {
        PairedDashcam paired = PairedDashcam.start();
        paired.dashcam.ambaApp = "dcamba 2.1.0 (210)";
        paired.dashcam.lpApp = "dclp 1.1.0 (110)";
        paired.openRemoteControl();

        assertNull(User.dialogMessage());
    }
}
