/*
 * Receives each decoded packet as an NSDictionary, or the exception for a failed frame.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_decoder;

import ro.fentara.forddashcam.utils.json.NSDictionary;

public interface DashcamDecoderDelegate {
    void decodePacket(NSDictionary packet);
    void failToDecode(Exception e);
}
