// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

/**
 * The situations in which a phone with a known Bluetooth issue needs a strategy
 * (see StrategyProvider).
 */
public enum Situation {
    /**
     * The phone does not reconnect to a bonded peripheral by address alone (its address is
     * private): a background scan on the peripheral's service has to find it first.
     */
    START_BACKGROUND_PERIPHERAL_SCANNER_FOR_PRIVACY_ISSUE_PHONES,
    /**
     * The phone's Bluetooth adapter has to be switched off and on by the user before pairing.
     */
    REQUEST_TO_MANUALY_RESET_BT_ADAPTOR,
    /**
     * Reading a characteristic to learn its length fails on the phone.
     */
    READING_LENGTH_OF_CHARACTERISTIC
}
