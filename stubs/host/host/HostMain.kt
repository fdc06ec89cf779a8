// The start: runs the host example on a script named by -Dscript (or read from stdin), one call a line:
// `<channel> <method> <json arguments>`, with `wait <ms>` to let Android's part run a while.
// Every reply and event is printed as it comes.
package host

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.Socket
import kotlin.system.exitProcess

object HostMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(HostRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.out.flush()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class HostRun {
    @Test
    fun run() {
        val script = System.getProperty("script")
        val lines = if (script.isNullOrBlank() || script == "-" || script.startsWith("\${")) {
            System.`in`.bufferedReader().readLines()
        } else {
            File(script).readLines()
        }
        val host = Host(onEvent = { println(it) }, onLateReply = { call, reply -> println("$call answered: $reply") })
        val startedAt = System.currentTimeMillis()
        var echoPort = ""
        var web = ""
        var generation = ""
        var opened: Map<*, *>? = null
        var client: Socket? = null
        for (raw in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            // $now+<ms> is the script's start on the wall clock plus that many milliseconds, e.g. a
            // trial's expiry as Dart hands it.
            val line = raw.replace("\$echoPort", echoPort).replace("\$web", web).replace("\$generation", generation).replace("\$connectionId", opened?.get("connectionId")?.toString().orEmpty())
                .replace(Regex("\\\$now\\+(\\d+)")) { (startedAt + it.groupValues[1].toLong()).toString() }
            val parts = line.split(Regex("\\s+"), limit = 3)
            println("> $line")
            when (parts[0]) {
                "wait" -> host.runFor(parts.getOrNull(1)?.toLongOrNull() ?: 1000)
                // The user's answer to the VPN consent dialog that the last start opened: "ok" or "cancel".
                "consent" -> host.answerConsent(parts.getOrNull(1) == "ok")
                // The active network ("wifi", "cellular" or "none"), and a TXT server as every network's DNS server.
                "network" -> host.setNetwork(parts.getOrElse(1) { "none" })
                // The user takes the VPN away, or taps the Disconnect action of the tunnel's notification.
                "revoke" -> host.revokeVpn()
                "disconnect" -> if (!host.disconnect()) println("no notification with a Disconnect action")
                // The probe and exit-witness server (later lines name its base URL as $web) and the
                // public IP lookup services that the app names (ipwho.is, ip-api.com).
                "web-server" -> {
                    web = startHttpsServer().url("")
                    val ipwho = startHttpsServer(standsFor = 443)
                    val ipApi = startHttpServer(standsFor = 80)
                    println("web server on $web (/generate_204, /ip); ipwho.is on 127.0.0.1:${ipwho.port}, ip-api.com on 127.0.0.1:${ipApi.port}")
                }
                "dns-server" -> host.startDnsServer(line.removePrefix("dns-server").trim()).also { println("dns server on 127.0.0.1:${it.udpPort} (udp), ${it.tcpPort} (tcp), as port 53") }
                // A loopback echo server, for api_tcp; later lines name its port as $echoPort
                // (and the last api_tcp connection as $connectionId).
                "echo-server" -> echoPort = startEchoServer().toString().also { println("echo server on 127.0.0.1:$it") }
                // Dart's socket to the last api_tcp connection: token first, then the text; prints the answer.
                "tcp" -> {
                    val socket = client ?: bridgeClient(opened ?: continue).also { client = it }
                    println(socket.exchange(line.removePrefix("tcp").trim())?.let { "tcp received: $it" } ?: "tcp closed by the bridge")
                }
                else -> {
                    // Dart would await invokeMethod until the call is answered. Here a call still
                    // unanswered at the timeout prints "no reply yet" and the script goes on, and
                    // its reply is printed later through onLateReply.
                    val reply = host.call(parts[0], parts.getOrElse(1) { "" }, fromJson(parts.getOrNull(2)))
                    println(reply?.toString() ?: "no reply yet")
                    if (parts.getOrNull(1) == "allocateAttemptGeneration") generation = reply?.value?.toString().orEmpty()
                    (reply?.value as? Map<*, *>)?.takeIf { it["token"] != null }?.let {
                        opened = it
                        client = null
                    }
                }
            }
        }
        host.finish()
    }
}
