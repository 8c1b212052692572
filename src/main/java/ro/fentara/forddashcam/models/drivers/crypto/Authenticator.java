package ro.fentara.forddashcam.models.drivers.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Challenge-response check of the other side of the link. start() sends a fresh random
 * challenge; the other side must answer with HMAC-SHA256(key, challenge), and recvData reports
 * complete on a match and fails otherwise. Each challenge is answered at most once: an answer
 * with no challenge pending fails.
 */
public class Authenticator {

    /**
     * The HMAC-SHA256 key shared with the dashcam.
     */
    public static final byte[] DASHCAM_KEY = {
            (byte) 0x4B, (byte) 0x98, (byte) 0x43, (byte) 0x59, (byte) 0x19, (byte) 0xC7, (byte) 0xEC, (byte) 0x8D,
            (byte) 0x40, (byte) 0xE9, (byte) 0xE9, (byte) 0x7F, (byte) 0xC7, (byte) 0x13, (byte) 0x4E, (byte) 0xE4,
            (byte) 0x8D, (byte) 0xE5, (byte) 0xAD, (byte) 0x48, (byte) 0x90, (byte) 0xEE, (byte) 0xDC, (byte) 0x00,
            (byte) 0x22, (byte) 0x85, (byte) 0x2C, (byte) 0x71, (byte) 0x68, (byte) 0x7C, (byte) 0xD2, (byte) 0x42
    };

    private static final int CHALLENGE_LENGTH = 16;
    private static final String MAC_ALGORITHM = "HmacSHA256";

    private final AuthenticatorEvent event;
    private final byte[] key;
    private final SecureRandom random = new SecureRandom();
    /**
     * The challenge awaiting its answer, or null.
     */
    private byte[] challenge;

    private Authenticator(AuthenticatorEvent event, byte[] key) {
        this.event = event;
        this.key = key;
    }

    public static Authenticator createInstanceForDashcam(AuthenticatorEvent event) {
        return new Authenticator(event, DASHCAM_KEY);
    }

    /**
     * Sends a new challenge; an earlier one that has not been answered is dropped.
     */
    public synchronized void start() {
        challenge = new byte[CHALLENGE_LENGTH];
        random.nextBytes(challenge);
        event.sendDataRequest(challenge);
    }

    /**
     * Checks the answer to the pending challenge.
     */
    public synchronized void recvData(byte[] data) {
        byte[] expected = challenge == null ? null : mac(challenge);
        challenge = null;
        // MessageDigest.isEqual takes the same time wherever the bytes differ.
        if (expected != null && MessageDigest.isEqual(expected, data)) {
            event.authenticationComplete();
        } else {
            event.authenticationFails();
        }
    }

    private byte[] mac(byte[] message) {
        try {
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(new SecretKeySpec(key, MAC_ALGORITHM));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is a standard algorithm every Java and Android runtime provides.
            throw new IllegalStateException(e);
        }
    }
}
