/*
 * Receives open and cancel calls from Flutter on one method channel, parses their arguments,
 * forwards them to the bridge and turns each outcome into a single success or error reply.
 * Construction registers the handler at once; close detaches it and closes the bridge, and any
 * call still delivered afterwards is refused with CLOSED. Errors are mapped in order: bridge
 * exceptions keep their own code and message, invalid open input becomes INVALID_ARGUMENT, and
 * anything else becomes BRIDGE_UNAVAILABLE.
 */
package app.tunnel

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Flutter-facing ApiTcp MethodChannel implementation.
 *
 * This class contains no networking code and communicates exclusively
 * with [ApiTcpBridge].
 */
internal class ApiTcpChannel(
    messenger: BinaryMessenger,
    private val bridge: ApiTcpBridge = ApiTcpBridge(),
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, CHANNEL_NAME)
    private val closed = AtomicBoolean(false)

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Refuses calls once close has set the flag, before any argument parsing.
        if (closed.get()) {
            result.error(CLOSED_ERROR_CODE, CLOSED_ERROR_MESSAGE, null)
            return
        }
        when (call.method) {
            "open" -> handleOpen(call.arguments, result)
            "cancel" -> handleCancel(call.arguments, result)
            else -> result.notImplemented()
        }
    }

    private fun handleOpen(arguments: Any?, result: MethodChannel.Result) {
        try {
            val args = ApiTcpOpenArguments.parse(arguments)
            val descriptor = bridge.open(
                host = args.host,
                port = args.port,
                maximumSegmentSize = args.maximumSegmentSize,
                connectTimeoutMilliseconds = args.connectTimeoutMs,
            )
            // Replies with the three descriptor values as a plain map so the standard codec can
            // carry them to Dart.
            result.success(
                mapOf(
                    "connectionId" to descriptor.connectionId,
                    "port" to descriptor.port,
                    "token" to descriptor.token,
                ),
            )
        } catch (error: ApiTcpException) {
            result.error(error.code, error.message, null)
        } catch (error: IllegalArgumentException) {
            // Invalid input reported this way by the open parser or the bridge gets a fixed
            // message instead of the exception text.
            result.error(INVALID_ARGUMENT_ERROR_CODE, BRIDGE_INVALID_ARGUMENT_MESSAGE, null)
        } catch (error: Throwable) {
            // Catch-all kept last so every other failure still yields exactly one reply.
            result.error(BRIDGE_UNAVAILABLE_ERROR_CODE, BRIDGE_UNAVAILABLE_MESSAGE, null)
        }
    }

    private fun handleCancel(arguments: Any?, result: MethodChannel.Result) {
        try {
            val args = ApiTcpCancelArguments.fromMap(arguments)
            bridge.cancel(args.connectionId)
            result.success(null)
        } catch (error: ApiTcpException) {
            result.error(error.code, error.message, null)
        } catch (error: Throwable) {
            // Cancel has no IllegalArgumentException branch, so such an error here is reported as
            // BRIDGE_UNAVAILABLE.
            result.error(BRIDGE_UNAVAILABLE_ERROR_CODE, BRIDGE_UNAVAILABLE_MESSAGE, null)
        }
    }

    /** Releases channel and bridge resources exactly once. */
    fun close() {
        // compareAndSet lets only the first of concurrent callers detach the handler and close the
        // bridge.
        if (!closed.compareAndSet(false, true)) return
        channel.setMethodCallHandler(null)
        bridge.close()
    }

    private companion object {
        const val CHANNEL_NAME = "com.dalvovik.vpn/api_tcp"
        const val INVALID_ARGUMENT_ERROR_CODE = "INVALID_ARGUMENT"
        const val CLOSED_ERROR_CODE = "CLOSED"
        const val BRIDGE_UNAVAILABLE_ERROR_CODE = "BRIDGE_UNAVAILABLE"
        const val CLOSED_ERROR_MESSAGE = "API TCP bridge is closed"
        const val BRIDGE_INVALID_ARGUMENT_MESSAGE = "API TCP arguments are invalid"
        const val BRIDGE_UNAVAILABLE_MESSAGE = "API TCP bridge is unavailable"
    }
}
