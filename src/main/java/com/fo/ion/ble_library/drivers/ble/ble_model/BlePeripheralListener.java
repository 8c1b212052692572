/*
 * Declares the callbacks a peripheral observer implements, grouped by state, signal strength,
 * connection, discovery, authentication, pairing, range and pairing mode. Each receives the
 * affected peripheral as T, a subtype of BlePeripheral, so implementers read its fields without
 * casting.
 */
package com.fo.ion.ble_library.drivers.ble.ble_model;

public interface BlePeripheralListener<T extends BlePeripheral> {

    /**
     *  STATE
     * */
    void blePeripheralDidUpdatSTATE(T peripheral);

    /**
     *  RSSI
     * */
    void blePeripheralDidUpdateRSSI(T peripheral);
    void blePeripheralDidUpdateRSSIdB(T peripheral);

    /**
     *  CONNECTION
     * */
    void blePeripheralDidConnet(T peripheral);

    /**
     * Success, disconnection and failure arrive through separate methods, so an implementer
     * handles each to learn how a connection ended.
     */
    void blePeripheralDidDisconnect(T peripheral);

    void blePeripheralDidFailToConnect(T peripheral);

    /**
     *  DISCOVER
     * */
    void blePeripheralDidDiscovered(T peripheral);

    /**
     *  AUTH
     * */
    void blePeripheralDidAuthenticate(T peripheral);

    void blePeripheralDidFailToAuthenticate(T peripheral);

    /**
     *  PAIR
     * */
    void blePeripheralDidPaired(T peripheral);

    void blePeripheralDidFailToPair(T peripheral);

    /**
     *  RANGE
     * */
    void blePeripheralDidEnterInRange(T peripheral);

    void blePeripheralDidExitFromRange(T peripheral);

    /**
     *  PAIRING MODE
     * */
    void blePeripheralDidEnterInPairingMode(T peripheral);

    void blePeripheralDidExitFromPairingMode(T peripheral);

}
