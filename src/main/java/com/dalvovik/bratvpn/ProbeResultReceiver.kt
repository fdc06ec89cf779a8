/*
 * Relays a preflight outcome from OlcRtcPreflightService to the Flutter call that preflightOlcRtc
 * started. It reads ok, stage and the optional checkMs and pingMs timings from the bundle, and
 * derives the error text from ok and stage.
 */
package com.dalvovik.bratvpn

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import io.flutter.plugin.common.MethodChannel
import app.tunnel.ProbeFailureMessages.preflightMessage

internal class ProbeResultReceiver(
    private val callback: MethodChannel.Result,
    private val handler: OlcRtcChannelHandler,
    mainHandler: Handler
) : ResultReceiver(mainHandler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        try {
            // A null bundle gives ok false and null stage and timings, and the error text is still
            // built from those.
            val ok = resultData?.getBoolean("ok", false) ?: false
            val stage = resultData?.getString("stage")
            val checkMs =
                resultData?.let {
                    // optionalLong keeps an absent timing as null instead of reporting 0 ms.
                    handler.optionalLong(it, "checkMs")
                }
            val pingMs =
                resultData?.let {
                    handler.optionalLong(it, "pingMs")
                }
            callback.success(
                mapOf(
                    "ok" to ok,
                    "stage" to stage,
                    "checkMs" to checkMs,
                    "pingMs" to pingMs,
                    "error" to preflightMessage(ok, stage)
                )
            )
        } catch (_: Throwable) {
        }
    }
}
