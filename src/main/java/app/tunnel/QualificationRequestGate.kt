package app.tunnel

import com.dalvovik.bratvpn.DeviceLabNativeQualification
import com.dalvovik.bratvpn.DeviceLabQualificationProbeRequest
import com.dalvovik.bratvpn.TunnelEngine

/** A probe request is current while it names the running engine, attempt, projection and network epoch. */
internal object QualificationRequestGate {
    fun isCurrent(
        request: DeviceLabQualificationProbeRequest,
        engine: TunnelEngine,
        generation: Long,
        accountBoundaryRevision: Long,
        qualification: DeviceLabNativeQualification?,
        networkEpoch: Long,
    ): Boolean =
        request.engine == engine.toEvidenceName() &&
            request.generation == generation &&
            request.accountBoundaryRevision == accountBoundaryRevision &&
            request.projection == qualification &&
            request.networkEpoch == networkEpoch
}
