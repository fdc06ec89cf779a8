/*
 * Decides whether one qualification probe succeeded by combining engine route and traffic evidence
 * with the HTTP outcome. Success needs an eligible attempt, an engine that expects package routing
 * on the package TUN path, before and after counters where after covers and is newer than before,
 * and an HTTP probe that reached a public host, got a response and matched the exit address. Byte
 * counts come from after, or 0 when it is null.
 */
package app.tunnel

import com.dalvovik.bratvpn.TunnelEngine

/** Evaluates native route and traffic evidence for one qualification attempt. */
object TunnelPolicy {
    fun evaluate(
        engine: TunnelEngine,
        path: ProbePackage,
        before: NativeQualificationTrafficCounters?,
        after: NativeQualificationTrafficCounters?,
        http: ProbeOutcome,
        eligible: Boolean,
    ): QualificationProbeResult {
        // Only AmneziaWG and Xray on the package TUN path count as routed by package.
        val expectsRoutePackage = when (engine) {
            TunnelEngine.AMNEZIA_WG, TunnelEngine.XRAY -> path == ProbePackage.PACKAGE_TUN
            TunnelEngine.SINGBOX, TunnelEngine.OLCRTC -> false
        }
        val trafficAttribution = before != null && after != null && after.covers(before) &&
            when (engine) {
                // Traffic is never attributed for these engines, so their probes can never
                // succeed.
                TunnelEngine.SINGBOX, TunnelEngine.OLCRTC -> false
                TunnelEngine.AMNEZIA_WG, TunnelEngine.XRAY -> after.isNewerThan(before)
            }
        val success = eligible && expectsRoutePackage && trafficAttribution &&
            http.hostPublic && http.responded && http.exitAddressMatched
        return QualificationProbeResult(
            hostPublic = http.hostPublic,
            responded = http.responded,
            exitAddressMatched = http.exitAddressMatched,
            success = success,
            rxBytes = after?.rxBytes ?: 0L,
            txBytes = after?.txBytes ?: 0L,
        )
    }
}
