/*
 * Runs the shared engine-channel checks against the "singbox" channel, whose core listens for
 * SOCKS5 on port 10810 and starts from CONFIG unless a test passes another config. Most tests
 * begin with connect(), which returns the generation the running tunnel was started under. Every
 * later call is judged against that generation: a stop sent under a newer generation is accepted
 * and ends in "disconnected", and after that the older generation is refused. Other tests cover
 * probes routed through the core, the public-IP lookup falling back from one service to the next,
 * trial expiry, device-lab broadcasts, consent denial and starts that fail.
 */
package com.dalvovik.bratvpn

import android.content.Intent
import host.setNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** The singbox channel (the Hysteria2 core) as Dart drives it through MainActivity, with SingBoxService in :vpnlib. */
@RunWith(RobolectricTestRunner::class)
class SingBoxChannelTest : EngineChannelTestBase(channel = "singbox", corePort = 10810, config = CONFIG) {
    @Test
    fun startIsRefusedWithoutAuthorization() = assertStartIsRefusedWithoutAuthorization()

    @Test
    fun startConnectsCountsTrafficAndStopAnswersAfterDisconnected() {
        val generation = connect()
        // Only these two statuses appear, in this order, so starting emits nothing else before the
        // tunnel is up.
        assertEquals(listOf("connecting", "connected"), host.events.map { (it.value as Map<*, *>)["status"] })

        assertTunDatagramCounted(generation)

        // The stop is sent under a fresh generation. Being newer than the running one, it is
        // accepted, and from then on it makes the running generation stale.
        val stop = nextGeneration()
        assertEquals("success", host.call("singbox", "stop", mapOf("generation" to stop))!!.kind)
        assertNotNull(status(stop, "disconnected"))
        assertTunnelDown()
        // Stats asked for under the stop's generation are still answered as a result map, with the
        // bridge down and zero packets, not as an error.
        val stopped = call("queryBridgeStats", mapOf("generation" to stop))
        assertEquals(false, stopped["bridgeRunning"])
        assertEquals(0L, stopped["txPackets"])
        // The running generation has now been superseded, so stats, stop and even a fresh start
        // under it are all refused with the same code.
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
        // The test server sees loopback as the client address because the whole path through the
        // core runs on this machine.
        assertEquals("127.0.0.1", witness["observedExitIp"])

        // The recovered-tunnel probe has to confirm both that the payload came through and that
        // the exit matched.
        val recovered = call("probeRecoveredTunnel", exitProofProbe(generation))
        assertEquals(recovered.toString(), true, recovered["payloadOk"])
        assertEquals(true, recovered["exitMatched"])

        // One below the running generation is stale. The probe reports this as an error string
        // inside its result, not as a channel error code.
        val stale = call("probeConnectivity", mapOf("generation" to generation - 1, "probeUrls" to listOf(web.url("/generate_204"))))
        assertEquals("stale-probe-generation", stale["error"])
    }

    @Test
    fun publicIpLookupAsksIpwhoThenIpApiThroughTheTunnel() {
        connect()
        // Stopping the two services one at a time shows the order they are asked in: the first
        // answers while it is up, then the second, and with both down the lookup fails with ip
        // null and the exception's class name.
        withPublicIpServices { ipwho, ipApi ->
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
        }
    }

    @Test
    fun notificationDisconnectAndRevocationStopTheTunnel() = assertDisconnectActionAndRevocationStopTheTunnel(notificationId = 2)

    @Test
    fun trialExpiryStopsTheRunningTunnel() {
        val generation = connect()
        // Two minutes takes the clock past the trial deadline connect() authorized with, so the
        // running tunnel has to end in "disconnected" under its own generation.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertNotNull(status(generation, "disconnected"))
        assertTunnelDown()
    }

    @Test
    fun deviceLabIntentsAreAnsweredOnTheirReceivers() {
        // Listening for network state and switching to wifi gives a current network epoch. The
        // device-lab network intent must carry that epoch.
        host.call("network_state_events", "listen")
        host.setNetwork("wifi")
        val epoch = (host.call("network_type", "getNetworkState")!!.value as Map<*, *>)["epoch"] as Long
        val generation = connect()
        val answers = deviceLabAnswers(SingBoxService::class.java, generation, networkEpoch = epoch)
        // Of the four device-lab answers, only "terminal" is accepted. Probe, network and
        // lifecycle are refused, but each still echoes the running generation.
        assertEquals(generation, answers.getValue("terminal").getLong("generation"))
        assertTrue(answers.getValue("terminal").getBoolean("accepted"))
        listOf("probe", "network", "lifecycle").map(answers::getValue).forEach {
            assertEquals(generation, it.getLong("generation"))
            assertFalse(it.getBoolean("accepted"))
        }
        // The core is still listening after the intents, so the accepted terminal answer did not
        // bring the tunnel down.
        assertTrue(coreListening())
    }

    @Test
    fun consentDeniedThroughMainActivityAnswersPermissionDenied() {
        // A non-null prepare intent means consent has not been given yet, so the start has to wait
        // for the system dialog.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val authorization = synchronizedTrial()
        // For this channel the start answers "success" right away, before consent is given. Xray
        // gives no answer at this point.
        assertEquals("success", start(nextGeneration(), authorization)!!.kind)
        assertConsentDeniedAnswersPermissionDenied(requestCode = 24602)
    }

    @Test
    fun badConfigTakenPortAndLostBridgeEndInError() {
        val authorization = synchronizedTrial()
        // The core refuses a config without a SOCKS5 mode.
        val refused = nextGeneration()
        // A config with a server but no socks5 block is still accepted by the call. The core's
        // refusal only shows up later as an "error" status under that generation.
        assertEquals("success", start(refused, authorization, """{"server": "127.0.0.1:8443"}""")!!.kind)
        assertNotNull(status(refused, "error"))
        assertTakenPortAndLostBridgeEndInError(authorization)
    }

    companion object {
        /**
         * The socks5 listen port must equal the corePort passed to the base class, because the
         * tests check that port to see whether the core is up.
         */
        const val CONFIG = """{"server": "127.0.0.1:8443", "auth": "secret", "socks5": {"listen": "127.0.0.1:10810"}}"""
    }
}
