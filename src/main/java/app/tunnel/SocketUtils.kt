/*
 * Internal helpers for closing resources while ignoring errors, binding a listening server socket
 * and creating a named fixed thread pool, each delegating to a private implementation.
 */
package app.tunnel

import java.io.Closeable
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal fun closeResource(closeable: Closeable?) {
    closeQuietly(closeable)
}

internal fun defaultBinder(): ServerSocketBinder = createBinder()

internal fun newNamedThreadPool(size: Int, name: String): ExecutorService = newThreadPool(size, name)

private fun closeQuietly(closeable: Closeable?) {
    closeable?.runCatching { close() }
}

private fun createBinder(): ServerSocketBinder = ServerSocketBinder { endpoint ->
    bindServer(endpoint)
}

private fun bindServer(endpoint: InetSocketAddress): BoundServer {
    val serverSocket = ServerSocket()

    return try {
        // Set before bind, where this option takes effect; the requested backlog of 1 allows only
        // one pending connection in the queue.
        serverSocket.reuseAddress = false
        serverSocket.bind(endpoint, 1)

        ServerSocketListener(serverSocket)
    } catch (error: Throwable) {
        // Closes the socket before rethrowing so a failed bind does not leave it open.
        closeQuietly(serverSocket)
        throw error
    }
}

private fun newThreadPool(size: Int, name: String): ExecutorService =
    Executors.newFixedThreadPool(size, NamedThreadFactory(name))
