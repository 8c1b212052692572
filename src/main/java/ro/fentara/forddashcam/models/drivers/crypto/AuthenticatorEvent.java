package ro.fentara.forddashcam.models.drivers.crypto;

/**
 * The link an Authenticator talks through, and where it reports the outcome.
 */
public interface AuthenticatorEvent {

    /**
     * Bytes to hand to the other side.
     */
    void sendDataRequest(byte[] data);

    void authenticationComplete();

    void authenticationFails();
}
