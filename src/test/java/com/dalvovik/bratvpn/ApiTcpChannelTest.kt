/*
 * Tests the api_tcp channel end to end through Host: opening a relay to a local echo server,
 * cancelling it, validating arguments, and handling a remote that refuses the connection.
 */
package com.dalvovik.bratvpn

import host.Host
import host.bridgeClient
import host.exchange
import host.startEchoServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ApiTcpChannelTest {
    private fun openArguments(port: Int, maximumSegmentSize: Int = 0) = mapOf(
        "host" to "127.0.0.1",
        "port" to port,
        "maximumSegmentSize" to maximumSegmentSize,
        "connectTimeoutMs" to 3000,
    )

    @Test
    fun openRelaysToTheRemoteUntilCancelled() {
        val host = Host()
        // The returned map carries the connectionId plus what bridgeClient needs to connect and
        // authenticate.
        val opened = host.call("api_tcp", "open", openArguments(startEchoServer(), maximumSegmentSize = 1200))!!.value as Map<*, *>
        val client = bridgeClient(opened)
        assertEquals("ping", client.exchange("ping"))
        assertEquals("success", host.call("api_tcp", "cancel", mapOf("connectionId" to opened["connectionId"]))!!.kind)
        assertNull(client.exchange("after cancel"))
        host.finish()
    }

    @Test
    fun badArgumentsAnswerInvalidArgumentAndAnUnreachableRemoteClosesTheLocalSide() {
        val host = Host()
        // 70000 is outside the TCP port range, an extra key is rejected, and a blank connectionId
        // fails cancel.
        assertEquals("INVALID_ARGUMENT", host.call("api_tcp", "open", openArguments(70000))!!.code)
        assertEquals("INVALID_ARGUMENT", host.call("api_tcp", "open", openArguments(1) + ("extra" to 1))!!.code)
        assertEquals("INVALID_ARGUMENT", host.call("api_tcp", "cancel", mapOf("connectionId" to " "))!!.code)
        // Binding port 0 and then closing the socket yields a port with nothing listening; open
        // still succeeds, and the local side then closes.
        val closedPort = ServerSocket(0).use { it.localPort }
        val opened = host.call("api_tcp", "open", openArguments(closedPort))!!.value as Map<*, *>
        assertNull(bridgeClient(opened).exchange("ping"))
        host.finish()
    }
}
