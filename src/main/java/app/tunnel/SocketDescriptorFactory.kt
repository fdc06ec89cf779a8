/*
 * Wraps a Java socket's descriptor, obtained with ParcelFileDescriptor.fromSocket, in a
 * TcpSocketHandle.
 */
package app.tunnel

import android.os.ParcelFileDescriptor
import java.net.Socket

internal object SocketDescriptorFactory : SocketDescriptorProvider {
    override fun wrapSocket(socket: Socket): SocketDescriptor {
        val descriptor = ParcelFileDescriptor.fromSocket(socket)
        return TcpSocketHandle(descriptor)
    }
}
