/*
 * Tests the device-lab qualification witness path: storing and reading a connected witness,
 * mapping it for Dart with WitnessFactory, matching it against a native proof, and binding
 * lifecycle actions to its boundary. A second test pins the save order by generation, observation
 * time and network epoch. A third covers the qualification projection's Intent round trip and map
 * validation. All witnesses share one qualification, one Wi-Fi network snapshot and one probe
 * result.
 */
package com.dalvovik.bratvpn

import android.content.Intent
import app.tunnel.DeviceLabWitnessStatus
import app.tunnel.LifecycleCache
import app.tunnel.NativeQualificationProof
import app.tunnel.NetworkType
import app.tunnel.PhysicalNetworkSnapshot
import app.tunnel.QualificationProbeResult
import app.tunnel.TunnelProofValidator
import app.tunnel.WitnessFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceLabWitnessTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both digests are 64 hex characters, and xray is the only engine listed.
     */
    private val qualificationMap = mapOf(
        "campaignId" to "campaign-7", "roundId" to "round-2", "cellId" to "cell-a", "environment" to "staging",
        "candidateManifestDigest" to "ab".repeat(32), "routeIdentityDigest" to "0f".repeat(32), "engines" to listOf("xray"),
    )
    private val qualification = DeviceLabNativeQualification.fromMap(qualificationMap)!!
    private val network = QualificationPhysicalNetwork(PhysicalNetworkSnapshot(NetworkType.WIFI, true, 9L), setOf(NetworkType.WIFI), 1_000L, 4L)
    /**
     * The 300 and 200 byte counts match the native rx and tx that the connected witness records.
     */
    private val probe = QualificationProbeResult(true, true, true, true, 300L, 200L)

    /**
     * Builds a connected witness for xray with revision 3 and boot count 4; the generation, the
     * observation time and the snapshot's epoch can vary per call.
     */
    private fun connected(generation: Long = 5L, at: Long = 2_000L, epoch: Long = 9L) = DeviceLabQualificationWitness.journalConnected(
        qualification, network.copy(snapshot = network.snapshot.copy(epoch = epoch)), "xray", generation, 3L,
        ownerProofPresent = true, bridgeReady = true, protocolProbeSucceeded = true, controlPathEvidenceBound = true,
        protocolEvidenceBound = true, payloadEvidenceBound = true, nativeRxBytes = 300L, nativeTxBytes = 200L,
        observedElapsedRealtimeMs = at, bootCount = 4L,
    )!!

    @Test
    fun storedWitnessIsReadBackMappedForDartAndBindsLifecycleState() {
        val witness = connected()
        // Before any save, the store reads as ABSENT.
        assertEquals(DeviceLabWitnessStatus.ABSENT, DeviceLabQualificationWitnessStore.readOutcomeFromContext(context).status)
        assertTrue(DeviceLabQualificationWitnessStore.saveWitness(context, witness))
        assertEquals(witness, DeviceLabQualificationWitnessStore.loadWitness(context))

        val map = WitnessFactory.buildWitness(witness, witness.boundary, observedAtMs = 2_500L, nextRevision = witness.sequence)!!
        assertEquals("cell-a", map["cellId"])
        val fields = map["witness"] as Map<*, *>
        assertEquals(listOf("wifi"), fields["enabled_transports"])
        assertEquals(true, fields["exit_identity_matched"])
        assertEquals("staging", fields["environment_binding"])
        // At 40_000 ms, 38 s after the 2_000 ms observation, buildWitness gives null, while at
        // 2_500 ms it gives a map.
        assertNull(WitnessFactory.buildWitness(witness, witness.boundary, observedAtMs = 40_000L, nextRevision = witness.sequence))

        // The proof's generation 5, revision 3 and epoch 9 are the witness's own; a boot count of
        // 5 instead of 4 breaks the match.
        val proof = NativeQualificationProof(5L, 3L, 9L, 1_500L, probe)
        assertTrue(TunnelProofValidator.matches(witness, proof, qualification, network, TunnelEngine.XRAY, 2_500L, 4L))
        assertFalse(TunnelProofValidator.matches(witness, proof, qualification, network, TunnelEngine.XRAY, 2_500L, 5L))

        val request = QualificationLifecycleActionRequest(LifecycleAction.INJECT_DUPLICATE_CALLBACK, witness.boundary)
        assertTrue(LifecycleCache.recordQualificationLifecycleRequest(context, request, true, 2_600L, 9L))
        val state = LifecycleCache.readBoundQualificationLifecycleState(context, witness.boundary, 2_700L, 9L)!!
        assertEquals(true, state["duplicate_callback_fenced"])
        assertEquals(1L, state["action_generation"])
        // The same boundary read on network epoch 10 instead of 9 gives null.
        assertNull(LifecycleCache.readBoundQualificationLifecycleState(context, witness.boundary, 2_700L, 10L))
    }

    @Test
    fun olderWitnessesAreRefusedAndAnotherEpochReplaces() {
        assertTrue(DeviceLabQualificationWitnessStore.saveWitness(context, connected(generation = 5L, at = 2_000L)))
        // The same generation and observation time saved again is refused, and so is an older
        // generation observed later.
        assertFalse(DeviceLabQualificationWitnessStore.saveWitness(context, connected(generation = 5L, at = 2_000L)))
        assertFalse(DeviceLabQualificationWitnessStore.saveWitness(context, connected(generation = 4L, at = 3_000L)))
        // The same generation observed one millisecond later is accepted.
        assertTrue(DeviceLabQualificationWitnessStore.saveWitness(context, connected(generation = 5L, at = 2_001L)))
        // A newer generation replaces the stored witness even when observed earlier.
        assertTrue(DeviceLabQualificationWitnessStore.saveWitness(context, connected(generation = 6L, at = 1_500L)))
        assertEquals(6L, DeviceLabQualificationWitnessStore.loadWitness(context)!!.generation)
        // A different network epoch replaces the stored witness, even with a lower generation and
        // an earlier time.
        assertTrue(DeviceLabQualificationWitnessStore.saveWitness(context, connected(generation = 1L, at = 1_000L, epoch = 10L)))
        assertEquals(10L, DeviceLabQualificationWitnessStore.loadWitness(context)!!.networkEpoch)
    }

    @Test
    fun projectionCrossesIntentsAndRejectsMalformedMaps() {
        val intent = Intent().also { qualification.applyTo(it) }
        assertEquals(qualification, DeviceLabNativeQualification.fromIntent(intent))
        assertNull(DeviceLabNativeQualification.fromIntent(Intent()))
        assertNull(DeviceLabNativeQualification.fromMap(null))
        // A missing cellId, an engine list of olcrtc and a roundId containing a space each throw
        // IllegalArgumentException.
        listOf(qualificationMap - "cellId", qualificationMap + ("engines" to listOf("olcrtc")), qualificationMap + ("roundId" to "bad id"))
            .forEach { assertThrows(IllegalArgumentException::class.java) { DeviceLabNativeQualification.fromMap(it) } }
    }
}
