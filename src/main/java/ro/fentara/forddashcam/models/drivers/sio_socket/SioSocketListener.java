/*
 * Events that SioSocket sends out. The NSDictionary overload carries decoded packets, and the byte
 * overload carries raw data when SioSocket bypasses its decoder.
 */
package ro.fentara.forddashcam.models.drivers.sio_socket;

import ro.fentara.forddashcam.utils.json.NSDictionary;

public interface SioSocketListener {
    public void sioSocketDidConnect(SioSocket sioSocket);

    public void sioSocketDidFailToAuthenticate(SioSocket sioSocket);

    public void sioSocketDidAuthenticate(SioSocket sioSocket);

    public void sioSocketDidDisconnect(SioSocket sioSocket);

    public void didReceiveData(SioSocket sioSocket, NSDictionary packet);

    public void didReceiveData(SioSocket sioSocket, byte[] data);
}
