/*
 * Tests ApiTcpBridge's rules for closing the local side, on loopback: a wrong token, a client that
 * stays silent past the accept timeout, a remote connect that outruns its timeout, and cancel and
 * close. Each test sees that the local side was closed through a null from exchange.
 */
package app.tunnel

import host.bridgeClient
import host.exchange
import host.startEchoServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApiTcpBridgeTest {
    private fun ApiTcpBridgeDescriptor.client() = bridgeClient(mapOf("port" to port, "token" to token))

    /** A connector whose connect never finishes, and the remote socket that it was handed. */
    private val remote = CompletableFuture<Socket>()
    /**
     * The connector completes remote with the socket it was given and then sleeps 30 s, so a
     * connect never finishes within these tests and a closed remote socket shows that the bridge
     * gave up.
     */
    private val hangingConnector = SocketConnector(connector = { socket, _, _, _ ->
        remote.complete(socket)
        Thread.sleep(30_000)
    })

    @Test
    fun aWrongTokenClosesTheLocalSide() {
        val bridge = ApiTcpBridge()
        val descriptor = bridge.open("127.0.0.1", startEchoServer(), 0, 3000)
        // Bumping only the first byte gives a token that differs from the real one in exactly one
        // place.
        val wrongToken = descriptor.token.copyOf().also { it[0] = (it[0] + 1).toByte() }
        assertNull(bridgeClient(mapOf("port" to descriptor.port, "token" to wrongToken)).exchange("ping"))
        bridge.close()
    }

    @Test
    fun aClientThatSendsNoTokenInTimeIsClosed() {
        val bridge = ApiTcpBridge(acceptTimeoutMs = 200)
        val descriptor = bridge.open("127.0.0.1", startEchoServer(), 0, 3000)
        Socket(InetAddress.getLoopbackAddress(), descriptor.port).use { silent ->
            silent.soTimeout = 5_000
            // A read returning -1 is end of stream: the bridge closed the silent socket after its
            // 200 ms accept timeout, well within the 5 s read timeout.
            assertEquals(-1, silent.getInputStream().read())
        }
        bridge.close()
    }

    @Test
    fun aConnectPastItsTimeoutClosesTheLocalSide() {
        val bridge = ApiTcpBridge(connector = hangingConnector)
        // Port 9 is handed to the hanging connector, which never dials it; with 200 as the last
        // argument, the connect outlasts its timeout.
        val client = bridge.open("127.0.0.1", 9, 0, 200).client()
        assertNull(client.exchange("ping"))
        assertTrue(remote.get(5, TimeUnit.SECONDS).isClosed)
        bridge.close()
    }

    @Test
    fun cancelAbortsTheConnectAndCloseEndsTheOtherConnections() {
        val bridge = ApiTcpBridge(connector = hangingConnector)
        val cancelled = bridge.open("127.0.0.1", 9, 0, 30_000)
        val cancelledClient = cancelled.client()
        val remoteSocket = remote.get(5, TimeUnit.SECONDS)
        val other = bridge.open("127.0.0.1", 9, 0, 30_000).client()
        bridge.cancel(cancelled.connectionId)
        assertNull(cancelledClient.exchange("ping"))
        assertTrue(remoteSocket.isClosed)
        bridge.close()
        // The second connection was never cancelled and is ended only by bridge.close.
        assertNull(other.exchange("ping"))
    }
}
