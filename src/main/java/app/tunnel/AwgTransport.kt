/*
 * Pairs an integer handle with a list of integer socket descriptors.
 */
package app.tunnel

data class ProtectedAwgTransport(
  val handle: Int,
  val socketFds: List<Int>,
)
