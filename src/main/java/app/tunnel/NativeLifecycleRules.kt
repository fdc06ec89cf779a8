/*
 * Maps free-form native log lines onto a fixed set of canonical lifecycle lines, and maps
 * exceptions onto short failure category labels. findCanonicalLine lowercases its input and
 * returns the canonical line of the first rule whose marker appears anywhere in it as a substring,
 * so rule order decides the result when several markers match. classifyFailure stands alone and
 * needs no earlier call.
 */
package app.tunnel

import java.io.IOException

internal object NativeLifecycleRules {
  private data class Rule(
    val marker: String,
    val canonicalLine: String,
  )

  /**
   * Markers are all lowercase because the input is lowercased before matching. Several markers
   * share one canonical line: for example, the ICE "connected" and peer "connected" markers both
   * yield connection-ready.
   */
  private val rules = listOf(
    Rule("control alive", "olcRTC native lifecycle: control-ready"),
    Rule("socks5 server listening", "olcRTC native lifecycle: socks-ready"),
    Rule("ice connection state changed: connected", "olcRTC native lifecycle: connection-ready"),
    Rule("ice connection state changed: completed", "olcRTC native lifecycle: connection-ready"),
    Rule("peer connection state changed: connected", "olcRTC native lifecycle: connection-ready"),
    Rule("ice connection state changed: checking", "olcRTC native lifecycle: connection-starting"),
    Rule("peer connection state changed: connecting", "olcRTC native lifecycle: connection-starting"),
    Rule("ice connection state changed: disconnected", "olcRTC native lifecycle: connection-interrupted"),
    Rule("peer connection state changed: disconnected", "olcRTC native lifecycle: connection-interrupted"),
    Rule("ice connection state changed: failed", "olcRTC native lifecycle: connection-failed"),
    Rule("peer connection state changed: failed", "olcRTC native lifecycle: connection-failed"),
    Rule("ice connection state changed: closed", "olcRTC native lifecycle: connection-closed"),
    Rule("peer connection state changed: closed", "olcRTC native lifecycle: connection-closed"),
    Rule("network is unreachable", "olcRTC native lifecycle: network-unreachable"),
    Rule("use of closed network connection", "olcRTC native lifecycle: network-closed"),
    Rule("read/write on closed pipe", "olcRTC native lifecycle: network-closed"),
  )

  fun findCanonicalLine(line: String?): String? {
    // Null, empty or whitespace-only input yields null, as does any line that no marker matches.
    if (line.isNullOrBlank()) return null
    val normalized = line.lowercase()
    return rules.firstOrNull { normalized.contains(it.marker) }?.canonicalLine
  }

  /**
   * The first matching branch wins, so an InterruptedIOException, being an IOException, is
   * labelled io-failure rather than interrupted.
   */
  fun classifyFailure(failure: Throwable): String =
    when (failure) {
      is IllegalArgumentException -> "invalid-configuration"
      is IllegalStateException -> "invalid-state"
      is LinkageError -> "native-runtime"
      is ReflectiveOperationException -> "native-runtime"
      is IOException -> "io-failure"
      is InterruptedException -> "interrupted"
      else -> "unexpected-failure"
    }
}
