/*
 * Drives the olcrtc channel through the shared base. The host it uses puts Wi-Fi in place first
 * and captures the stop tombstones at the moment "disconnecting" arrives. A tunnel counts as down
 * when the SOCKS port is closed, the bridge is stopped and there is no olcrtc_running file.
 * Several kinds of files in the app's files directory mark where a tunnel stands: start markers
 * until "connected", the olcrtc_running file holding the process token, and stop tombstones until
 * "disconnected". Tombstones can also block later commands until their process is gone or they
 * have expired.
 */
package com.dalvovik.bratvpn

import app.tunnel.OlcRtcStartMarker
import app.tunnel.OlcRtcStopTombstone
import host.Host
import host.setNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The olcrtc channel as Dart drives it through MainActivity, with both olcRTC services in :olcrtc. */
@RunWith(RobolectricTestRunner::class)
class OlcRtcChannelTest : EngineChannelTestBase(channel = "olcrtc", corePort = 10812, config = CONFIG) {
    /**
     * The app's files directory, where the channel writes its start markers, its stop tombstones
     * and olcrtc_running.
     */
    private val filesDir: File get() = RuntimeEnvironment.getApplication().filesDir
    /**
     * Captured while the stop is still in progress, because the tombstone is already gone once
     * "disconnected" arrives.
     */
    private var tombstonesWhileDisconnecting: List<OlcRtcStopTombstone>? = null

    override fun createHost() = Host { event ->
        if ((event.value as? Map<*, *>)?.get("status") == "disconnecting") tombstonesWhileDisconnecting = listTombstones(filesDir)
    }.also {
        // The service binds its process to a usable upstream network before the transport starts.
        it.setNetwork("wifi")
    }

    /**
     * Replaces the base check on the live snapshot with a check for the olcrtc_running file.
     */
    override fun tunnelIsDown() = !coreListening() && !TProxyService.TProxyIsRunning() && !File(filesDir, "olcrtc_running").exists()

    @Test
    fun startIsRefusedWithoutAuthorization() = assertStartIsRefusedWithoutAuthorization()

    @Test
    fun startMarksItsProcessUntilConnectedAndStopAnswersAfterDisconnected() {
        val generation = nextGeneration()
        assertEquals("success", start(generation, synchronizedTrial())!!.kind)
        // While connecting there is exactly one start marker, holding this generation and this
        // process's token.
        assertTrue(host.runUntil(5_000) { listMarkers(filesDir) == listOf(OlcRtcStartMarker(generation, currentProcessToken()!!)) })
        assertNotNull(status(generation, "connected"))
        assertEquals(listOf("connecting", "connected"), host.events.map { (it.value as Map<*, *>)["status"] })
        // Once connected, the start marker is gone and olcrtc_running holds the process token.
        assertEquals(emptyList<OlcRtcStartMarker>(), listMarkers(filesDir))
        assertEquals(currentProcessToken(), readProcessToken(File(filesDir, "olcrtc_running")))

        val stop = nextGeneration()
        assertEquals("success", host.call("olcrtc", "stop", mapOf("generation" to stop))!!.kind)
        assertNotNull(status(stop, "disconnected"))
        // During the disconnect, exactly one tombstone exists, for the stop's generation and bound
        // to this process.
        assertEquals(listOf(OlcRtcStopTombstone(stop, currentProcessToken())), tombstonesWhileDisconnecting)
        assertEquals(emptyList<OlcRtcStopTombstone>(), listTombstones(filesDir))
        assertTunnelDown()
        // After a newer stop, a stop carrying the older start generation is refused as stale.
        assertEquals("STALE_VPN_COMMAND", host.call("olcrtc", "stop", mapOf("generation" to generation))!!.code)
    }

    @Test
    fun preflightTimesBothStagesAndNamesTheOneThatFailed() {
        fun preflight(config: String, path: String) = call("preflight", mapOf("config" to config, "pingUrl" to web.url(path)))
        val passed = preflight(CONFIG, "/generate_204")
        assertEquals(passed.toString(), true, passed["ok"])
        assertTrue(passed["checkMs"] is Long && passed["pingMs"] is Long)
        // A config that passes the check but a ping path with no handler makes the ping stage
        // fail.
        val ping = preflight(CONFIG, "/missing")
        assertEquals(listOf(false, "ping", "olcRTC HTTP ping failed"), listOf(ping["ok"], ping["stage"], ping["error"]))
        // Putting "zz" at the front of key_hex makes the check stage fail. The ping then never
        // runs, so pingMs stays null.
        val check = preflight(CONFIG.replace("\"key_hex\": \"", "\"key_hex\": \"zz"), "/generate_204")
        assertEquals(listOf(false, "check", "olcRTC check failed", null), listOf(check["ok"], check["stage"], check["error"], check["pingMs"]))
        assertFalse(coreListening())
    }

