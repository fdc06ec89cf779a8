/*
 * Runs the shared engine-channel checks against the "xray" channel, whose core listens on 10807,
 * with SOCKS user and password added to every start. Compared with singbox, a tunnel counts as
 * down only once isRunning is false too, and the connected event proves the TUN payload. Here
 * probeConnectivity checks the exit itself, and all four device-lab answers are refused. A start
 * that is waiting for consent gives no answer at all. The notification id is 3 and the consent
 * request code is 24603.
 */
package com.dalvovik.bratvpn

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** The xray channel as Dart drives it through MainActivity, with XrayService in :vpnlib. */
@RunWith(RobolectricTestRunner::class)
class XrayChannelTest : EngineChannelTestBase(
    channel = "xray",
    corePort = 10807,
    config = CONFIG,
    startArguments = mapOf("socksUser" to "dart", "socksPass" to "secret"),
) {
    /**
     * Every base-class check of a downed tunnel also requires the channel to report that xray is
     * not running.
     */
    override fun assertTunnelDown() {
        super.assertTunnelDown()
        assertEquals(false, host.call("xray", "isRunning")!!.value)
    }

    @Test
    fun startIsRefusedWithoutAuthorization() = assertStartIsRefusedWithoutAuthorization()

    @Test
    fun startConnectsCountsTrafficAndStopAnswersAfterDisconnected() {
        val generation = connect()
        assertEquals(listOf("connecting", "connected"), host.events.map { (it.value as Map<*, *>)["status"] })
        // The final "connected" event carries tunPayloadProven set to true.
        assertEquals(true, (host.events.last().value as Map<*, *>)["tunPayloadProven"])
        assertEquals(true, host.call("xray", "isRunning")!!.value)

        assertTunDatagramCounted(generation)

        val stop = nextGeneration()
        assertEquals("success", host.call("xray", "stop", mapOf("generation" to stop))!!.kind)
        assertNotNull(status(stop, "disconnected"))
        assertTunnelDown()
        assertEquals("STALE_VPN_COMMAND", host.call("xray", "stop", mapOf("generation" to generation))!!.code)
        assertEquals("STALE_VPN_COMMAND", start(generation, trial())!!.code)
    }

    @Test
    fun probesGoThroughTheCoreAndReportTheExitTheServerSaw() {
        val generation = connect()
        // With exit-proof arguments, the connectivity probe reports the exit as "matched" and
        // names the address the server saw.
        val probe = call("probeConnectivity", exitProofProbe(generation))
        assertEquals(probe.toString(), true, probe["ok"])
        assertEquals("matched", probe["exitProof"])
        assertEquals("127.0.0.1", probe["observedExitIp"])

        val witness = call("probeExitWitness", mapOf("generation" to generation, "witnessUrls" to listOf(web.url("/ip"))))
        assertEquals(true, witness["ok"])
        assertEquals("127.0.0.1", witness["observedExitIp"])

        val recovered = call("probeRecoveredTunnel", exitProofProbe(generation))
        assertEquals(true, recovered["payloadOk"])
        assertEquals(true, recovered["exitMatched"])

        val stale = call("probeConnectivity", mapOf("generation" to generation - 1, "probeUrls" to listOf(web.url("/generate_204"))))
        assertEquals("stale-probe-generation", stale["error"])
    }

    @Test
    fun notificationDisconnectAndRevocationStopTheTunnel() = assertDisconnectActionAndRevocationStopTheTunnel(notificationId = 3)

    @Test
    fun trialExpiryStopsTheRunningTunnel() {
        connect()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        // This wait matches any "disconnected" event, without checking its generation.
        assertNotNull(host.awaitEvent { (it.value as Map<*, *>)["status"] == "disconnected" })
        assertTunnelDown()
    }

    @Test
    fun deviceLabIntentsAreAnsweredOnTheirReceivers() {
        val generation = connect()
        // With network epoch 1, every answer echoes the running generation and is refused, and
        // xray keeps running afterwards.
        val answers = deviceLabAnswers(XrayService::class.java, generation, networkEpoch = 1)
        answers.values.forEach {
            assertEquals(generation, it.getLong("generation"))
            assertFalse(it.getBoolean("accepted"))
        }
        assertEquals(true, host.call("xray", "isRunning")!!.value)
    }

    @Test
    fun consentDeniedThroughMainActivityAnswersPermissionDenied() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val authorization = synchronizedTrial()
        // While consent is pending, the start gives no answer within 200 ms, so the call returns
        // null.
        assertEquals(null, start(nextGeneration(), authorization, timeoutMs = 200))
        assertConsentDeniedAnswersPermissionDenied(requestCode = 24603)
    }

    @Test
    fun badConfigTakenPortAndLostBridgeEndInError() {
        val authorization = synchronizedTrial()
        // The core refuses a config without outbounds.
        val refused = nextGeneration()
        // An empty outbounds list is accepted by the call and then ends in an "error" status.
        assertEquals("success", start(refused, authorization, """{"outbounds": []}""")!!.kind)
        assertNotNull(status(refused, "error"))
        assertTakenPortAndLostBridgeEndInError(authorization)
    }

    companion object {
        /**
         * The default config has a single outbound tagged "proxy".
         */
        const val CONFIG = """{"outbounds": [{"tag": "proxy", "protocol": "vless", "settings": {}}]}"""
    }
}
