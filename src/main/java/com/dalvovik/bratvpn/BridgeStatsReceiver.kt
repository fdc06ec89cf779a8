/*
 * Hands the service's answer to a bridge traffic-stats query back to the Flutter caller, racing
 * the timeout Runnable that OlcRtcChannelHandler.queryBridgeStats posts on the same main handler.
 * Both sides share the one-element replied array, so whichever runs first sets it and the other
 * returns without replying. An answer with the wrong result code or generation, or for a
 * generation that is no longer active, is sent as zero counters with bridgeRunning false.
 */
package com.dalvovik.bratvpn

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import io.flutter.plugin.common.MethodChannel

internal class BridgeStatsReceiver(
    private val replied: BooleanArray,
    private val handler: OlcRtcChannelHandler,
    private val timeout: Runnable,
    private val requestedGeneration: Long,
    private val result: MethodChannel.Result,
    mainHandler: Handler,
) : ResultReceiver(mainHandler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (replied[0]) return
        replied[0] = true
        // The replied flag already stops the timeout from answering; removing the callback just
        // keeps the handler from running it needlessly.
        handler.mainHandler.removeCallbacks(timeout)
        runCatching {
            val serviceGeneration = resultData?.getLong("bridge_stats_generation", 0L) ?: 0L
            val bridgeRunning = resultData?.getBoolean("bridge_running", false) ?: false
            // For example, a request for generation 7 answered by the service with generation 6
            // gets zero counters tagged 7, not the older tunnel's numbers.
            if (resultCode != 1 ||
                serviceGeneration != requestedGeneration ||
                !handler.commandGeneration.isActive(requestedGeneration)
            ) {
                result.success(TrafficCounters.ZERO.toMap(requestedGeneration, bridgeRunning = false))
                return
            }
            result.success(
                mapOf(
                    "generation" to serviceGeneration,
                    "bridgeRunning" to bridgeRunning,
                    "txPackets" to (resultData?.getLong("bridge_tx_packets", 0L) ?: 0L),
                    "txBytes" to (resultData?.getLong("bridge_tx_bytes", 0L) ?: 0L),
                    "rxPackets" to (resultData?.getLong("bridge_rx_packets", 0L) ?: 0L),
                    "rxBytes" to (resultData?.getLong("bridge_rx_bytes", 0L) ?: 0L)
                )
            )
        }
    }
}
