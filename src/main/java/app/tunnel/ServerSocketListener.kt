/*
 * Adapts a java.net.ServerSocket to the BoundServer interface, forwarding the port, accept, close
 * and timeout calls directly to the wrapped socket.
 */
package app.tunnel

import java.net.ServerSocket
import java.net.Socket

class ServerSocketListener(
  private val socket: ServerSocket,
) : BoundServer {
  override val localPort: Int
    get() = socket.localPort

  override fun accept(): Socket = socket.accept()

  override fun close() {
    socket.close()
  }

  override fun soTimeout(milliseconds: Int) {
    socket.soTimeout = milliseconds
  }
}
