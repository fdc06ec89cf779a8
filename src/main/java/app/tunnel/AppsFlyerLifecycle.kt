/*
 * Exposes a Flutter method channel through which Dart code sets AppsFlyer advertising-identifier
 * collection and starts, resumes or stops the SDK session for the owning activity. The handler is
 * registered as soon as the object is built, and detach unregisters it. Every branch changes the
 * shared AppsFlyerLib singleton inside runCatching, so a missing argument or an SDK exception
 * becomes an error reply with a method-specific code instead of a crash. Method names not handled
 * here get notImplemented.
 */
package app.tunnel

import android.app.Activity
import com.appsflyer.AppsFlyerLib
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Bridges Activity lifecycle ownership to AppsFlyer session accounting. */
class AppsFlyerLifecycle(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    /**
     * The channel name must match the one the Dart side opens, or no calls arrive here.
     */
    private val channel = MethodChannel(messenger, "com.dalvovik.vpn/appsflyer_lifecycle")

    init {
        channel.setMethodCallHandler(this)
    }

    companion object;

    /**
     * Once the handler is cleared, calls on this channel no longer reach this object.
     */
    fun detach() {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setAdvertisingIdentifierCollectionEnabled" ->
                runCatching {
                    // A missing or null flag throws here, and runCatching turns it into the
                    // APPSFLYER_AD_ID_POLICY_FAILED reply.
                    val enabled: Boolean = call.argument<Boolean>("enabled")
                        ?: throw IllegalArgumentException("Advertising identifier policy is missing")
                    // The SDK setter disables collection, so the flag is inverted: enabled=true
                    // passes false.
                    AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers(!enabled)
                }.fold(
                    onSuccess = { result.success(null) },
                    onFailure = {
                        result.error(
                            "APPSFLYER_AD_ID_POLICY_FAILED",
                            it.message ?: "AppsFlyer could not update advertising identifier policy",
                            null,
                        )
                    },
                )

            "startOrResume" -> {
                runCatching {
                    // This branch reads a different argument key than the policy-only method
                    // above.
                    val enabled: Boolean = call.argument<Boolean>("collectAdvertisingIdentifier")
                        ?: throw IllegalArgumentException("Advertising identifier policy is missing")
                    AppsFlyerLib.getInstance().also { lib ->
                        lib.setDisableAdvertisingIdentifiers(!enabled)
                        // Clear any earlier stop before starting the session again.
                        lib.stop(false, activity.applicationContext)
                        lib.start(activity)
                    }
                }.fold(
                    onSuccess = { result.success(null) },
                    onFailure = { result.error("APPSFLYER_RESUME_FAILED", it.message ?: "AppsFlyer could not resume", null) },
                )
            }

            "stop" ->
                runCatching {
                    AppsFlyerLib.getInstance().also { lib ->
                        lib.setDisableAdvertisingIdentifiers(true)
                        // The stop branch always turns identifier collection off before stopping,
                        // whatever the last policy was.
                        lib.stop(true, activity.applicationContext)
                    }
                }.fold(
                    onSuccess = { result.success(null) },
                    onFailure = { result.error("APPSFLYER_STOP_FAILED", it.message ?: "AppsFlyer could not stop", null) },
                )

            else -> result.notImplemented()
        }
    }
}
