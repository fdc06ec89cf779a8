/*
 * Records one physical network observation. The elapsed-realtime stamp restarts at every boot, so
 * it is only comparable with stamps that carry the same bootCount. The companion separates the
 * transports that can be stored, which include NONE, from the ones a network can offer.
 */
package com.dalvovik.bratvpn

import app.tunnel.NetworkType
import app.tunnel.PhysicalNetworkSnapshot

/** One observed physical network, as QualificationStore keeps it for the current boot. */
data class QualificationPhysicalNetwork(
    val snapshot: PhysicalNetworkSnapshot,
    val enabledTransports: Set<NetworkType>,
    val observedElapsedRealtimeMs: Long,
    val bootCount: Long,
) {
    companion object {
        /** The transports QualificationStore can name. */
        val ALLOWED_TRANSPORTS = setOf(NetworkType.WIFI, NetworkType.CELLULAR, NetworkType.NONE)

        /** The transports that a current network can be seen to offer. */
        val AVAILABLE_TRANSPORTS = setOf(NetworkType.WIFI, NetworkType.CELLULAR)
    }
}
