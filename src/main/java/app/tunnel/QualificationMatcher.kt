/*
 * Decides whether a qualification network observation belongs to the current run. It requires the
 * engine, generation, account boundary revision, environment and network epoch to all agree with a
 * verified binding.
 */
package app.tunnel

import com.dalvovik.bratvpn.DeviceLabNativeQualification
import com.dalvovik.bratvpn.QualificationNetworkObservationRequest
import com.dalvovik.bratvpn.QualificationPhysicalNetwork
import com.dalvovik.bratvpn.TunnelEngine

/** Pure policy for accepting transport observations as this bundle's qualification network. */
internal object QualificationMatcher {
    fun matchesQualification(
        request: QualificationNetworkObservationRequest,
        engine: TunnelEngine,
        generation: Long,
        accountBoundaryRevision: Long,
        qualification: DeviceLabNativeQualification?,
        physicalNetwork: QualificationPhysicalNetwork?,
        bindingVerified: Boolean,
    ): Boolean {
        val snapshot = physicalNetwork?.snapshot
        // bindingVerified is checked first, so toEvidenceName, which throws for OLCRTC, runs only
        // when the binding is verified. The epoch comparison rejects observations made before the
        // physical network changed.
        return bindingVerified &&
            request.engine == engine.toEvidenceName() &&
            request.generation == generation &&
            request.accountBoundaryRevision == accountBoundaryRevision &&
            request.environment == qualification?.environment &&
            physicalNetwork != null &&
            snapshot != null &&
            request.networkEpoch == snapshot.epoch
    }
}
