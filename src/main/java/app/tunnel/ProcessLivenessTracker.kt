/*
 * Throttles warnings about processes whose liveness is unknown by keeping the last log time for
 * each process name and owner pair in a synchronized map. The clock and the log sink are
 * injectable.
 */
package app.tunnel

import android.os.SystemClock
import com.dalvovik.bratvpn.ProcessInstance

class ProcessLivenessTracker(
  private val nowMillis: () -> Long = SystemClock::elapsedRealtime,
  private val log: (String) -> Unit = { message ->
    NativeLogger.warn("ProcessInstanceState", message)
  },
) {
  private val lastReported = LinkedHashMap<Pair<String, ProcessInstance>, Long>()

  // Logs at most once per interval for each process/owner pair and drops stale entries.
  @Synchronized
  fun reportUnknownLiveness(
    owner: ProcessInstance,
    processName: String,
    reason: String,
  ) {
    val now = nowMillis()
    val ownerKey = processName to owner
    val lastNow = lastReported[ownerKey]
    // For example, after a log at 10_000, a call at 69_999 returns silently, while a call at
    // 70_000 logs again.
    if (lastNow != null && now - lastNow < STATE_LOG_INTERVAL_MILLIS) return
    // Pruning runs only when a message is logged, so stale keys from other pairs stay in the map
    // until then.
    lastReported.entries.removeAll { (_, emittedAt) ->
      now - emittedAt >= STATE_LOG_INTERVAL_MILLIS
    }
    lastReported[ownerKey] = now
    log("liveness=UNKNOWN reason=$reason")
  }

  private companion object {
    private const val STATE_LOG_INTERVAL_MILLIS = 60_000L
  }
}
