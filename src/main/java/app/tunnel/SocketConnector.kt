/*
 * Opens a TCP connection under one deadline covering both name resolution and the connection
 * attempts. `connect` resolves the host, then tries each address in turn on a fresh bound socket,
 * giving each attempt an even share of the time left. Resolution and every connect run on
 * `connectExecutor` through `runWithTimeout`, which polls the task and gives up once the socket is
 * closed, so closing a socket handed out through `publishSocket` cancels an ongoing connect. An
 * I/O failure moves on to the next address, while an abort ends the whole call; `close` shuts the
 * executor down.
 */
package app.tunnel

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class SocketConnector(
    private val socketFactory: () -> Socket = { Socket() },
    private val optionDescriptorFactory: SocketDescriptorProvider = SocketDescriptorFactory,
    private val connector: (Socket, String, Int, Int) -> Unit = { socket, host, port, timeoutMs ->
        socket.connect(InetSocketAddress(host, port), timeoutMs)
    },
    private val addressResolver: (String) -> List<String> = { host ->
        InetAddress.getAllByName(host).map { it.hostAddress!! }
    },
    private val connectExecutor: ExecutorService = tcpOpenExecutor()
) : Closeable {
    // publishSocket sees each socket before it is used and can refuse it; the returned socket is
    // connected and the caller must close it.
    fun connect(
        host: String,
        port: Int,
        maximumSegmentSize: Int,
        timeoutMs: Int,
        publishSocket: (Socket) -> Boolean
    ): Socket {
        validateTcpOpenArguments(host, port, maximumSegmentSize, timeoutMs)

        // Fixed once, so resolution and all attempts draw on the same budget.
        val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
        var current = socketFactory()
        try {
            prepareSocket(current, maximumSegmentSize, publishSocket)
            // Resolution counts against the deadline; the first socket serves only as its
            // cancellation signal here.
            val addresses = runWithTimeout(current, computeConnectTimeout(deadlineNanos)) { addressResolver(host) }
            if (addresses.isEmpty()) {
                throw UnknownHostException("API host has no addresses")
            }

            var lastFailure: IOException? = null
            for (index in addresses.indices) {
                if (index > 0) {
                    current = socketFactory()
                    prepareSocket(current, maximumSegmentSize, publishSocket)
                }
                val remainingAttempts = addresses.size - index
                val remainingTimeoutMs = computeConnectTimeout(deadlineNanos)
                // Example: 3 addresses with 9000 ms left give the first attempt 3000 ms; if it
                // fails after 3000 ms, the second gets 6000 / 2 = 3000 ms, and time one attempt
                // leaves unused passes on to the rest.
                val attemptTimeoutMs = (remainingTimeoutMs / remainingAttempts).coerceAtLeast(1)
                try {
                    runWithTimeout(current, attemptTimeoutMs) {
                        connector(current, addresses[index], port, attemptTimeoutMs)
                    }
                    // A socket closed by another thread right after connecting counts as an abort,
                    // not a success.
                    if (current.isClosed) {
                        throw ConnectAbortedException()
                    }
                    return current
                } catch (failure: ConnectAbortedException) {
                    throw failure
                } catch (failure: IOException) {
                    lastFailure = failure
                    // The failed socket is closed before the next address gets a new one.
                    runCatching { current.close() }
                }
            }
            throw lastFailure ?: IOException("API TCP connect failed")
        } catch (failure: Throwable) {
            runCatching { current.close() }
            throw failure
        }
    }

    private fun prepareSocket(
        socket: Socket,
        maximumSegmentSize: Int,
        publishSocket: (Socket) -> Boolean
    ) {
        if (!publishSocket(socket)) {
            throw ConnectAbortedException()
        }
        // Binds to an ephemeral port on the wildcard address before the segment size is set.
        socket.bind(InetSocketAddress(0))
        // Zero leaves the segment size at its default; the descriptor wrapper is closed by use.
        if (maximumSegmentSize != 0) {
            optionDescriptorFactory.wrapSocket(socket).use { descriptor ->
                descriptor.setMaximumSegmentSize(maximumSegmentSize)
            }
        }
    }

    private fun computeConnectTimeout(deadlineNanos: Long): Int {
        val remainingNanos = deadlineNanos - System.nanoTime()
        if (remainingNanos <= 0) {
            throw SocketTimeoutException("API TCP connect timed out")
        }
        // Round up to whole milliseconds, capped at 30 seconds.
        val remainingMilliseconds = ((remainingNanos + 999_999L) / 1_000_000L)
            .coerceAtMost(30_000L)
        // Example: 1_500_000 ns left gives (1_500_000 + 999_999) / 1_000_000 = 2 ms.
        return remainingMilliseconds.toInt()
    }

    private fun <T> runWithTimeout(
        socket: Socket,
        timeoutMs: Int,
        block: () -> T
    ): T {
        // A rejected submission, as an executor shut down by close gives, ends the connect as
        // aborted.
        val future = try {
            connectExecutor.submit(Callable(block))
        } catch (rejected: RejectedExecutionException) {
            throw ConnectAbortedException()
        }
        try {
            val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
            // Waits in slices of at most TCP_POLL_INTERVAL_NANOS so a close from another thread is
            // seen quickly.
            while (!socket.isClosed) {
                val remainingNanos = deadlineNanos - System.nanoTime()
                if (remainingNanos <= 0) {
                    throw SocketTimeoutException("API TCP connect timed out")
                }
                try {
                    return future.get(minOf(remainingNanos, TCP_POLL_INTERVAL_NANOS), TimeUnit.NANOSECONDS)
                } catch (timeout: TimeoutException) {
                    continue
                }
            }
            throw ConnectAbortedException()
        } catch (failure: ExecutionException) {
            // Unchecked causes and IOExceptions are rethrown unchanged; any other checked cause is
            // wrapped in an IOException.
            val cause = failure.cause ?: failure
            when (cause) {
                is IOException -> throw cause
                is RuntimeException -> throw cause
                is Error -> throw cause
                else -> throw IOException("API TCP connect failed", cause)
            }
        } finally {
            // On timeout or abort the task is still running, so it is cancelled with an interrupt.
            if (!future.isDone) {
                future.cancel(true)
            }
        }
    }

    override fun close() {
        // shutdownNow interrupts running tasks, and later submissions are rejected, so a pending
        // connect fails as aborted.
        connectExecutor.shutdownNow()
    }
}
