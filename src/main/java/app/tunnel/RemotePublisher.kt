package app.tunnel

import java.net.Socket

/** Receives each remote socket before it connects; false aborts the connect. */
internal interface RemotePublisher {
    fun publishRemote(socket: Socket): Boolean
}
