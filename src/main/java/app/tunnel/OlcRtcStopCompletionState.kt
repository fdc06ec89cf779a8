package app.tunnel

import com.dalvovik.bratvpn.ProcessInstance

/**
 * Snapshot of OlcRTC stop-completion bookkeeping.
 */
internal data class OlcRtcStopCompletionState(
    val blockedGeneration: Long?,
    val blockedProcessInstance: ProcessInstance?,
    val tombstoneGenerationToClear: Long?
)
