package app.tunnel

import java.net.Socket

internal interface SocketDescriptorProvider {
    fun wrapSocket(socket: Socket): SocketDescriptor
}
