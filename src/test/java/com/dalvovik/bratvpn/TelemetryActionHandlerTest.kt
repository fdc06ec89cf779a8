/*
 * Checks TelemetryActionHandler, built on the generation store and owner from VpnGenerationFiles,
 * together with TelemetryEnvelopeParser. An action stored with an actionId and actionGeneration
 * belongs to the owner that stored it. Only a terminal telemetry envelope that carries matching
 * generation authority releases the action, and only once. The parser must throw on any envelope
 * that has extra keys, a non-string json, a zero generation or an older schema version.
 */
package com.dalvovik.bratvpn

import app.tunnel.DeviceLabGenerationOwner
import app.tunnel.VpnGenerationFiles
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class TelemetryActionHandlerTest {
    /**
     * The id and generation here match action_id and action_generation in the telemetry JSON, so
     * an envelope carrying this map refers to the stored action.
     */
    private val authority = mapOf("actionId" to "lab-action-1", "actionGeneration" to 42L)

    /**
     * Builds a schema-2 telemetry record with sequence 1 for the stored action, varying only its
     * status.
     */
    private fun telemetry(status: String) = JSONObject(
        mapOf(
            "schema_version" to 2,
            "telemetry_sequence" to 1,
            "action_id" to "lab-action-1",
            "action_generation" to 42,
            "action_status" to status,
        ),
    ).toString()

    @Test
    fun terminalTelemetryReleasesTheStoredAction() {
        // Sets the shadow pid to the real JVM pid, so the process the store records for the owner
        // is this one.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        val context = RuntimeEnvironment.getApplication()
        val handler = TelemetryActionHandler(VpnGenerationFiles.createStore(context), VpnGenerationFiles.generationOwner())
        assertTrue(handler.storeAction(authority))
        // Asking for another owner changes nothing: the stored action stays this owner's.
        assertFalse(TelemetryActionHandler(VpnGenerationFiles.createStore(context), DeviceLabGenerationOwner.generate()).hasOwnership())
        assertTrue(handler.hasOwnership())
        val running = TelemetryEnvelopeParser.parseEnvelope(mapOf("json" to telemetry("running")))
        assertNull(running.generationAuthority)
        // A "running" envelope without generationAuthority parses with null authority. Applying it
        // returns false and leaves the action owned.
        assertFalse(handler.applyTelemetry(running.validatedTelemetry, running.generationAuthority))

        val done = TelemetryEnvelopeParser.parseEnvelope(mapOf("json" to telemetry("succeeded"), "generationAuthority" to authority))
        // The first "succeeded" envelope releases the action and returns true. The identical
        // second one finds nothing left to release and returns false.
        assertTrue(handler.applyTelemetry(done.validatedTelemetry, done.generationAuthority))
        assertFalse(handler.applyTelemetry(done.validatedTelemetry, done.generationAuthority))
        assertFalse(handler.hasOwnership())
    }

    @Test
    fun envelopesMustBeExactAndValid() {
        // Each of these envelopes must fail with IllegalArgumentException: null, an extra key,
        // json given as a number, actionGeneration 0, and schema_version rewritten to 1.
        listOf(
            null,
            mapOf("json" to telemetry("succeeded"), "extra" to 1),
            mapOf("json" to 7),
            mapOf("json" to telemetry("succeeded"), "generationAuthority" to authority + ("actionGeneration" to 0L)),
            mapOf("json" to telemetry("succeeded").replace("\"schema_version\":2", "\"schema_version\":1")),
        ).forEach { envelope ->
            assertThrows(IllegalArgumentException::class.java) { TelemetryEnvelopeParser.parseEnvelope(envelope) }
        }
        // "failed" also counts as a valid terminal status, and the authority's actionGeneration 42
        // comes through as generation.
        assertEquals(42L, TelemetryEnvelopeParser.parseEnvelope(mapOf("json" to telemetry("failed"), "generationAuthority" to authority)).generationAuthority?.generation)
    }
}
