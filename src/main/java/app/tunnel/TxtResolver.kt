/*
 * Serves a Flutter channel call that sends a DNS query for the given record to the first DNS
 * server of the active non-VPN network. It returns the raw response bytes, or null. The inFlight
 * flag lets one lookup run at a time, and a single-thread executor does the socket work. UDP is
 * tried first and TCP follows on truncation. A main-thread timer closes whichever socket is open
 * once the budget expires. close() refuses new calls, closes live sockets and interrupts the
 * worker.
 */
package app.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class TxtResolver(
  context: Context,
  messenger: BinaryMessenger,
) {
  private val connectivityManager =
    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  private val channel = MethodChannel(messenger, "com.dalvovik.vpn/system_txt")
  private val mainHandler = Handler(Looper.getMainLooper())
  private val executor = Executors.newSingleThreadExecutor()
  private val inFlight = AtomicBoolean(false)

  @Volatile private var closed = false
  @Volatile private var probeSocket: DatagramSocket? = null
  @Volatile private var tcpSocket: Socket? = null

  init {
    channel.setMethodCallHandler(::handleCall)
  }

  fun close() {
    closed = true
    channel.setMethodCallHandler(null)
    probeSocket?.close()
    tcpSocket?.close()
    executor.shutdownNow()
  }

  private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method != "resolveTxt") {
      result.notImplemented()
      return
    }

    val record: String? = call.argument("record")
    val timeoutMs: Int? = call.argument("timeoutMs")
    val activeNetwork = connectivityManager.activeNetwork
    val networkCapabilities = activeNetwork?.let(
      connectivityManager::getNetworkCapabilities
    )
    val systemDnsServer = activeNetwork?.let(
      connectivityManager::getLinkProperties
    )?.dnsServers?.firstOrNull()
    // A failed precondition answers null instead of an error. compareAndSet comes last, so the
    // in-flight slot is claimed only after every other check passes.
    if (closed ||
      record == null ||
      timeoutMs == null ||
      timeoutMs !in 1..5_000 ||
      activeNetwork == null ||
      systemDnsServer == null ||
      networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) != true ||
      !inFlight.compareAndSet(false, true)
    ) {
      result.success(null)
      return
    }

    val done = AtomicBoolean(false)
    // Closes the open sockets if the lookup outlives its timeout.
    val cancel = Runnable {
      if (!done.get()) {
        probeSocket?.close()
        tcpSocket?.close()
      }
    }
    // Closing a socket from the main thread makes a blocked receive or read throw, and the catch
    // turns that into null.
    mainHandler.postDelayed(cancel, timeoutMs.toLong())
    executor.execute {
      var response: ByteArray? = null
      try {
        val startedAt = System.nanoTime()
        val query = DnsQueryCodec.buildQuery(
          record = record,
          id = SecureRandom().nextInt(0x1_0000),
        )
        // probeSocket is published before binding, so the timer and close() can reach the socket
        // while it blocks.
        DatagramSocket().use { socket ->
          probeSocket = socket
          activeNetwork.bindSocket(socket)
          socket.connect(systemDnsServer, 53)
          // Each timeout is the time left since startedAt. For example, a timeoutMs of 2000 with
          // 600 ms spent gives 1400.
          socket.soTimeout = remainingTimeoutMs(timeoutMs, startedAt)
          socket.send(DatagramPacket(query, query.size))
          val packet = DatagramPacket(
            ByteArray(65535),
            65535,
          )
          socket.receive(packet)
          response = packet.data.copyOf(packet.length)
        }
        // Retries over TCP when the UDP answer is truncated.
        if (DnsQueryCodec.isTruncatedResponse(response!!, query)) {
          activeNetwork.socketFactory.createSocket().use { socket ->
            tcpSocket = socket
            socket.connect(
              InetSocketAddress(systemDnsServer, 53),
              remainingTimeoutMs(timeoutMs, startedAt),
            )
            socket.soTimeout = remainingTimeoutMs(timeoutMs, startedAt)
            val output = DataOutputStream(socket.getOutputStream())
            // TCP DNS messages carry a two-byte big-endian length prefix, which writeShort and
            // readUnsignedShort supply.
            output.writeShort(query.size)
            output.write(query)
            output.flush()
            val input = DataInputStream(socket.getInputStream())
            val length = input.readUnsignedShort()
            // A length below 12 cannot hold a DNS header. Failures here reach the catch and yield
            // null.
            require(length in 12..<0x1_0000)
            val tcpResponse = ByteArray(length)
            input.readFully(tcpResponse)
            response = tcpResponse
            // A still-truncated TCP answer is rejected. Because response was already set, the
            // catch resets it to null.
            require(!DnsQueryCodec.isTruncatedResponse(tcpResponse, query))
          }
        }
      } catch (ignored: Exception) {
        response = null
      } finally {
        // Once done is set, a timer that fires afterward skips closing. inFlight is released only
        // after both socket fields are cleared.
        done.set(true)
        mainHandler.removeCallbacks(cancel)
        probeSocket = null
        tcpSocket = null
        inFlight.set(false)
      }
      val resultBytes = response
      // The result is delivered on the main thread and dropped if close() has run.
      mainHandler.post {
        if (!closed) {
          result.success(resultBytes)
        }
      }
    }
  }

  /**
   * Elapsed nanoseconds become whole milliseconds. require throws when the budget is spent or the
   * resolver is closed, which ends the lookup with null.
   */
  private fun remainingTimeoutMs(timeoutMs: Int, startedAt: Long): Int {
    val elapsedMs = ((System.nanoTime() - startedAt) / 1_000_000L).toInt()
    val remaining = timeoutMs - elapsedMs
    require(remaining > 0 && !closed)
    return remaining
  }
}
