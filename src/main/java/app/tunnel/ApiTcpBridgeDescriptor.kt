/*
 * Bundles a connection id, a port number and raw token bytes into one value.
 */
package app.tunnel

data class ApiTcpBridgeDescriptor(
  val connectionId: String,
  val port: Int,
  val token: ByteArray,
)