    @Test
    fun statsAndProbesGoThroughTheCoreSocksPort() {
        val generation = connect()
        assertTunDatagramCounted(generation)

        val probe = call("probeConnectivity", mapOf("generation" to generation, "probeUrls" to listOf(web.url("/generate_204"))))
        assertEquals(listOf(true, 204), listOf(probe["ok"], probe["statusCode"]))
        val witness = call("probeExitWitness", mapOf("generation" to generation, "witnessUrls" to listOf(web.url("/ip"))))
        assertEquals(listOf(true, "127.0.0.1"), listOf(witness["ok"], witness["observedExitIp"]))

        withPublicIpServices { ipwho, _ ->
            val first = call("publicIpLookup", mapOf("generation" to generation))
            assertEquals(listOf(true, "127.0.0.1", "ZZ", "ipwho.is"), listOf(first["ok"], first["ip"], first["countryCode"], first["provider"]))
            ipwho.stop()
            val second = call("publicIpLookup", mapOf("generation" to generation))
            assertEquals(listOf(true, "127.0.0.1", "ip-api.com"), listOf(second["ok"], second["ip"], second["provider"]))
        }
        // One below the live generation counts as stale.
        assertEquals("stale-probe-generation", call("probeConnectivity", mapOf("generation" to generation - 1))["error"])
        // A preflight stands aside while the tunnel holds the core.
        assertEquals(false, call("preflight", mapOf("config" to CONFIG, "pingUrl" to web.url("/generate_204")))["ok"])
        assertEquals(true, call("queryBridgeStats", mapOf("generation" to generation))["bridgeRunning"])
    }

    @Test
    fun notificationDisconnectAndRevocationStopTheTunnel() = assertDisconnectActionAndRevocationStopTheTunnel(notificationId = 4)

    @Test
    fun stopBlockLiftsOnceItsProcessIsGoneOrItsUnboundTombstoneExpires() {
        // A live process that is not the tunnel. The tombstone bound to its token stays in force
        // for as long as the process runs.
        val stopper = ProcessBuilder("sleep", "30").start()
        createTombstone(filesDir, OlcRtcStopTombstone(5L, tokenForPid(stopper.pid().toInt())!!))
        // An unbound tombstone older than the stop timeout, with no tunnel process, has expired.
        createTombstone(filesDir, OlcRtcStopTombstone(6L, null))
        // Moves the unbound tombstone's timestamp 60 s into the past.
        File(filesDir, tombstoneFileName(OlcRtcStopTombstone(6L, null))).setLastModified(System.currentTimeMillis() - 60_000)
        // Relaunching drops the expired unbound tombstone. It keeps the bound one, because its
        // process still runs.
        host.finish()
        launch()
        assertEquals(listOf(OlcRtcStopTombstone(5L, tokenForPid(stopper.pid().toInt()))), listTombstones(filesDir))
        // The teardown block comes before the authorization check. With the block lifted, the same
        // null authorization gets INVALID_NATIVE_AUTHORIZATION instead.
        assertEquals("TEARDOWN_IN_PROGRESS", start(nextGeneration(), null)!!.code)
        assertEquals("STOP_IN_PROGRESS", host.call("olcrtc", "stop", mapOf("generation" to nextGeneration()))!!.code)

        // Ending the process that held the tombstone lifts the block. The channel then reports
        // generation 5 as disconnected and removes its tombstone.
        stopper.destroy()
        stopper.waitFor()
        assertEquals("INVALID_NATIVE_AUTHORIZATION", start(nextGeneration(), null)!!.code)
        assertNotNull(status(5L, "disconnected"))
        assertEquals(emptyList<OlcRtcStopTombstone>(), listTombstones(filesDir))
    }

    /**
     * The default olcrtc config. The preflight test edits its key_hex value to make the check
     * fail.
     */
    companion object {
        const val CONFIG = """{"provider": "jitsi", "transport": "datachannel", "room_id": "room-1", "client_id": "client-1",
            "key_hex": "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff", "socks_user": "dart", "socks_pass": "secret"}"""
    }
}
