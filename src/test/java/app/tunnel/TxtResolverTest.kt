/*
 * Exercises the system_txt channel's resolveTxt against a local DNS server, over UDP and with a
 * TCP retry for truncated answers, and checks the null results for a refused name or a timeout.
 */
package app.tunnel

import host.Host
import host.setNetwork
import host.startDnsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TxtResolverTest {
    private fun Host.resolve(record: String, timeoutMs: Int = 2_000) =
        call("system_txt", "resolveTxt", mapOf("record" to record, "timeoutMs" to timeoutMs))!!.value as ByteArray?

    @Test
    fun resolveTxtReturnsTheNetworksDnsAnswer() {
        val host = Host()
        host.setNetwork("wifi")
        host.startDnsServer("v=policy1 allow").use {
            val reply = host.resolve("_policy.example.test")!!
            // Byte 7 is the low byte of the DNS header's answer count, so exactly one answer came
            // back.
            assertEquals(1, reply[7].toInt())
            assertTrue(String(reply).endsWith("v=policy1 allow"))
        }
        host.finish()
    }

    @Test
    fun aTruncatedUdpAnswerIsFetchedOverTcp() {
        val host = Host()
        host.setNetwork("cellular")
        val text = "v=policy1 " + "k".repeat(600)
        host.startDnsServer(text).use {
            val reply = host.resolve("_policy-staging.example.test")!!
            assertTrue(reply.size > 512)
            // Bit 0x02 of byte 2 is the truncation flag; it is clear and the reply exceeds 512
            // bytes, so the full answer arrived over TCP.
            assertEquals(0, reply[2].toInt() and 0x02)
            assertTrue(String(reply).contains("k".repeat(200)))
        }
        host.finish()
    }

    @Test
    fun aBadRecordNameOrATimeoutGivesNull() {
        val host = Host()
        host.setNetwork("wifi")
        host.startDnsServer("v=policy1", delayMs = 1_500).use {
            assertNull(host.resolve("example.test"))
            // The server waits 1_500 ms, longer than the 300 ms timeout.
            assertNull(host.resolve("_policy.example.test", timeoutMs = 300))
        }
        host.finish()
    }
}
