/*
 * Covers the small shared types: the process token format, the engine wire names, the
 * authorization reason strings and the permission policy. Each test checks the round trip or the
 * decision table directly.
 */
package com.dalvovik.bratvpn

import app.tunnel.AuthorizationDecision
import app.tunnel.PermissionAction
import app.tunnel.PermissionPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SharedTypesTest {
    @Test
    fun processInstanceTokenRoundTripsAndRejectsJunk() {
        val instance = ProcessInstance(pid = 4242, startTime = 987654321L)
        assertEquals(instance, ProcessInstance.parse(instance.encode()))
        // Each malformed token must parse to null, and the failure message names the token. The
        // list includes a zero pid, a zero start time, a negative pid, extra fields and decimals.
        listOf("", "4242", "4242:", ":1", "0:5", "5:0", "-1:5", "x:5", "1:2:3", "1.5:2").forEach {
            assertNull(it, ProcessInstance.parse(it))
        }
    }

    @Test
    fun tunnelEngineWireNamesRoundTripInDeclaredOrder() {
        // The order of entries is part of the contract, and each wire name maps back to its own
        // engine.
        assertEquals(
            listOf(TunnelEngine.AMNEZIA_WG, TunnelEngine.XRAY, TunnelEngine.SINGBOX, TunnelEngine.OLCRTC),
            TunnelEngine.entries.map { TunnelEngine.fromWireName(it.wireName) },
        )
        // Wire names are matched case-sensitively.
        assertNull(TunnelEngine.fromWireName("XRAY"))
    }

    @Test
    fun authorizationReasonsUseTheKebabCaseOfTheLiteralsBesideThem() {
        assertEquals("missing-attempt", AuthorizationDecision.MISSING_ATTEMPT.reason)
        assertEquals("clock-unavailable", AuthorizationDecision.CLOCK_UNAVAILABLE.reason)
    }

    @Test
    fun permissionResultLaunchesOnlyTheCurrentParkedStart() {
        fun evaluate(config: Boolean, generation: Boolean, current: Boolean, granted: Boolean) =
            PermissionPolicy.evaluate(config, generation, current, granted)
        // LAUNCH only when all four are true. When only the grant is missing, the answer is
        // PERMISSION_DENIED.
        assertEquals(PermissionAction.LAUNCH, evaluate(true, true, true, true))
        assertEquals(PermissionAction.PERMISSION_DENIED, evaluate(true, true, true, false))
        assertEquals("permission_denied", PermissionAction.PERMISSION_DENIED.reason)
        assertEquals(PermissionAction.IGNORE, evaluate(false, true, true, true))
        assertEquals(PermissionAction.IGNORE, evaluate(true, false, false, true))
        // A start that is no longer current is ignored even though permission was denied, so
        // staleness takes precedence over denial.
        assertEquals(PermissionAction.IGNORE, evaluate(true, true, false, false))
    }
}
