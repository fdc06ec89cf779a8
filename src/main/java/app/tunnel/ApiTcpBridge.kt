package app.tunnel

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

private object NanoTimeClock : () -> Long {
    /**
     * A monotonic clock, unaffected by wall-clock changes.
     */
    override fun invoke(): Long = System.nanoTime()
}

private class PublishRemoteFunction(private val publisher: RemotePublisher) : (Socket) -> Boolean {
    override fun invoke(socket: Socket): Boolean = publisher.publishRemote(socket)
}

/**
 * Relays one local loopback client per [open] to a remote TCP endpoint. The client connects to the
 * returned port on 127.0.0.1 and first writes the returned token, byte for byte; every byte after
 * it goes to the remote, and the remote's bytes come back on the same socket. A wrong or late token,
 * a failed connect, [cancel] and [close] close the local side.
 */
internal class ApiTcpBridge(
    private val connector: SocketConnector = SocketConnector(),
    private val acceptTimeoutMs: Int = ACCEPT_TIMEOUT_MS,
) {
    private val binder = defaultBinder()
    private val workers = newNamedThreadPool(WORKER_THREADS, "api-tcp-bridge")
    private val connections = ConcurrentHashMap<String, BridgeConnection>()
    private val random = SecureRandom()

    /** Binds the local port and returns at once; the accept, token check and connect run later. */
    fun open(
        host: String,
        port: Int,
        maximumSegmentSize: Int,
        connectTimeoutMilliseconds: Int,
    ): ApiTcpBridgeDescriptor {
        val deadlineNanos = NanoTimeClock() + TimeUnit.MILLISECONDS.toNanos(acceptTimeoutMs.toLong())
        val server = binder.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        val connection = BridgeConnection(server)
        val connectionId = UUID.randomUUID().toString()
        val token = ByteArray(TOKEN_BYTES).also(random::nextBytes)
        connections[connectionId] = connection
        try {
            workers.execute {
                try {
                    val client = acceptClient(connection, token, deadlineNanos)
                    val remote = connector.connect(
                        host,
                        port,
                        maximumSegmentSize,
                        connectTimeoutMilliseconds,
                        PublishRemoteFunction(connection),
                    )
                    workers.execute { relay(connectionId, connection, remote, client) }
                    relay(connectionId, connection, client, remote)
                } catch (_: Exception) {
                    finish(connectionId, connection)
                }
            }
        } catch (error: Throwable) {
            finish(connectionId, connection)
            throw error
        }
        return ApiTcpBridgeDescriptor(connectionId = connectionId, port = server.localPort, token = token)
    }

    /** Closes one connection; an unknown or finished id is ignored. */
    fun cancel(connectionId: String) {
        connections[connectionId]?.let { finish(connectionId, it) }
    }

    /** Closes every connection and stops the connect and relay threads. */
    fun close() {
        connections.forEach { (connectionId, connection) -> finish(connectionId, connection) }
        connector.close()
        workers.shutdownNow()
    }

    private fun acceptClient(connection: BridgeConnection, token: ByteArray, deadlineNanos: Long): Socket {
        connection.server.soTimeout(remainingMilliseconds(deadlineNanos))
        val client = connection.server.accept()
        if (!connection.publishRemote(client)) throw ConnectAbortedException()
        // One client per connection: the port closes once it is taken.
        closeResource(connection.server)
        client.soTimeout = remainingMilliseconds(deadlineNanos)
        val received = ByteArray(token.size)
        DataInputStream(client.getInputStream()).readFully(received)
        if (!MessageDigest.isEqual(received, token)) throw IOException("API TCP token mismatch")
        client.soTimeout = 0
        return client
    }

    private fun remainingMilliseconds(deadlineNanos: Long): Int {
        val remainingNanos = deadlineNanos - NanoTimeClock()
        if (remainingNanos <= 0) throw SocketTimeoutException("API TCP client did not connect in time")
        return TimeUnit.NANOSECONDS.toMillis(remainingNanos).toInt().coerceAtLeast(1)
    }

    private fun relay(connectionId: String, connection: BridgeConnection, from: Socket, to: Socket) {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
            // End of stream is passed on as a half-close; the connection closes once both
            // directions have ended.
            to.shutdownOutput()
            if (connection.openDirections.decrementAndGet() > 0) return
        } catch (_: IOException) {
        }
        finish(connectionId, connection)
    }

    private fun finish(connectionId: String, connection: BridgeConnection) {
        connections.remove(connectionId, connection)
        connection.close()
    }

    private companion object {
        const val TOKEN_BYTES = 32
        const val ACCEPT_TIMEOUT_MS = 10_000
        const val WORKER_THREADS = 32
    }
}

/** The listener and sockets of one bridged connection, so that a close reaches all of them. */
private class BridgeConnection(val server: BoundServer) : RemotePublisher {
    val openDirections = AtomicInteger(2)
    private val sockets = mutableListOf<Closeable>(server)
    private var closed = false

    /** Tracks [socket] for [close]; false, with the socket closed, once the connection is closed. */
    override fun publishRemote(socket: Socket): Boolean {
        val open = synchronized(this) { !closed && sockets.add(socket) }
        if (!open) closeResource(socket)
        return open
    }

    fun close() {
        val open = synchronized(this) {
            closed = true
            sockets.toList()
        }
        open.forEach(::closeResource)
    }
}
