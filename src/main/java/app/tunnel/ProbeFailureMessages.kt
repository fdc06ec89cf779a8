/*
 * Formats probe failure and preflight text, and turns a stop outcome into a completion state.
 */
package app.tunnel

import com.dalvovik.bratvpn.ProcessInstance

internal object ProbeFailureMessages {
    fun describeFailure(operation: FailureKind, error: Throwable): String {
        val reason = NativeLifecycleRules.classifyFailure(error)
        return "${operation.label()} ($reason)"
    }

    /**
     * Null when available; otherwise the stage picks the text, and a null or unknown stage gets
     * the generic one.
     */
    fun preflightMessage(available: Boolean, stage: String?): String? =
        if (available) null else when (stage) {
            "check" -> "olcRTC check failed"
            "ping" -> "olcRTC HTTP ping failed"
            else -> "olcRTC preflight failed"
        }

    fun buildResult(
        generation: Long?,
        processInstance: ProcessInstance?,
        failed: Boolean,
    ): OlcRtcStopCompletionState {
        // A failed stop fills the first two fields; a successful one puts the generation only in
        // the third.
        if (failed) {
            return OlcRtcStopCompletionState(generation, processInstance, null)
        }
        return OlcRtcStopCompletionState(null, null, generation)
    }
}
