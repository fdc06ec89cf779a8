/*
 * Holds a positive stop generation with an optional process instance.
 */
package app.tunnel

import com.dalvovik.bratvpn.ProcessInstance

internal data class OlcRtcStopTombstone(
    val generation: Long,
    val processInstance: ProcessInstance?,
) {
    init {
        require(generation > 0L)
    }
}
