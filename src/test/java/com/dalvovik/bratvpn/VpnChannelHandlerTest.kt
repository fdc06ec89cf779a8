/*
 * Drives the "engine" channel through MainActivity via Host, with a real loopback UDP socket
 * standing in as the AmneziaWG peer. Before each test, consent is preset as granted and status
 * events are subscribed. Every start takes a generation from allocateAttemptGeneration, a config
 * pointing at the peer, and a trial authorization. Statuses come back as events keyed by status
 * and generation. The tests cover syncing and revoking authorization, counting traffic that is
 * echoed by the peer, a config error and the consent dialog, the notification's disconnect action
 * and revocation, force-stopping every engine, and platform queries including VPN networks owned
 * by others.
 */
package com.dalvovik.bratvpn

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import android.provider.Settings
import host.Host
import host.HostVpn
import host.setNetwork
import host.startHttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.Base64

/** The engine channel as Dart drives it through MainActivity, with AmneziaWgService in :vpn. */
@RunWith(RobolectricTestRunner::class)
class VpnChannelHandlerTest {
    private lateinit var host: Host
    // The AmneziaWG peer: a UDP endpoint on this machine.
    private val peer = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))

    @Before
    fun startApp() {
        // A null prepare result means consent is already held, so starts go ahead without a dialog
        // unless a test sets an intent.
        ShadowVpnService.setPrepareResult(null)
        host = Host()
        // Status events are subscribed before any call so that host.events holds every status from
        // the first start on.
        host.call("status", "listen")
    }

    @After
    fun finishApp() {
        host.finish()
        peer.close()
    }

    // As Dart hands it in every call: the same revision always carries the same expiry.
    private val expiry = System.currentTimeMillis() + 3_600_000

    /**
     * Builds a trial authorization. revision defaults to 1, and the expiry is fixed per test
     * instance.
     */
    private fun trial(revision: Long = 1) = mapOf(
        "authRevision" to revision,
        "isTrial" to true,
        "trialExpiresAtEpochMillis" to expiry,
    )

    /**
     * Every engine call here expects an answer, so a missing one fails at once.
     */
    private fun engine(method: String, arguments: Any? = null) = host.call("engine", method, arguments)!!

    /**
     * Generations increase with each call; the traffic test asserts that a later one is larger.
     */
    private fun generation() = engine("allocateAttemptGeneration").value as Long

    private fun config(): String {
        // The same fixed 32-byte key serves as both the private key and the peer public key. Only
        // the Endpoint port matters for reaching the test socket.
        val key = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
        return """
            [Interface]
            PrivateKey = $key
            Address = 10.8.0.2/32
            DNS = 10.8.0.1
            Jc = 4
            Jmin = 40
            Jmax = 70
            H1 = 1
            [Peer]
            PublicKey = $key
            AllowedIPs = 10.8.0.0/24
            Endpoint = 127.0.0.1:${peer.socket().localPort}
        """.trimIndent()
    }

    /**
     * Every start passes an absent package to exclude and a route to leave outside the tunnel.
     */
    private fun start(generation: Long, config: String = config(), authorization: Map<String, Any> = trial()) = engine(
        "start",
        mapOf(
            "generation" to generation,
            "config" to config,
            "nativeAuthorization" to authorization,
            "disallowedPackages" to listOf("org.example.absent"),
            "excludedRouteCidrs" to listOf("192.168.0.0/16"),
        ),
    )

    /**
     * Matches only an event whose value equals this exact two-key map.
     */
    private fun status(generation: Long, status: String) = host.awaitEvent {
        it.value == mapOf("status" to status, "generation" to generation)
    }

    private fun connect(): Long {
        val generation = generation()
        assertEquals("success", start(generation).kind)
        assertNotNull(status(generation, "connected"))
        return generation
    }

    /**
     * The service's "awg_running" file in filesDir is what these tests use to tell that the tunnel
     * is up.
     */
    private val awgRunning get() = File(host.activity.filesDir, "awg_running").exists()

    @Test
    fun authorizationIsSynchronizedRevokedAndThenRefused() {
        // Counts authorization-changed broadcasts so far. Sync makes it 1 and revoke makes it 2,
        // so the malformed sync in between sent none.
        val changed = { shadowOf(host.activity.application).broadcastIntents.count { it.action == "com.dalvovik.bratvpn.NATIVE_TUNNEL_AUTHORIZATION_CHANGED" } }
        assertEquals("success", engine("synchronizeNativeTunnelAuthorization", mapOf("nativeAuthorization" to trial())).kind)
        assertTrue(TunnelAuthorizationStore.inspectState(host.activity, 0).state!!.authorization.isTrial)
        assertEquals(1, changed())
        // A map with only authRevision is incomplete and is refused without touching the stored
        // authorization.
        val malformed = engine("synchronizeNativeTunnelAuthorization", mapOf("nativeAuthorization" to mapOf("authRevision" to 2)))
        assertEquals("INVALID_NATIVE_AUTHORIZATION", malformed.code)

        assertEquals("success", engine("revokeNativeTunnelAuthorization", mapOf("authRevision" to 2)).kind)
        assertEquals(2, changed())
        // The start still carries the revision-1 trial, older than the revoked revision 2, so it
        // is rejected with reason "stale-authorization" and no tunnel comes up.
        val refused = start(generation())
        assertEquals("NATIVE_AUTHORIZATION_REJECTED", refused.code)
        assertEquals("stale-authorization", (refused.details as Map<*, *>)["reason"])
        assertFalse(awgRunning)
    }

    @Test
    fun startCarriesTrafficAndStopAnswersAfterDisconnected() {
        val earlier = generation()
        val generation = connect()
        assertTrue(generation > earlier)
        assertEquals(listOf("connecting", "connected"), host.events.mapNotNull { (it.value as? Map<*, *>)?.get("status") })
        assertTrue(awgRunning)
        // The active tunnel reports its generation as a String, while status events carry it as a
        // Long.
        assertEquals(mapOf("tunnelType" to "amneziawg", "status" to "connected", "generation" to generation.toString()), engine("getActiveTunnel").value)
        assertEquals(true, engine("isOurTunnelActive").value)

        // One IPv4 packet to 10.8.0.5 goes to the peer, which sends it back.
        HostVpn.lastTun!!.write(ByteBuffer.wrap(ByteArray(28).also { it[0] = 0x45; it[16] = 10; it[17] = 8; it[19] = 5 }))
        // The peer echoes the datagram back to whoever sent it, so the tunnel counts it once
        // outbound and once inbound.
        val echo = ByteBuffer.allocate(100)
        val from = peer.receive(echo)
        peer.send(echo.flip(), from)
        // 28 bytes sent plus the same 28 echoed gives 28 each way.
        val counters = mapOf("generation" to generation, "txBytes" to 28L, "rxBytes" to 28L)
        // The counters catch up asynchronously, so this polls for up to 5 seconds before the exact
        // comparison.
        assertTrue(host.runUntil(5_000) { engine("getTrafficStats", mapOf("generation" to generation)).value == counters })
        assertEquals(counters, engine("getTrafficStats", mapOf("generation" to generation)).value)
        // Stats under a generation that is not running come back as null.
        assertNull(engine("getTrafficStats", mapOf("generation" to generation + 1)).value)
        // Starting again under the running generation is refused as stale.
        assertEquals("STALE_VPN_COMMAND", start(generation).code)

        val stop = generation()
        assertEquals("success", engine("stop", mapOf("generation" to stop)).kind)
        // The check uses the events already recorded, not a wait, so "disconnected" must have
        // arrived before stop answered.
        assertTrue(host.events.any { it.value == mapOf("status" to "disconnected", "generation" to stop) })
        assertFalse(awgRunning)
        assertNull(engine("getActiveTunnel").value)
        assertEquals(false, engine("isOurTunnelActive").value)
    }

    @Test
    fun unparsableConfigEndsInErrorAndConsentIsAsked() {
        val bad = generation()
        // A truncated config is still accepted by the call. The failure shows up only as an
        // "error" status, and no tunnel comes up.
        assertEquals("success", start(bad, config = "[Interface]\nPrivateKey = c2hvcnQ=").kind)
        assertNotNull(status(bad, "error"))
        assertFalse(awgRunning)

        // Without consent the start waits for the dialog's answer on request code 24601.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        assertEquals(false, engine("hasVpnConsent").value)
        val denied = generation()
        assertEquals("success", start(denied).kind)
        // The consent dialog is launched for result with request code 24601.
        assertEquals(24601, shadowOf(host.activity).peekNextStartedActivityForResult().requestCode)
        host.answerConsent(granted = false)
        assertNotNull(status(denied, "permission_denied"))
        val granted = generation()
        assertEquals("success", start(granted).kind)
        // Granting consent lets the pending start go ahead to "connected", and hasVpnConsent then
        // answers true.
        host.answerConsent(granted = true)
        assertNotNull(status(granted, "connected"))
        assertEquals(true, engine("hasVpnConsent").value)
    }

    @Test
    fun disconnectActionAndRevocationStopTheTunnel() {
        connect()
        // Notification id 1 belongs to this engine's tunnel, and its "Disconnect" action is fired
        // as the user would fire it.
        val notification = shadowOf(host.activity.getSystemService(NotificationManager::class.java)).getNotification(1)
        notification.actions.single { it.title == "Disconnect" }.actionIntent.send()
        assertNotNull(host.awaitEvent { (it.value as Map<*, *>)["status"] == "disconnected" })
        assertFalse(awgRunning)

        val generation = connect()
        // Revoking the VPN ends the tunnel under its generation. The running file is removed
        // later, so the test polls for it.
        host.revokeVpn()
        assertNotNull(status(generation, "disconnected"))
        assertTrue(host.runUntil(5_000) { !awgRunning })
    }

    @Test
    fun forceStopOwnedTunnelsStopsWhicheverEngineRuns() {
        connect()
        assertEquals("success", engine("forceStopOwnedTunnels").kind)
        assertFalse(awgRunning)

        // Xray, sing-box and olcRTC tunnels, started through their own channels, are stopped the same way.
        val web = startHttpsServer()
        // olcRTC binds its process to a usable upstream network first.
        host.setNetwork("wifi")
        // Each entry gives a channel, its config and the SOCKS port its core listens on.
        val engines = listOf(
            Triple("xray", XrayChannelTest.CONFIG, 10807),
            Triple("singbox", SingBoxChannelTest.CONFIG, 10810),
            Triple("olcrtc", OlcRtcChannelTest.CONFIG, 10812),
        )
        for ((channel, config, socksPort) in engines) {
            // Each engine reports on its own "<channel>_status" stream, which has to be subscribed
            // before its start.
            host.call("${channel}_status", "listen")
            val arguments = mapOf(
                "generation" to generation(),
                "config" to config,
                "socksUser" to "dart",
                "socksPass" to "secret",
                "nativeAuthorization" to trial(),
                "probeUrls" to listOf(web.url("/generate_204")),
            )
            assertEquals("success", host.call(channel, "start", arguments)!!.kind)
            // Statuses from several streams interleave, so the event is matched by channel suffix
            // as well as status.
            assertNotNull(host.awaitEvent { it.channel.endsWith("/${channel}_status") && (it.value as Map<*, *>)["status"] == "connected" })
            assertEquals(channel, (engine("getActiveTunnel").value as Map<*, *>)["tunnelType"])
            assertEquals("success", engine("forceStopOwnedTunnels").kind)
            // The core's SOCKS port has stopped listening and no active tunnel is reported, which
            // shows that the engine channel stopped a tunnel started through another channel.
            assertFalse(loopbackPortListening(socksPort))
            assertNull(engine("getActiveTunnel").value)
        }
        web.stop()
    }

    @Test
    fun platformAnswersAndVpnNetworksOfOtherOwners() {
        assertEquals(false, engine("isAndroidTV").value)
        // Turning on the leanback feature flips isAndroidTV from false to true.
        shadowOf(host.activity.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(true, engine("isAndroidTV").value)
        assertEquals(true, engine("hasVpnConsent").value)
        val deviceId = Settings.Secure.getString(host.activity.contentResolver, Settings.Secure.ANDROID_ID)
        // The device id answered over the channel is the same 16-character ANDROID_ID that
        // Settings holds.
        assertEquals(16, deviceId.length)
        assertEquals(deviceId, engine("getAndroidDeviceId").value)

        assertEquals(false, engine("isSystemVpnActive").value)
        // A VPN network owned by another uid makes the system VPN active without counting as ours.
        addVpnNetwork(id = 70, ownerUid = Process.myUid() + 1)
        assertEquals(true, engine("isSystemVpnActive").value)
        assertEquals(false, engine("isOurTunnelActive").value)
        addVpnNetwork(id = 71, ownerUid = Process.myUid())
        // A VPN network owned by this app's uid counts as ours, and the active tunnel is then
        // reported as "owned" with no generation.
        assertEquals(true, engine("isOurTunnelActive").value)
        assertEquals(mapOf("tunnelType" to "owned", "status" to "connected"), engine("getActiveTunnel").value)
    }

    /**
     * Adds a network with the given id to the shadow ConnectivityManager, with a VPN transport and
     * the given owner uid.
     */
    private fun addVpnNetwork(id: Int, ownerUid: Int) {
        val manager = shadowOf(host.activity.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(id)
        manager.addNetwork(network, null)
        manager.setNetworkCapabilities(
            network,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                it.ownerUid = ownerUid
            },
        )
    }
}
