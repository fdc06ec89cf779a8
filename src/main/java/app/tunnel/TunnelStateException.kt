/*
 * A message-only IllegalStateException subtype, so handlers for IllegalStateException also catch
 * it.
 */
package app.tunnel

class TunnelStateException(message: String) : IllegalStateException(message)
