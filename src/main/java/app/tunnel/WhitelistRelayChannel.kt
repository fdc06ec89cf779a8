/*
 * Answers Flutter calls on the whitelist relay channel by starting a readiness service with
 * intents. A readiness call hands the service a result receiver and replies only when the service
 * sends back a bundle, which becomes a map of six values; a stop call replies as soon as the stop
 * intent is accepted. The start method always replies with a DATA_PATH_UNAVAILABLE error, and
 * detach removes the handler so later calls are no longer answered here.
 */
package app.tunnel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.dalvovik.bratvpn.WhitelistRelayReadinessService
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class WhitelistRelayChannel(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, CHANNEL_NAME)

    init {
        channel.setMethodCallHandler(this)
    }

    fun detach() {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "readiness" -> checkReadiness(result)
            "stop" -> stopReadinessService(result)
            "start" -> result.error(
                "DATA_PATH_UNAVAILABLE",
                "Whitelist relay headless joiner is not integrated",
                mapOf(
                    "reason" to "headless-joiner-not-integrated",
                    "ownsTun" to false,
                ),
            )
            else -> result.notImplemented()
        }
    }

    private fun checkReadiness(result: MethodChannel.Result) {
        // The main-looper handler makes onReceiveResult run on the main thread, where the Flutter
        // reply is sent.
        val receiver = ReadinessResultReceiver(result, Handler(Looper.getMainLooper()))
        val intent = Intent(activity, WhitelistRelayReadinessService::class.java).apply {
            action = "com.dalvovik.bratvpn.WHITELIST_RELAY_READINESS"
            // The receiver travels in the intent so the service, even in another process, can send
            // its result back.
            putExtra("RESULT_RECEIVER", receiver)
        }
        try {
            // startService can throw, for example when the app may not start services at this
            // time; the caught case replies with an error instead.
            activity.startService(intent)
        } catch (error: Exception) {
            NativeLogger.errorWithThrowable("WhitelistRelayChannel", "Failed to launch readiness service", error)
            result.error(
                "READINESS_LAUNCH_FAILED",
                "Failed to inspect whitelist relay readiness: ${error.message}",
                null,
            )
        }
    }

    private fun stopReadinessService(result: MethodChannel.Result) {
        val intent = Intent(activity, WhitelistRelayReadinessService::class.java).apply {
            action = "com.dalvovik.bratvpn.STOP_WHITELIST_RELAY_SCAFFOLD"
        }
        try {
            activity.startService(intent)
            // Success means only that the intent was accepted, not that the service has stopped.
            result.success(null)
        } catch (error: Exception) {
            NativeLogger.errorWithThrowable("WhitelistRelayChannel", "Failed to stop readiness service", error)
            result.error(
                "STOP_FAILED",
                "Failed to stop whitelist relay scaffold: ${error.message}",
                null,
            )
        }
    }

    private class ReadinessResultReceiver(
        private val result: MethodChannel.Result,
        handler: Handler,
    ) : ResultReceiver(handler) {
        /**
         * resultCode is ignored; a null bundle yields null for every entry, while a missing key in
         * a present bundle yields false or null.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            // runCatching drops any exception thrown by the reply.
            runCatching {
                result.success(
                    mapOf(
                        "separateProcess" to resultData?.getBoolean("separateProcess", false),
                        "dataPathAvailable" to resultData?.getBoolean("dataPathAvailable", false),
                        "ownsTun" to resultData?.getBoolean("ownsTun", false),
                        "serviceProcess" to resultData?.getString("serviceProcess"),
                        "reason" to resultData?.getString("reason"),
                        "upstreamCommit" to resultData?.getString("upstreamCommit"),
                    ),
                )
            }
        }
    }

    private companion object {
        const val CHANNEL_NAME = "com.dalvovik.vpn/whitelist_relay"
    }
}
