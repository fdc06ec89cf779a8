/*
 * Pairs a positive tunnel generation with its starting process instance.
 */
package app.tunnel

import com.dalvovik.bratvpn.ProcessInstance

internal data class OlcRtcStartMarker(
    val generation: Long,
    val processInstance: ProcessInstance,
) {
    init {
        require(generation > 0L)
    }
}
