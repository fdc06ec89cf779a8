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
     * A null witness never matches. Every listed field must agree with the proof, the projection
     * and the current physical network snapshot.
     */
    fun matches(
        witness: DeviceLabQualificationWitness?,
        proof: NativeQualificationProof,
        projection: DeviceLabNativeQualification,
        physicalNetwork: QualificationPhysicalNetwork,
        engine: TunnelEngine,
        nowElapsedMs: Long,
        expectedStoredResultIdentity: Long,
    ): Boolean {
        if (witness == null) return false
        // The observation must fall between the proof's own observation and now, and be at most 30
        // s old. For example, a proof at 1_000 with a witness at 5_000 passes at now = 34_000 but
        // fails at now = 35_001.
        return proof.matches(
            generation = proof.generation,
            authRevision = proof.authRevision,
            configFingerprint = physicalNetwork.snapshot.configFingerprint,
            nowElapsedMs = nowElapsedMs,
        ) &&
            witness.campaignId == projection.campaignId &&
            witness.roundId == projection.roundId &&
            witness.candidateManifestDigest == projection.candidateManifestDigest &&
            witness.physicalNetworkId == physicalNetwork.snapshot.id &&
            witness.physicalFingerprint == physicalNetwork.snapshot.fingerprint &&
            witness.configFingerprint == physicalNetwork.snapshot.configFingerprint &&
            witness.enabledTransports == physicalNetwork.enabledTransports &&
            witness.selectedEngine == engine.toEvidenceName() &&
            witness.generation == proof.generation &&
            witness.authRevision == proof.authRevision &&
            witness.connectionState == "connected" &&
            witness.isTunnelActive &&
            witness.isNativeRunning &&
            !witness.isRevoked &&
            !witness.hasFailed &&
            !witness.isStale &&
            witness.resultGeneration == proof.result.generation &&
            witness.resultAuthRevision == proof.result.authRevision &&
            witness.resultConfigFingerprint == proof.result.configFingerprint &&
            witness.resultNetworkId == proof.result.networkId &&
            witness.resultPhysicalFingerprint == proof.result.physicalFingerprint &&
            witness.resultSelectedEngine == proof.result.selectedEngine &&
            witness.storedResultIdentity == expectedStoredResultIdentity &&
            witness.observedElapsedRealtimeMs >= proof.observedElapsedRealtimeMs &&
            witness.observedElapsedRealtimeMs <= nowElapsedMs &&
            nowElapsedMs - witness.observedElapsedRealtimeMs <= MAX_PROOF_AGE_MS
    }
}
