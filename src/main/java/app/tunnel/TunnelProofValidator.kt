package app.tunnel

import com.dalvovik.bratvpn.DeviceLabNativeQualification
import com.dalvovik.bratvpn.DeviceLabQualificationWitness
import com.dalvovik.bratvpn.QualificationPhysicalNetwork
import com.dalvovik.bratvpn.TunnelEngine

/** Checks that a qualification witness matches the proof, projection and physical network. */
internal object TunnelProofValidator {
    /**
     * Upper bound on how old the witness observation may be, measured against nowElapsedMs.
     */
    private const val MAX_PROOF_AGE_MS = 30_000L

    /**
     * A null witness never matches. The witness must bind the proof's attempt and probe evidence,
     * the projection, the current physical network (its epoch, transport and validation) and this
     * boot, and show the engine's tunnel connected.
     */
    fun matches(
        witness: DeviceLabQualificationWitness?,
        proof: NativeQualificationProof,
        projection: DeviceLabNativeQualification,
        physicalNetwork: QualificationPhysicalNetwork,
        engine: TunnelEngine,
        nowElapsedMs: Long,
        bootCount: Long,
    ): Boolean {
        if (witness == null) return false
        // The observation must fall between the proof's own observation and now, and be at most 30
        // s old. For example, a proof at 1_000 with a witness at 5_000 passes at now = 34_000 but
        // fails at now = 35_001.
        return proof.matches(
            generation = witness.generation,
            authRevision = witness.accountBoundaryRevision,
            networkEpoch = physicalNetwork.snapshot.epoch,
            elapsedRealtimeMs = nowElapsedMs,
        ) &&
            witness.campaignId == projection.campaignId &&
            witness.roundId == projection.roundId &&
            witness.candidateManifestDigest == projection.candidateManifestDigest &&
            witness.networkEpoch == physicalNetwork.snapshot.epoch &&
            witness.transport == physicalNetwork.snapshot.transport &&
            witness.transportValidated == physicalNetwork.snapshot.validated &&
            witness.enabledTransports == physicalNetwork.enabledTransports &&
            witness.engine == engine.toEvidenceName() &&
            witness.nativeState == "connected" &&
            witness.packageVpnOwned &&
            witness.nativeTunnelWitness &&
            witness.payloadPassed == proof.result.hostPublic &&
            witness.dnsPassed == proof.result.responded &&
            witness.exitIdentityMatched == proof.result.exitAddressMatched &&
            witness.stabilityPassed == proof.result.success &&
            witness.trafficRxBytes == proof.result.rxBytes &&
            witness.trafficTxBytes == proof.result.txBytes &&
            witness.bootCount == bootCount &&
            witness.witnessedAt >= proof.observedElapsedRealtimeMs &&
            witness.witnessedAt <= nowElapsedMs &&
            nowElapsedMs - witness.witnessedAt <= MAX_PROOF_AGE_MS
    }
}
