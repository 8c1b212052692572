/*
 * Pairs a SimpleTimer field with a method taking an SdlManager, the RPCMessage to send and the
 * OnRPCResponseListener to notify; the listener is final so an inner class may capture it.
 */
package ro.fentara.forddashcam.sdl_velrario;

import com.velrario.managers.SdlManager;
import com.velrario.proxy.RPCMessage;
import com.velrario.proxy.rpc.listeners.OnRPCResponseListener;

import ro.fentara.forddashcam.utils.time_util.SimpleTimer;

public class SDLManagerRequestTimeout
{
    SimpleTimer timer;

    public void sendRequestWithTimeout(SdlManager sdlManager,
                                       RPCMessage rpc, final OnRPCResponseListener listener)
    {
    }
}
