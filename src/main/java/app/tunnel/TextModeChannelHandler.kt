/*
 * Answers Flutter method-channel calls with text mode always unavailable: availability reports
 * disabled, fetchRescue always ends in an error, and cancel just succeeds. The handler registers
 * itself when built, and detach removes it.
 */
package app.tunnel

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class TextModeChannelHandler(messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, CHANNEL_NAME)

    init {
        channel.setMethodCallHandler(this)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "availability" -> result.success("disabled")
            "fetchRescue" -> {
                // Arguments that are not a map become an empty map, so every flag reads false;
                // only a literal true counts.
                val args = call.arguments as? Map<Any?, Any?> ?: emptyMap()
                val code = TextModeRescue.build(
                    platformsTextModeReady = false,
                    userOptIn = args["userOptIn"] == true,
                    fasterTiersFailed = args["fasterTiersFailed"] == true,
                    manifestBootstrapFailed = args["manifestBootstrapFailed"] == true,
                )
                // Dart receives the upper-cased code from TextModeRescue.build as the error code.
                result.error(code.uppercase(), "Text mode unavailable", null)
            }
            "cancel" -> result.success(null)
            else -> result.notImplemented()
        }
    }

    fun detach() {
        channel.setMethodCallHandler(null)
    }

    companion object {
        const val CHANNEL_NAME = "com.dalvovik.vpn/text_mode"
    }
}
