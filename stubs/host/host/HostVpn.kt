// The OS's part of VpnService that Robolectric leaves out: the Builder's String overloads (Android's
// numeric address parser is missing on the JVM) hand on to its InetAddress overloads; an allowed or
// disallowed app is checked with the package manager, as Android's package service does; establish()
// hands out a TUN while the VPN is prepared (null otherwise, as on Android): one end of a connected
// loopback datagram pair, whose other end the host keeps as the TUN's far side (one datagram is one
// IP packet); and protect() answers as the OS does: true for a socket of this app while the VPN is
// prepared. Registered in src/test/resources/robolectric.properties.
package host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import standin.Socks5Server
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.DatagramChannel

/** The far side of the TUN that the last establish() handed out: what the app's TUN sends arrives here. */
object HostVpn {
    @Volatile
    var lastTun: DatagramChannel? = null

    fun isPrepared(): Boolean = VpnService.prepare(RuntimeEnvironment.getApplication()) == null
}

@Implements(VpnService.Builder::class)
class HostVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.addAddress(numeric(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.addRoute(numeric(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(numeric(address))

    // Android asks the package service that an allowed or disallowed app is installed.
    @Implementation
    protected fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (!HostVpn.isPrepared()) return null
        val loopback = InetAddress.getLoopbackAddress()
        val far = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        // The datagram pair stands in for a TUN interface, so the builder's addresses, routes and
        // DNS servers reach no interface or routing table here, where on Android establish
        // configures them on the TUN.
        val tun = DatagramChannel.open().bind(InetSocketAddress(loopback, 0)).use { near ->
            near.connect(far.localAddress)
            far.connect(near.localAddress)
            dupOf(near.javaClass.getMethod("getFD").apply { isAccessible = true }.invoke(near) as FileDescriptor)
        }
        // setBlocking(false) leaves the TUN descriptor non-blocking, as on Android.
        if (!ReflectionHelpers.getField<Boolean>(ReflectionHelpers.getField<Any>(builder, "mConfig"), "blocking")) {
            jdkCall("sun.nio.ch.IOUtil", "configureBlocking", tun, false)
        }
        HostVpn.lastTun = far
        return ParcelFileDescriptor(tun)
    }

    private fun numeric(address: String): InetAddress =
        runCatching { Socks5Server.numericAddress(address) }.getOrElse { throw IllegalArgumentException("Not a numeric address: $address") }
}

@Implements(VpnService::class)
class HostVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: Int): Boolean = HostVpn.isPrepared() && isSocket(socket)

    @Implementation
    override fun protect(socket: Socket): Boolean = protect(numberOf(socketDescriptor(socket)))
}
