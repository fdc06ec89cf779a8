/*
 * Checks, in plain JVM code, the session and gate rules the engine services rely on. withStatus
 * folds a status callback into a nullable TunnelSession: ends from other engines or older
 * generations are ignored, and a newer end removes the session. GenerationBarrier issues tickets
 * whose predecessors must be released before teardown proceeds, and GenerationGate reports READY,
 * PREDECESSOR_TIMEOUT or STALE.
 */
package com.dalvovik.bratvpn

import app.tunnel.GateResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the engine services' start and stop paths rest on: session records and teardown order. */
class TunnelRuntimeTest {
    /**
     * The same owner is passed to every status so that only engine, status and generation vary.
     */
    private val owner = ProcessInstance(42, 1_000L)

    @Test
    fun sessionFollowsItsEngineAndNewerGenerationsOnly() {
        // Starting from no session, connecting then connected under generation 7 gives a CONNECTED
        // session at recovery epoch 1.
        val connected = null.withStatus(TunnelEngine.XRAY, "connecting", 7, owner).withStatus(TunnelEngine.XRAY, "connected", 7, owner)!!
        assertEquals(ConnectionState.CONNECTED, connected.state)
        assertEquals(1L, connected.recoveryEpoch)
        // A repeated callback changes nothing; a reconnect of the same run is a new recovery epoch.
        assertEquals(connected, connected.withStatus(TunnelEngine.XRAY, "connected", 7, owner))
        val recovered = connected.withStatus(TunnelEngine.XRAY, "connecting", 7, owner).withStatus(TunnelEngine.XRAY, "connected", 7, owner)!!
        assertEquals(2L, recovered.recoveryEpoch)
        // An older generation or another engine's end leaves the session; its own end removes it.
        assertEquals(recovered, recovered.withStatus(TunnelEngine.XRAY, "disconnected", 6, owner))
        assertEquals(recovered, recovered.withStatus(TunnelEngine.SINGBOX, "error", 9, owner))
        // "disconnected" under 8, newer than the session's 7, removes the session.
        assertNull(recovered.withStatus(TunnelEngine.XRAY, "disconnected", 8, owner))
        val stats = mapOf("generation" to 7L, "txPackets" to 3L)
        // Stats stored under generation 7 come back unchanged after serialize and parse.
        assertEquals(stats, TunnelSession.parse(recovered.withStats(TunnelEngine.XRAY, 7, stats).serialize())!!.stats(7))
    }

    @Test
    fun teardownWaitsForItsPredecessorUnlessSuperseded() {
        val barrier = GenerationBarrier()
        val first = barrier.issueTicket()
        val waiting = barrier.predecessor
        // The first ticket's predecessor has nothing to wait for, so even a zero wait is READY.
        assertEquals(GateResult.READY, GenerationGate.awaitTeardown(first.predecessor, 0, 3) { 3 })
        // The barrier's predecessor now waits on the unreleased first ticket, so a wait of 60 runs
        // out.
        assertEquals(GateResult.PREDECESSOR_TIMEOUT, GenerationGate.awaitTeardown(waiting, 60, 3) { 3 })
        // The same wait with a check that reports a superseding generation ends STALE instead of
        // timing out.
        assertEquals(GateResult.STALE, awaitActiveGeneration(waiting, 60, 3) { it == 4L })
        barrier.releaseTicket(first)
        // Once the first ticket is released, its successor is READY without waiting.
        assertEquals(GateResult.READY, GenerationGate.awaitTeardown(waiting, 0, 3) { 3 })
    }
}
