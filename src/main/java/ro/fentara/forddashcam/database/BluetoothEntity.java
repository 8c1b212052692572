/*
 * Declares an empty class; it holds no fields or methods.
 */
package ro.fentara.forddashcam.database;

public class BluetoothEntity {

}
