package ro.fentara.forddashcam.models.drivers.ble.profiler.ble_service;

/**
 * What the dashcam service's binder offers besides the multiconnect profile: entering and leaving
 * the pairing mode of the BLE manager.
 */
public interface DashCamBleInterface {

    void enterPairingMode();

    void leavePairingMode();
}
