/*
 * Transport that SioSocket drives: sends bytes, handles connect and disconnect requests.
 */
package ro.fentara.forddashcam.models.drivers.sio_socket;

public interface SioSocketControlInterface {
    void sendData( byte[] data);

    void connectRequest();

    void disconnectRequest();

}
