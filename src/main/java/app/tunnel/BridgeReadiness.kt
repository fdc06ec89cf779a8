package app.tunnel

import com.dalvovik.bratvpn.TrafficCounters

/** One readiness sample of a running tunnel: bridge and core up, the TUN open, counters readable. */
object BridgeReadiness {
    fun isReady(hevRunning: Boolean, olcRtcRunning: Boolean, tunDescriptor: Int, counters: TrafficCounters?): Boolean =
        hevRunning && olcRtcRunning && tunDescriptor >= 0 && counters != null
}
