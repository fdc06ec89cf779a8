// The host's part of the network that Robolectric's ConnectivityManager only reports. setNetwork
// makes a network the active one and tells the registered callbacks, as the OS would.
// startDnsServer plays the networks' DNS server: a small TXT server on 127.0.0.1 that every network
// names as its DNS server. The app sends its queries to port 53, which an unprivileged host can't
// listen on, so loopback traffic to port 53 reaches the server's own ports, as a port redirect on
// the machine would: UDP through a DatagramSocketImplFactory, TCP through the networks' socket factory.
package host

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.DatagramSocketImpl
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketOptions
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.ConcurrentHashMap
import javax.net.SocketFactory
import kotlin.concurrent.thread

/** Makes [type] ("wifi", "cellular" or "none") the active network, validated; the one before it is lost. */
fun Host.setNetwork(type: String) {
    // A moment passes first: the main looper's clock moves only while the host runs it.
    runFor(10)
    val manager = activity.getSystemService(ConnectivityManager::class.java)!!
    val shadow = shadowOf(manager)
    val previous = manager.activeNetwork
    val legacyType = mapOf("wifi" to ConnectivityManager.TYPE_WIFI, "cellular" to ConnectivityManager.TYPE_MOBILE)[type]
    shadow.setActiveNetworkInfo(legacyType?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) })
    val network = manager.activeNetwork
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).apply {
        addTransportType(if (type == "wifi") NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    network?.let { shadow.setNetworkCapabilities(it, capabilities) }
    // Every registered callback is called at once on this thread, whatever its request, and gets
    // only onLost and onCapabilitiesChanged; Android calls matching callbacks only, on their
    // handler, and for a new network calls onAvailable before onCapabilitiesChanged and
    // onLinkPropertiesChanged after it.
    if (previous != null && previous != network) shadow.networkCallbacks.toList().forEach { it.onLost(previous) }
    network?.let { shadow.networkCallbacks.toList().forEach { callback -> callback.onCapabilitiesChanged(it, capabilities) } }
}

/** Starts a TXT server on 127.0.0.1 and makes it every network's DNS server on port 53. */
fun Host.startDnsServer(text: String, delayMs: Long = 0): TxtDnsServer {
    val server = TxtDnsServer(text, delayMs)
    LoopbackPorts.redirect(DNS_PORT, server.udpPort, server.tcpPort)
    val manager = activity.getSystemService(ConnectivityManager::class.java)!!
    for (network in manager.allNetworks) {
        shadowOf(manager).setLinkProperties(network, LinkProperties().apply { setDnsServers(listOf(LOOPBACK)) })
        // Sockets from this factory are bound to no network, whereas Android's
        // Network.getSocketFactory binds each socket it makes to that network.
        shadowOf(network).setSocketFactory(RedirectingSocketFactory)
    }
    return server
}

private const val DNS_PORT = 53
private val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")

/** A DNS server that answers every question with one TXT record of [text] after [delayMs]; UDP answers over 512 bytes come truncated. */
class TxtDnsServer(private val text: String, private val delayMs: Long) : Closeable {
    private val udp = DatagramChannel.open().bind(InetSocketAddress(LOOPBACK, 0))
    private val tcp = ServerSocket(0, 50, LOOPBACK)
    val udpPort = (udp.localAddress as InetSocketAddress).port
    val tcpPort = tcp.localPort

    init {
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    // A UDP query longer than 512 bytes is cut to its first 512 here, and replies
                    // keep to 512 bytes even when an EDNS option offers more, unlike servers that
                    // honor EDNS.
                    val buffer = ByteBuffer.allocate(512)
                    val from = udp.receive(buffer)
                    Thread.sleep(delayMs)
                    udp.send(ByteBuffer.wrap(answer(buffer.array().copyOf(buffer.position()), 512)), from)
                }
            }
        }
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val socket = tcp.accept()
                    thread(isDaemon = true) {
                        runCatching {
                            socket.use {
                                val input = DataInputStream(it.getInputStream())
                                val query = ByteArray(input.readUnsignedShort()).also(input::readFully)
                                Thread.sleep(delayMs)
                                val reply = answer(query, 0xFFFF)
                                DataOutputStream(it.getOutputStream()).apply { writeShort(reply.size); write(reply); flush() }
                            }
                        }
                    }
                }
            }
        }
    }

    /** The reply to [query]: its id and question, then the record, or no record and TC set when that exceeds [limit]. */
    fun answer(query: ByteArray, limit: Int): ByteArray {
        var end = 12
        while (query[end].toInt() != 0) end += query[end] + 1
        val question = query.copyOfRange(12, end + 5)
        val strings = text.toByteArray().toList().chunked(255).flatMap { listOf(it.size.toByte()) + it }.toByteArray()
        // Whatever type the question asks for, the answer is one TXT record (type 16, class 1)
        // with a fixed 60-second TTL, where a real server answers with the type asked.
        val record = byteArrayOf(0xC0.toByte(), 12, 0, 16, 0, 1, 0, 0, 0, 60, (strings.size shr 8).toByte(), strings.size.toByte()) + strings
        val full = header(query, truncated = false) + question + record
        return if (full.size <= limit) full else header(query, truncated = true) + question
    }

    private fun header(query: ByteArray, truncated: Boolean): ByteArray = byteArrayOf(
        query[0], query[1],
        (0x80 or (query[2].toInt() and 0x79) or (if (truncated) 0x02 else 0)).toByte(), 0x80.toByte(),
        0, 1, 0, if (truncated) 0 else 1, 0, 0, 0, 0,
    )

    override fun close() {
        udp.close()
        tcp.close()
    }
}

