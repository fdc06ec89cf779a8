/*
 * Turns a terminal observation into a stored terminal witness, but only after checking that it is
 * for this engine, on the current boot and on the fresh physical network's epoch. Every failed
 * check or refusal returns false without storing anything, and true means the witness store
 * accepted the save.
 */
package com.dalvovik.bratvpn

import android.content.Context
import app.tunnel.QualificationStore
import app.tunnel.captureClockSnapshot
import app.tunnel.toEvidenceName

/**
 * Records a terminal observation as a terminal witness: "disconnected" after a clean teardown,
 * else "disconnecting" with whatever owner or bridge is still running. Accepted only for this
 * engine, on the observation's network epoch and when the witness was stored.
 */
internal object TerminalObservationGate {
    fun accept(
        context: Context,
        observation: DeviceLabQualificationTerminalObservationRequest,
        engine: TunnelEngine,
        cleanTeardown: Boolean,
        ownerProofPresent: Boolean,
        bridgeReady: Boolean,
    ): Boolean {
        if (observation.engine != engine.toEvidenceName()) return false
        val clock = captureClockSnapshot(context)
        // With no boot count in the clock snapshot the freshness check below cannot run, so the
        // observation is refused.
        val bootCount = clock.bootCount?.toLong() ?: return false
        val physicalNetwork =
            QualificationStore.loadFresh(context, clock.elapsedRealtimeMs, bootCount) ?: return false
        // An observation made on a different network epoch than the fresh snapshot's is refused,
        // e.g. epoch 9 against 10.
        if (physicalNetwork.snapshot.epoch != observation.networkEpoch) return false
        // Native byte counts are recorded as zero for a terminal witness; a null from
        // journalTerminal means it refused the inputs.
        val witness = DeviceLabQualificationWitness.journalTerminal(
            qualification = observation.projection,
            physicalNetwork = physicalNetwork,
            engine = observation.engine,
            authorizationGeneration = observation.generation,
            authorizationRevision = observation.accountBoundaryRevision,
            status = if (cleanTeardown) "disconnected" else "disconnecting",
            ownerProofPresent = ownerProofPresent,
            bridgeReady = bridgeReady,
            nativeRxBytes = 0L,
            nativeTxBytes = 0L,
            observedElapsedRealtimeMs = clock.elapsedRealtimeMs,
            bootCount = bootCount,
        ) ?: return false
        return DeviceLabQualificationWitnessStore.saveWitness(context, witness)
    }
}
