/*
 * Stateless helpers with no shared state: log text builders, a file delete that reports absence,
 * and the bridge stats reply guarded by command generation and running state.
 */
package com.dalvovik.bratvpn

import app.tunnel.NativeLifecycleRules
import app.tunnel.XrayStartupResultParser
import java.io.File

/** Small helpers of OlcRtcService: log texts, file removal and the bridge stats reply. */
internal object ServiceSupport {
    fun disallowFailure(packageName: String): String =
        XrayStartupResultParser.skippedExclusionReason(packageName)

    /**
     * Null when the query is not for the running tunnel's command generation; otherwise the
     * counters since the ready-time baseline, zero when they could not be read.
     */
    fun bridgeStats(
        commandGeneration: Long,
        activeGeneration: Long,
        running: Boolean,
        active: Boolean,
        baseline: TrafficCounters,
        counters: TrafficCounters?,
    ): Map<String, Any>? {
        // A zero or negative command generation, a generation other than the active one (a query
        // for 7 while 8 runs) and a stopped service all give null.
        if (commandGeneration <= 0L || commandGeneration != activeGeneration || !running) return null
        // Unreadable counters give ZERO with bridgeRunning false; e.g. txBytes 1500 over a
        // baseline of 1000 reports 500.
        return (counters?.deltaSince(baseline) ?: TrafficCounters.ZERO)
            .toMap(commandGeneration, bridgeRunning = active && counters != null)
    }

    /** True once the file is gone, whether or not it existed. */
    fun deleteFile(file: File): Boolean =
        runCatching { file.delete() || !file.exists() }.getOrDefault(false)

    fun describe(error: Exception): String =
        "Failed to persist running process identity (${NativeLifecycleRules.classifyFailure(error)})"
}
