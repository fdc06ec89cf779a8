package app.tunnel

import android.os.Handler
import android.os.Looper

import com.dalvovik.bratvpn.TunnelEngine

/**
 * Adoption gate: while a stop is pending, xray and sing-box engines are only
 * adopted when [adopt] agrees; every other case is adopted directly.
 */
internal fun shouldAdopt(
    engine: TunnelEngine,
    stopPending: Boolean,
    adopt: () -> Boolean
): Boolean = !stopPending || engine !in setOf(TunnelEngine.XRAY, TunnelEngine.SINGBOX) || adopt()

/**
 * Runs [work] on a background thread and delivers its result to [complete]
 * on the main thread.
 */
internal fun <T> runOwnerAdoption(
    work: () -> T,
    complete: (Result<T>) -> Unit
) {
    val handler = Handler(Looper.getMainLooper())
    // Failures from work are captured in the Result, so complete always runs on the main thread,
    // even when work throws.
    val thread = Thread {
        val result = runCatching { work() }
        handler.post { complete(result) }
    }
    thread.name = "native-owner-adoption"
    thread.start()
}
