// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.strategies;

import java.util.UUID;

/**
 * For phones on which reading a characteristic to learn its length fails: the caller skips the
 * read and uses a fixed length when it gets this strategy.
 */
public class SkipReadingLengthOfCharacteristicStrategy extends Strategy {

    @Override
    public void applyStrategy(UUID... serviceUuids) {
        // Nothing to run here: skipping the read is the caller's part.
    }
}
