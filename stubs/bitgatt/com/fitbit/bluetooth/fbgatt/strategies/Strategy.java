// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.strategies;

import java.util.UUID;

/**
 * A work-around for a phone with a known Bluetooth issue, handed out by StrategyProvider.
 */
public abstract class Strategy {

    /**
     * Applies the work-around, for the peripherals that offer the given services (none: the
     * strategy's own choice).
     */
    public abstract void applyStrategy(UUID... serviceUuids);
}
