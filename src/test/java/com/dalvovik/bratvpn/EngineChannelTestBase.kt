/*
 * Gives each engine's channel test a shared fixture and its shared checks, run through a Host that
 * stands in for Dart. Before each test it turns off the VPN consent prompt, starts a local HTTPS
 * server and launches the host listening to "<channel>_status". After each test it stops any
 * tunnel still up, then closes the host and the server. A start takes three steps in order:
 * synchronizedTrial writes a trial authorization to the store, nextGeneration takes a fresh
 * generation, and start sends both with the default config and the local probe URL. The status
 * helper then waits for the event of that generation. The revision counter is shared across a
 * test, so each trial outranks the one before it.
 */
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
import host.startHttpServer
import host.startHttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * What the xray, singbox and olcrtc channel tests share: the app and a local HTTPS server around each
 * test, trials handed as Dart does, starts and status events on [channel], and the checks that a
 * tunnel is down. [corePort] is the core's SOCKS port, [config] the config that a start hands by
 * default, [startArguments] the further arguments of the channel's start.
 */
abstract class EngineChannelTestBase(
    private val channel: String,
    private val corePort: Int,
    private val config: String,
    private val startArguments: Map<String, Any> = emptyMap(),
) {
    /**
     * Replaced on every launch. A test that relaunches must finish the old host first, as the
     * olcrtc stop-block test does.
     */
    protected lateinit var host: Host
    protected lateinit var web: HostHttpsServer
    /**
     * Raised before each use, so the first trial carries revision 1.
     * assertStartIsRefusedWithoutAuthorization stores revision + 1 to make the last trial stale.
     */
    protected var revision = 0L

    @Before
    fun startApp() {
        // With no prepare intent, VpnService.prepare reports the app as already allowed, so starts
        // skip the consent dialog unless a test sets one.
        ShadowVpnService.setPrepareResult(null)
        web = startHttpsServer()
        launch()
    }

    /** Starts the app and listens to the channel's status events. */
    protected fun launch() {
        // createHost is open so that a subclass can hook events or set a network before the test
        // starts.
        host = createHost()
        // Without this subscription no status events are recorded, and every status() wait would
        // time out.
        host.call("${channel}_status", "listen")
    }

    protected open fun createHost() = Host()

    @After
    fun finishApp() {
        // A tunnel still up is stopped as Dart would, so that no teardown outlives the test.
        if (coreListening() || TProxyService.TProxyIsRunning()) {
            // Even the teardown stop carries a fresh generation, as every command from Dart does.
            host.call(channel, "stop", mapOf("generation" to nextGeneration()))
            assertTunnelDown()
        }
        // The host is finished before the web server stops, so no in-flight probe loses its server
        // before the app is gone.
        host.finish()
        web.stop()
    }

    // As Dart's synchronize hands a trial to the store, and start hands it again.
    protected fun trial() = mapOf(
        "authRevision" to ++revision,
        "isTrial" to true,
        "trialExpiresAtEpochMillis" to System.currentTimeMillis() + 60_000,
    )

    /**
     * Returns the same map it stored, so a later start hands exactly the authorization the store
     * already holds.
     */
    protected fun synchronizedTrial() = trial().also { synchronize(it) }

    /**
     * The !! fails the test if the map doesn't parse. The assertion requires the store to accept
     * the trial as authorized.
     */
    private fun synchronize(authorization: Map<String, Any>) =
        assertTrue(TunnelAuthorizationStore.applyAuthorization(host.activity, NativeTunnelAuthorization.fromMap(authorization)!!).isAuthorized)

    /**
     * Each command takes a new generation. Status events are matched by it, so reusing one would
     * confuse which attempt an event belongs to.
     */
    protected fun nextGeneration() = VpnGenerationFiles.nextValue(host.activity)

    /**
     * startArguments is added last, so on a key clash its value replaces the default one. The
     * probe URL points at the local server's /generate_204. Callers use !! on the result because a
     * start must always answer.
     */
    protected fun start(generation: Long, authorization: Map<String, Any>?, config: String = this.config, timeoutMs: Long = Host.DEFAULT_TIMEOUT_MS) = host.call(
        channel,
        "start",
        mapOf(
            "generation" to generation,
            "config" to config,
            "nativeAuthorization" to authorization,
            "probeUrls" to listOf(web.url("/generate_204")),
        ) + startArguments,
        timeoutMs,
    )

    /**
     * An event must match all three of channel suffix, status and generation. A "connected" event
     * from an older generation therefore does not satisfy a wait for a newer one.
     */
    protected fun status(generation: Long, status: String) = host.awaitEvent {
        it.channel.endsWith("/${channel}_status") && (it.value as Map<*, *>)["status"] == status && it.value["generation"] == generation
    }

    /** Starts a tunnel after synchronizing a trial; returns its generation once connected. */
    protected fun connect(): Long {
        val authorization = synchronizedTrial()
        val generation = nextGeneration()
        // A start answers "success" as soon as it is accepted. The tunnel is only up once the
        // matching "connected" event arrives.
        assertEquals("success", start(generation, authorization)!!.kind)
        assertNotNull(status(generation, "connected"))
        return generation
    }

    // The core's SOCKS port; the test reads no Go core state, whose loader belongs to the service's process.
    protected fun coreListening() = loopbackPortListening(corePort)

    /**
     * Down means three things: no SOCKS listener, no bridge, and no live process snapshot. The
     * olcrtc test swaps the snapshot check for its own running file.
     */
    protected open fun tunnelIsDown() =
        !coreListening() && !TProxyService.TProxyIsRunning() && ProcessStateStore.loadLiveSnapshot(host.activity) == null

    /**
     * Polls for up to 5 s, because teardown finishes after the stop call has answered.
     */
    protected open fun assertTunnelDown() = assertTrue(host.runUntil(5_000) { tunnelIsDown() })

    /**
     * Casts the result value to a map. A null result or a non-map value fails the test right here.
     */
    protected fun call(method: String, arguments: Map<String, Any?> = emptyMap()) = host.call(channel, method, arguments)!!.value as Map<*, *>

    /** A probe of the web server through the tunnel that also proves the exit is 127.0.0.1. */
    protected fun exitProofProbe(generation: Long) = mapOf(
        "generation" to generation,
        "probeUrls" to listOf(web.url("/generate_204")),
        "exitProbeUrls" to listOf(web.url("/ip")),
        "expectedExitIps" to listOf("127.0.0.1"),
    )

    /** A datagram on the TUN reaches the bridge, whose counters the channel reports. */
    protected fun assertTunDatagramCounted(generation: Long) {
        // Writes a 40-byte datagram into the last TUN that HostVpn recorded. The counter check
        // then shows the bridge read it.
        HostVpn.lastTun!!.write(ByteBuffer.wrap(ByteArray(40) { 0x45 }))
        // Waits for txPackets to equal exactly 1L. Any other traffic on the TUN during the test
        // would keep this from matching.
        assertTrue(host.runUntil(5_000) { call("queryBridgeStats", mapOf("generation" to generation))["txPackets"] == 1L })
        assertEquals(true, call("queryBridgeStats", mapOf("generation" to generation))["bridgeRunning"])
    }

    /** A start with no authorization, or with one that a newer revision has replaced, is refused and runs no core. */
    protected fun assertStartIsRefusedWithoutAuthorization() {
        // A missing authorization is refused under its own code, before any revision comparison
        // takes place.
        assertEquals("INVALID_NATIVE_AUTHORIZATION", start(nextGeneration(), null)!!.code)
        val stale = synchronizedTrial()
        // Storing an unauthorized state one revision higher makes the trial just synchronized
        // older than the store's state.
        TunnelAuthorizationStore.applyAuthorization(host.activity, NativeTunnelAuthorization.createUnauthorized(revision + 1))
        val refused = start(nextGeneration(), stale)!!
        assertEquals("NATIVE_AUTHORIZATION_REJECTED", refused.code)
        assertEquals("stale-authorization", (refused.details as Map<*, *>)["reason"])
        // Gives a core that was started by mistake 300 ms to bind its port before the check.
        host.runFor(300)
        assertFalse(coreListening())
    }

    /** The Disconnect action of notification [notificationId] stops one tunnel, a revocation the next. */
    protected fun assertDisconnectActionAndRevocationStopTheTunnel(notificationId: Int) {
        connect()
        // Reads the posted notification through Robolectric's shadow NotificationManager. single()
        // fails unless there is exactly one Disconnect action.
        val notification = shadowOf(host.activity.getSystemService(NotificationManager::class.java)).getNotification(notificationId)
        notification.actions.single { it.title == "Disconnect" }.actionIntent.send()
        // This wait matches a "disconnected" event of any generation, because the action sends no
        // generation the test knows.
        assertNotNull(host.awaitEvent { (it.value as Map<*, *>)["status"] == "disconnected" })
        assertTunnelDown()

        // VpnService.onRevoke also stops the service, whose destruction finishes the teardown.
        connect()
        // Each half starts from a fresh connect(), because the first half left the tunnel down.
        host.revokeVpn()
        assertTunnelDown()
    }

    /** The user cancels the consent dialog that the start opened with [requestCode]: no core runs. */
    protected fun assertConsentDeniedAnswersPermissionDenied(requestCode: Int) {
        // The start parked itself behind the consent activity. Its request code must be the one
        // the caller expects.
        val consent = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(requestCode, consent.requestCode)
        // RESULT_CANCELED is what the activity receives when the user dismisses the dialog.
        shadowOf(host.activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertNotNull(host.awaitEvent { (it.value as Map<*, *>)["status"] == "permission_denied" })
        assertFalse(coreListening())
    }

    /** A taken core port fails a start; a bridge that stops under a running tunnel fails it. */
    protected fun assertTakenPortAndLostBridgeEndInError(authorization: Map<String, Any>) {
        // The core can't listen where its SOCKS port must be.
        ServerSocket(corePort, 1, InetAddress.getLoopbackAddress()).use {
            val blocked = nextGeneration()
            // The start is still accepted; the failure arrives later as an "error" status for the
            // same generation.
            assertEquals("success", start(blocked, authorization)!!.kind)
            assertNotNull(status(blocked, "error"))
        }
        assertTunnelDown()
        // A bridge that stops under a running tunnel fails it.
        val generation = connect()
        // Stops the bridge directly, behind the running tunnel, so that the channel has to notice
        // the loss itself.
        TProxyService.TProxyRequestStopService()
        assertNotNull(status(generation, "error"))
        assertTunnelDown()
    }

    /** Sends the four device-lab requests to [service] for [generation]; returns each receiver's answer by name. */
    protected fun deviceLabAnswers(service: Class<*>, generation: Long, networkEpoch: Long): Map<String, Bundle> {
        // A ResultReceiver built with no handler answers on the sender's thread, so answers may be
        // written off the test thread.
        val answers = ConcurrentHashMap<String, Bundle>()
        // Each receiver stores its answer under its own name. Four distinct names are what the
        // wait below counts on.
        fun receiver(name: String) = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                answers[name] = resultData
            }
        }
        // The qualification names only this channel among its engines. The !! fails the test if
        // the map doesn't parse.
        val qualification = DeviceLabNativeQualification.fromMap(
            mapOf(
                "campaignId" to "campaign-7", "roundId" to "round-2", "cellId" to "cell-a", "environment" to "staging",
                "candidateManifestDigest" to "ab".repeat(32), "routeIdentityDigest" to "0f".repeat(32), "engines" to listOf(channel),
            ),
        )!!
        // Shared by the network request and the lifecycle request. Its environment, "staging",
        // matches the qualification's.
        val boundary = QualificationNetworkObservationRequest(channel, generation, 1, networkEpoch, "staging")
        // A template intent aimed at the service. Each request writes its extras into its own
        // copy.
        val intent = Intent(host.activity, service)
        listOf(
            Intent(intent).also {
                DeviceLabQualificationProbeRequest(
                    channel, generation, 1, networkEpoch, qualification,
                    listOf(web.url("/generate_204")), listOf(web.url("/ip")), listOf("127.0.0.1"),
                ).populateIntent(it, receiver("probe"))
            },
            Intent(intent).also { DeviceLabQualificationTerminalObservationRequest(channel, generation, 1, networkEpoch, qualification).writeToIntent(it, receiver("terminal")) },
            Intent(intent).also { boundary.writeToIntent(it, receiver("network")) },
            Intent(intent).also { QualificationLifecycleActionRequest(LifecycleAction.INJECT_DUPLICATE_CALLBACK, boundary).writeToIntent(it, receiver("lifecycle")) },
        ).forEach { host.activity.startService(it) }
        // Waits up to 15 s until all four names have answered. A receiver that never answers fails
        // the test here.
        assertTrue(host.runUntil(15_000) { answers.size == 4 })
        return answers
    }

    /** Runs [block] with the public IP lookup services played here: ipwho.is over HTTPS, ip-api.com over HTTP. */
    protected fun withPublicIpServices(block: (ipwho: HostHttpsServer, ipApi: HostHttpsServer) -> Unit) {
        // The hosts file of the test JVM names 127.0.0.1 for both services, played on free ports.
        val ipwho = startHttpsServer(standsFor = 443)
        val ipApi = startHttpServer(standsFor = 80)
        // finally stops both servers even when an assertion inside the block throws.
        try {
            block(ipwho, ipApi)
        } finally {
            ipwho.stop()
            ipApi.stop()
        }
    }
}

/** Whether something listens on [port] of 127.0.0.1, such as a core's SOCKS server. */
fun loopbackPortListening(port: Int) = runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isSuccess