/** Loopback ports that the host can't listen on, and the ports that serve them instead. */
object LoopbackPorts {
    private val udp = ConcurrentHashMap<Int, Int>()
    private val tcp = ConcurrentHashMap<Int, Int>()

    init {
        @Suppress("DEPRECATION")
        DatagramSocket.setDatagramSocketImplFactory { RedirectedDatagramSocketImpl() }
    }

    fun redirect(port: Int, udpPort: Int, tcpPort: Int) {
        udp[port] = udpPort
        tcp[port] = tcpPort
    }

    fun udp(address: InetSocketAddress) = map(address, udp)

    fun tcp(address: SocketAddress) = map(address as InetSocketAddress, tcp)

    private fun map(address: InetSocketAddress, ports: Map<Int, Int>): InetSocketAddress {
        val port = ports[address.port]
        return if (port != null && address.address.isLoopbackAddress) InetSocketAddress(address.address, port) else address
    }
}

/** A UDP socket on a DatagramChannel whose loopback destinations go through [LoopbackPorts]. */
private class RedirectedDatagramSocketImpl : DatagramSocketImpl() {
    private val channel = DatagramChannel.open()
    private val socket get() = channel.socket()

    override fun create() = Unit

    override fun bind(lport: Int, laddr: InetAddress?) {
        socket.bind(InetSocketAddress(laddr, lport))
        localPort = socket.localPort
    }

    override fun connect(address: InetAddress, port: Int) = socket.connect(LoopbackPorts.udp(InetSocketAddress(address, port)))

    override fun disconnect() = socket.disconnect()

    override fun send(p: DatagramPacket) =
        socket.send(DatagramPacket(p.data, p.offset, p.length, LoopbackPorts.udp(p.socketAddress as InetSocketAddress)))

    override fun receive(p: DatagramPacket) = socket.receive(p)

    /**
     * Peek and the multicast calls below throw SocketException, whereas the JDK's own datagram
     * sockets support them.
     */
    override fun peek(i: InetAddress): Int = throw SocketException("peek is not supported")

    override fun peekData(p: DatagramPacket): Int = throw SocketException("peek is not supported")

    override fun setTTL(ttl: Byte) = throw SocketException("multicast is not supported")

    override fun getTTL(): Byte = throw SocketException("multicast is not supported")

    override fun setTimeToLive(ttl: Int) = throw SocketException("multicast is not supported")

    override fun getTimeToLive(): Int = throw SocketException("multicast is not supported")

    override fun join(inetaddr: InetAddress) = throw SocketException("multicast is not supported")

    override fun leave(inetaddr: InetAddress) = throw SocketException("multicast is not supported")

    override fun joinGroup(mcastaddr: SocketAddress, netIf: NetworkInterface?) = throw SocketException("multicast is not supported")

    override fun leaveGroup(mcastaddr: SocketAddress, netIf: NetworkInterface?) = throw SocketException("multicast is not supported")

    override fun close() = channel.close()

    override fun setOption(optID: Int, value: Any?) {
        // Only SO_TIMEOUT and the two buffer sizes can be set; others, such as SO_BROADCAST, throw
        // here, where the JDK's own datagram socket accepts them.
        when (optID) {
            SocketOptions.SO_TIMEOUT -> socket.soTimeout = value as Int
            SocketOptions.SO_RCVBUF -> socket.receiveBufferSize = value as Int
            SocketOptions.SO_SNDBUF -> socket.sendBufferSize = value as Int
            else -> throw SocketException("option $optID is not supported")
        }
    }

    override fun getOption(optID: Int): Any = when (optID) {
        SocketOptions.SO_TIMEOUT -> socket.soTimeout
        SocketOptions.SO_RCVBUF -> socket.receiveBufferSize
        SocketOptions.SO_SNDBUF -> socket.sendBufferSize
        SocketOptions.SO_BINDADDR -> socket.localAddress
        else -> throw SocketException("option $optID is not supported")
    }
}

/** The networks' socket factory: TCP sockets whose loopback destinations go through [LoopbackPorts]. */
private object RedirectingSocketFactory : SocketFactory() {
    override fun createSocket(): Socket = object : Socket() {
        override fun connect(endpoint: SocketAddress, timeout: Int) = super.connect(LoopbackPorts.tcp(endpoint), timeout)
    }

    override fun createSocket(host: String, port: Int) = createSocket(InetAddress.getByName(host), port)

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int) =
        createSocket(InetAddress.getByName(host), port, localHost, localPort)

    override fun createSocket(host: InetAddress, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int) =
        createSocket().apply {
            bind(InetSocketAddress(localAddress, localPort))
            connect(InetSocketAddress(address, port))
        }
}
