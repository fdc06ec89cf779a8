package com.dalvovik.bratvpn

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** The singbox channel (the Hysteria2 core) as Dart drives it through MainActivity, with SingBoxService in :vpnlib. */
@RunWith(RobolectricTestRunner::class)
class SingBoxChannelTest {
    private lateinit var host: Host
    private lateinit var web: HostHttpsServer

    @Before
    fun startApp() {
        ShadowVpnService.setPrepareResult(null)
        web = startHttpsServer()
        host = Host()
        host.call("singbox_status", "listen")
    }

    @After
    fun finishApp() {
        // A tunnel still up is stopped as Dart would, so that no teardown outlives the test.
        if (coreListening() || TProxyService.TProxyIsRunning()) {
            host.call("singbox", "stop", mapOf("generation" to nextGeneration()))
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
    )

    private fun synchronize(authorization: Map<String, Any>) =
        assertTrue(TunnelAuthorizationStore.applyAuthorization(host.activity, NativeTunnelAuthorization.fromMap(authorization)!!).isAuthorized)

    private fun nextGeneration() = VpnGenerationFiles.nextValue(host.activity)

    private fun start(generation: Long, authorization: Map<String, Any>?, config: String = CONFIG, timeoutMs: Long = Host.DEFAULT_TIMEOUT_MS) = host.call(
        "singbox",
        "start",
        mapOf(
            "generation" to generation,
            "config" to config,
            "nativeAuthorization" to authorization,
            "probeUrls" to listOf(web.url("/generate_204")),
        ),
        timeoutMs,
    )

    private fun status(generation: Long, status: String) = host.awaitEvent {
        it.channel.endsWith("/singbox_status") && (it.value as Map<*, *>)["status"] == status && it.value["generation"] == generation
    }

    /** Starts a tunnel after synchronizing a trial; returns its generation once connected. */
    private fun connect(): Long {
        val authorization = trial()
        synchronize(authorization)
        val generation = nextGeneration()
        assertEquals("success", start(generation, authorization)!!.kind)
        assertNotNull(status(generation, "connected"))
        return generation
    }

    // The core's SOCKS port; the test reads no Go core state, whose loader belongs to :vpnlib.
    private fun coreListening() = runCatching { Socket(InetAddress.getLoopbackAddress(), 10810).close() }.isSuccess

    private fun assertTunnelDown() = assertTrue(
        host.runUntil(5_000) {
            !coreListening() && !TProxyService.TProxyIsRunning() && ProcessStateStore.loadLiveSnapshot(host.activity) == null
        },
    )

    private fun call(method: String, arguments: Map<String, Any> = emptyMap()) = host.call("singbox", method, arguments)!!.value as Map<*, *>

    @Test
    fun startIsRefusedWithoutAuthorization() {
        assertEquals("INVALID_NATIVE_AUTHORIZATION", start(nextGeneration(), null)!!.code)
        val stale = trial()
        TunnelAuthorizationStore.applyAuthorization(host.activity, NativeTunnelAuthorization.createUnauthorized(revision + 1))
        val refused = start(nextGeneration(), stale)!!
        assertEquals("NATIVE_AUTHORIZATION_REJECTED", refused.code)
        assertEquals("stale-authorization", (refused.details as Map<*, *>)["reason"])
        assertFalse(coreListening())
    }

    @Test
    fun startConnectsCountsTrafficAndStopAnswersAfterDisconnected() {
        val generation = connect()
        assertEquals(listOf("connecting", "connected"), host.events.map { (it.value as Map<*, *>)["status"] })

        // A datagram on the TUN reaches the bridge, whose counters the channel reports.
        HostVpn.lastTun!!.write(ByteBuffer.wrap(ByteArray(40) { 0x45 }))
        assertTrue(host.runUntil(5_000) { call("queryBridgeStats", mapOf("generation" to generation))["txPackets"] == 1L })
        assertEquals(true, call("queryBridgeStats", mapOf("generation" to generation))["bridgeRunning"])

        val stop = nextGeneration()
        assertEquals("success", host.call("singbox", "stop", mapOf("generation" to stop))!!.kind)
        assertNotNull(status(stop, "disconnected"))
        assertTunnelDown()
        val stopped = call("queryBridgeStats", mapOf("generation" to stop))
        assertEquals(false, stopped["bridgeRunning"])
        assertEquals(0L, stopped["txPackets"])
        assertEquals("STALE_VPN_COMMAND", host.call("singbox", "queryBridgeStats", mapOf("generation" to generation))!!.code)
        assertEquals("STALE_VPN_COMMAND", host.call("singbox", "stop", mapOf("generation" to generation))!!.code)
        assertEquals("STALE_VPN_COMMAND", start(generation, trial())!!.code)
    }

    @Test
    fun probesGoThroughTheCoreAndReportTheExitTheServerSaw() {
        val generation = connect()
        val probe = call("probeConnectivity", mapOf("generation" to generation, "probeUrls" to listOf(web.url("/generate_204"))))
        assertEquals(probe.toString(), true, probe["ok"])
        assertEquals(204, probe["statusCode"])

        val witness = call("probeExitWitness", mapOf("generation" to generation, "witnessUrls" to listOf(web.url("/ip"))))
        assertEquals(witness.toString(), true, witness["ok"])
        assertEquals("127.0.0.1", witness["observedExitIp"])

        val recovered = call(
            "probeRecoveredTunnel",
            mapOf(
                "generation" to generation,
                "probeUrls" to listOf(web.url("/generate_204")),
                "exitProbeUrls" to listOf(web.url("/ip")),
                "expectedExitIps" to listOf("127.0.0.1"),
            ),
        )
        assertEquals(recovered.toString(), true, recovered["payloadOk"])
        assertEquals(true, recovered["exitMatched"])

        val stale = call("probeConnectivity", mapOf("generation" to generation - 1, "probeUrls" to listOf(web.url("/generate_204"))))
        assertEquals("stale-probe-generation", stale["error"])
    }

    @Test
    fun publicIpLookupAsksIpwhoThenIpApiThroughTheTunnel() {
        connect()
        // The hosts file of the test JVM names 127.0.0.1 for both services, played on free ports.
        val ipwho = startHttpsServer(standsFor = 443)
        val ipApi = startHttpServer(standsFor = 80)
        try {
            val first = call("publicIpLookup")
            assertEquals(first.toString(), true, first["ok"])
            assertEquals(listOf("127.0.0.1", "ZZ", "Loopback", "ipwho.is"), listOf(first["ip"], first["countryCode"], first["city"], first["provider"]))
            ipwho.stop()
            val second = call("publicIpLookup")
            assertEquals(second.toString(), "ip-api.com", second["provider"])
            assertEquals(listOf(true, "127.0.0.1", "ZZ", "Loopback"), listOf(second["ok"], second["ip"], second["countryCode"], second["city"]))
            ipApi.stop()
            val none = call("publicIpLookup")
            assertEquals(false, none["ok"])
            assertEquals(null, none["ip"])
            assertEquals("SocketException", none["error"])
        } finally {
            ipwho.stop()
            ipApi.stop()
        }
    }

    @Test
    fun notificationDisconnectAndRevocationStopTheTunnel() {
        connect()
        val notification = shadowOf(host.activity.getSystemService(NotificationManager::class.java)).getNotification(2)
        notification.actions.single { it.title == "Disconnect" }.actionIntent.send()
        assertNotNull(host.awaitEvent { (it.value as Map<*, *>)["status"] == "disconnected" })
        assertTunnelDown()

        // VpnService.onRevoke also stops the service, whose destruction finishes the teardown.
        connect()
        host.revokeVpn()
        assertTunnelDown()
    }

    @Test
    fun trialExpiryStopsTheRunningTunnel() {
        val generation = connect()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertNotNull(status(generation, "disconnected"))
        assertTunnelDown()
    }

    @Test
    fun deviceLabIntentsAreAnsweredOnTheirReceivers() {
        host.call("network_state_events", "listen")
        host.setNetwork("wifi")
        val epoch = (host.call("network_type", "getNetworkState")!!.value as Map<*, *>)["epoch"] as Long
        val generation = connect()
        val answers = ConcurrentHashMap<String, Bundle>()
        fun receiver(name: String) = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                answers[name] = resultData
            }
        }
        val qualification = DeviceLabNativeQualification.fromMap(
            mapOf(
                "campaignId" to "campaign-7", "roundId" to "round-2", "cellId" to "cell-a", "environment" to "staging",
                "candidateManifestDigest" to "ab".repeat(32), "routeIdentityDigest" to "0f".repeat(32), "engines" to listOf("singbox"),
            ),
        )!!
        val boundary = QualificationNetworkObservationRequest("singbox", generation, 1, epoch, "staging")
        val service = Intent(host.activity, SingBoxService::class.java)
        listOf(
            Intent(service).also {
                DeviceLabQualificationProbeRequest(
                    "singbox", generation, 1, epoch, qualification,
                    listOf(web.url("/generate_204")), listOf(web.url("/ip")), listOf("127.0.0.1"),
                ).populateIntent(it, receiver("probe"))
            },
            Intent(service).also { DeviceLabQualificationTerminalObservationRequest("singbox", generation, 1, epoch, qualification).writeToIntent(it, receiver("terminal")) },
            Intent(service).also { boundary.writeToIntent(it, receiver("network")) },
            Intent(service).also { QualificationLifecycleActionRequest(LifecycleAction.INJECT_DUPLICATE_CALLBACK, boundary).writeToIntent(it, receiver("lifecycle")) },
        ).forEach { host.activity.startService(it) }
        assertTrue(host.runUntil(15_000) { answers.size == 4 })
        assertEquals(generation, answers.getValue("terminal").getLong("generation"))
        assertTrue(answers.getValue("terminal").getBoolean("accepted"))
        listOf("probe", "network", "lifecycle").map(answers::getValue).forEach {
            assertEquals(generation, it.getLong("generation"))
            assertFalse(it.getBoolean("accepted"))
        }
        assertTrue(coreListening())
    }

    @Test
    fun consentDeniedThroughMainActivityAnswersPermissionDenied() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val authorization = trial()
        synchronize(authorization)
        assertEquals("success", start(nextGeneration(), authorization)!!.kind)
        val consent = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(24602, consent.requestCode)
        shadowOf(host.activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertNotNull(host.awaitEvent { (it.value as Map<*, *>)["status"] == "permission_denied" })
        assertFalse(coreListening())
    }

    @Test
    fun badConfigTakenPortAndLostBridgeEndInError() {
        val authorization = trial()
        synchronize(authorization)
        // The core refuses a config without a SOCKS5 mode.
        val refused = nextGeneration()
        assertEquals("success", start(refused, authorization, """{"server": "127.0.0.1:8443"}""")!!.kind)
        assertNotNull(status(refused, "error"))
        // The core can't listen where its SOCKS5 port must be.
        ServerSocket(10810, 1, InetAddress.getLoopbackAddress()).use {
            val blocked = nextGeneration()
            assertEquals("success", start(blocked, authorization)!!.kind)
            assertNotNull(status(blocked, "error"))
        }
        assertTunnelDown()
        // A bridge that stops under a running tunnel fails it.
        val generation = connect()
        TProxyService.TProxyRequestStopService()
        assertNotNull(status(generation, "error"))
        assertTunnelDown()
    }

    companion object {
        const val CONFIG = """{"server": "127.0.0.1:8443", "auth": "secret", "socks5": {"listen": "127.0.0.1:10810"}}"""
    }
}
