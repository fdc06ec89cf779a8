package com.dalvovik.bratvpn

import android.app.NotificationManager
import app.tunnel.OlcRtcStartMarker
import app.tunnel.OlcRtcStopTombstone
import app.tunnel.VpnGenerationFiles
import host.Host
import host.HostHttpsServer
import host.HostVpn
import host.setNetwork
import host.startHttpServer
import host.startHttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer

/** The olcrtc channel as Dart drives it through MainActivity, with both olcRTC services in :olcrtc. */
@RunWith(RobolectricTestRunner::class)
class OlcRtcChannelTest {
    private lateinit var host: Host
    private lateinit var web: HostHttpsServer
    private val filesDir: File get() = RuntimeEnvironment.getApplication().filesDir
    private var tombstonesWhileDisconnecting: List<OlcRtcStopTombstone>? = null

    @Before
    fun startApp() {
        ShadowVpnService.setPrepareResult(null)
        web = startHttpsServer()
        launch()
    }

    private fun launch() {
        host = Host { event ->
            if ((event.value as? Map<*, *>)?.get("status") == "disconnecting") tombstonesWhileDisconnecting = listTombstones(filesDir)
        }
        // The service binds its process to a usable upstream network before the transport starts.
        host.setNetwork("wifi")
        host.call("olcrtc_status", "listen")
    }

    @After
    fun finishApp() {
        if (coreListening()) {
            host.call("olcrtc", "stop", mapOf("generation" to nextGeneration()))
            assertTunnelDown()
        }
        host.finish()
        web.stop()
    }

    private var revision = 0L

    // As Dart's synchronize hands a trial to the store, and start hands it again.
    private fun trial() = mapOf(
        "authRevision" to ++revision,
        "isTrial" to true,
        "trialExpiresAtEpochMillis" to System.currentTimeMillis() + 60_000,
    ).also { assertTrue(TunnelAuthorizationStore.applyAuthorization(host.activity, NativeTunnelAuthorization.fromMap(it)!!).isAuthorized) }

    private fun nextGeneration() = VpnGenerationFiles.nextValue(host.activity)

    private fun start(generation: Long, authorization: Map<String, Any>?) = host.call(
        "olcrtc",
        "start",
        mapOf(
            "generation" to generation,
            "config" to CONFIG,
            "nativeAuthorization" to authorization,
            "probeUrls" to listOf(web.url("/generate_204")),
        ),
    )!!

    private fun status(generation: Long, status: String) = host.awaitEvent {
        (it.value as Map<*, *>)["status"] == status && it.value["generation"] == generation
    }

    private fun connect(): Long {
        val generation = nextGeneration()
        assertEquals("success", start(generation, trial()).kind)
        assertNotNull(status(generation, "connected"))
        return generation
    }

    // The core's SOCKS port; the test reads no Go core state, whose loader belongs to :olcrtc.
    private fun coreListening() = runCatching { Socket(InetAddress.getLoopbackAddress(), 10812).close() }.isSuccess

    private fun assertTunnelDown() = assertTrue(
        host.runUntil(5_000) { !coreListening() && !TProxyService.TProxyIsRunning() && !File(filesDir, "olcrtc_running").exists() },
    )

    private fun call(method: String, arguments: Map<String, Any?>) = host.call("olcrtc", method, arguments)!!.value as Map<*, *>

    @Test
    fun startIsRefusedWithoutAuthorization() {
        assertEquals("INVALID_NATIVE_AUTHORIZATION", start(nextGeneration(), null).code)
        val stale = trial()
        TunnelAuthorizationStore.applyAuthorization(host.activity, NativeTunnelAuthorization.createUnauthorized(revision + 1))
        val refused = start(nextGeneration(), stale)
        assertEquals("NATIVE_AUTHORIZATION_REJECTED", refused.code)
        host.runFor(300)
        assertFalse(coreListening())
    }

    @Test
    fun startMarksItsProcessUntilConnectedAndStopAnswersAfterDisconnected() {
        val generation = nextGeneration()
        assertEquals("success", start(generation, trial()).kind)
        assertTrue(host.runUntil(5_000) { listMarkers(filesDir) == listOf(OlcRtcStartMarker(generation, currentProcessToken()!!)) })
        assertNotNull(status(generation, "connected"))
        assertEquals(listOf("connecting", "connected"), host.events.map { (it.value as Map<*, *>)["status"] })
        assertEquals(emptyList<OlcRtcStartMarker>(), listMarkers(filesDir))
        assertEquals(currentProcessToken(), readProcessToken(File(filesDir, "olcrtc_running")))

        val stop = nextGeneration()
        assertEquals("success", host.call("olcrtc", "stop", mapOf("generation" to stop))!!.kind)
        assertNotNull(status(stop, "disconnected"))
        assertEquals(listOf(OlcRtcStopTombstone(stop, currentProcessToken())), tombstonesWhileDisconnecting)
        assertEquals(emptyList<OlcRtcStopTombstone>(), listTombstones(filesDir))
        assertTunnelDown()
        assertEquals("STALE_VPN_COMMAND", host.call("olcrtc", "stop", mapOf("generation" to generation))!!.code)
    }

    @Test
    fun preflightTimesBothStagesAndNamesTheOneThatFailed() {
        fun preflight(config: String, path: String) = call("preflight", mapOf("config" to config, "pingUrl" to web.url(path)))
        val passed = preflight(CONFIG, "/generate_204")
        assertEquals(passed.toString(), true, passed["ok"])
        assertTrue(passed["checkMs"] is Long && passed["pingMs"] is Long)
        val ping = preflight(CONFIG, "/missing")
        assertEquals(listOf(false, "ping", "olcRTC HTTP ping failed"), listOf(ping["ok"], ping["stage"], ping["error"]))
        val check = preflight(CONFIG.replace("\"key_hex\": \"", "\"key_hex\": \"zz"), "/generate_204")
        assertEquals(listOf(false, "check", "olcRTC check failed", null), listOf(check["ok"], check["stage"], check["error"], check["pingMs"]))
        assertFalse(coreListening())
    }

    @Test
    fun statsAndProbesGoThroughTheCoreSocksPort() {
        val generation = connect()
        HostVpn.lastTun!!.write(ByteBuffer.wrap(ByteArray(40) { 0x45 }))
        assertTrue(host.runUntil(5_000) { call("queryBridgeStats", mapOf("generation" to generation))["txPackets"] == 1L })
        assertEquals(true, call("queryBridgeStats", mapOf("generation" to generation))["bridgeRunning"])

        val probe = call("probeConnectivity", mapOf("generation" to generation, "probeUrls" to listOf(web.url("/generate_204"))))
        assertEquals(listOf(true, 204), listOf(probe["ok"], probe["statusCode"]))
        val witness = call("probeExitWitness", mapOf("generation" to generation, "witnessUrls" to listOf(web.url("/ip"))))
        assertEquals(listOf(true, "127.0.0.1"), listOf(witness["ok"], witness["observedExitIp"]))

        // The hosts file of the test JVM names 127.0.0.1 for both services, played on free ports.
        val ipwho = startHttpsServer(standsFor = 443)
        val ipApi = startHttpServer(standsFor = 80)
        try {
            val first = call("publicIpLookup", mapOf("generation" to generation))
            assertEquals(listOf(true, "127.0.0.1", "ZZ", "ipwho.is"), listOf(first["ok"], first["ip"], first["countryCode"], first["provider"]))
            ipwho.stop()
            val second = call("publicIpLookup", mapOf("generation" to generation))
            assertEquals(listOf(true, "127.0.0.1", "ip-api.com"), listOf(second["ok"], second["ip"], second["provider"]))
        } finally {
            ipwho.stop()
            ipApi.stop()
        }
        assertEquals("stale-probe-generation", call("probeConnectivity", mapOf("generation" to generation - 1))["error"])
        // A preflight stands aside while the tunnel holds the core.
        assertEquals(false, call("preflight", mapOf("config" to CONFIG, "pingUrl" to web.url("/generate_204")))["ok"])
        assertEquals(true, call("queryBridgeStats", mapOf("generation" to generation))["bridgeRunning"])
    }

    @Test
    fun notificationDisconnectAndRevocationStopTheTunnel() {
        connect()
        val notification = shadowOf(host.activity.getSystemService(NotificationManager::class.java)).getNotification(4)
        notification.actions.single { it.title == "Disconnect" }.actionIntent.send()
        assertNotNull(host.awaitEvent { (it.value as Map<*, *>)["status"] == "disconnected" })
        assertTunnelDown()

        // VpnService.onRevoke also stops the service, whose destruction finishes the teardown.
        connect()
        host.revokeVpn()
        assertTunnelDown()
    }

    @Test
    fun stopBlockLiftsOnceItsProcessIsGoneOrItsUnboundTombstoneExpires() {
        val stopper = ProcessBuilder("sleep", "30").start()
        createTombstone(filesDir, OlcRtcStopTombstone(5L, tokenForPid(stopper.pid().toInt())!!))
        // An unbound tombstone older than the stop timeout, with no tunnel process, has expired.
        createTombstone(filesDir, OlcRtcStopTombstone(6L, null))
        File(filesDir, tombstoneFileName(OlcRtcStopTombstone(6L, null))).setLastModified(System.currentTimeMillis() - 60_000)
        host.finish()
        launch()
        assertEquals(listOf(OlcRtcStopTombstone(5L, tokenForPid(stopper.pid().toInt()))), listTombstones(filesDir))
        assertEquals("TEARDOWN_IN_PROGRESS", start(nextGeneration(), null).code)
        assertEquals("STOP_IN_PROGRESS", host.call("olcrtc", "stop", mapOf("generation" to nextGeneration()))!!.code)

        stopper.destroy()
        stopper.waitFor()
        assertEquals("INVALID_NATIVE_AUTHORIZATION", start(nextGeneration(), null).code)
        assertNotNull(status(5L, "disconnected"))
        assertEquals(emptyList<OlcRtcStopTombstone>(), listTombstones(filesDir))
    }

    companion object {
        const val CONFIG = """{"provider": "jitsi", "transport": "datachannel", "room_id": "room-1", "client_id": "client-1",
            "key_hex": "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff", "socks_user": "dart", "socks_pass": "secret"}"""
    }
}
