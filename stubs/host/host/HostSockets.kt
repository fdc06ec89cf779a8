// The host's part of Android's socket calls that Robolectric leaves out (SocketDescriptorFactory,
// TcpSocketHandle): ParcelFileDescriptor.fromSocket, null under Robolectric, hands back a dup of the
// socket's descriptor, and Os.setsockoptInt, a no-op under Robolectric, sets the option on it through
// the JDK's own setsockopt.
// Registered in src/test/resources/robolectric.properties.
package host

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowParcelFileDescriptor
import java.io.FileDescriptor
import java.io.FileInputStream
import java.lang.reflect.InvocationTargetException
import java.net.Socket
import java.net.SocketImpl

@Implements(ParcelFileDescriptor::class)
class HostParcelFileDescriptor : ShadowParcelFileDescriptor() {
    companion object {
        /** A dup of the socket's descriptor, as on Android: dup2 onto a fresh descriptor of /dev/null. */
        @JvmStatic
        @Implementation
        fun fromSocket(socket: Socket): ParcelFileDescriptor {
            val impl = Socket::class.java.getDeclaredMethod("getImpl").apply { isAccessible = true }.invoke(socket)
            val descriptor = SocketImpl::class.java.getDeclaredMethod("getFileDescriptor").apply { isAccessible = true }.invoke(impl)
            val copy = FileInputStream("/dev/null").fd
            jdkCall("sun.nio.ch.FileDispatcherImpl", "dup0", descriptor, copy)
            return ParcelFileDescriptor(copy)
        }
    }
}

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class HostLinux : ShadowLinux() {
    @Implementation
    fun setsockoptInt(fd: FileDescriptor, level: Int, option: Int, value: Int) {
        // Net.setIntOption0(fd, mayNeedConversion, level, option, value, isIPv6) is setsockopt(2).
        jdkCall("sun.nio.ch.Net", "setIntOption0", fd, false, level, option, value, false)
    }
}

/** Calls a static JDK-internal method (java.base is opened to the host by the JVM arguments). */
private fun jdkCall(className: String, name: String, vararg arguments: Any?) {
    val method = Class.forName(className).declaredMethods.first { it.name == name }.apply { isAccessible = true }
    try {
        method.invoke(null, *arguments)
    } catch (error: InvocationTargetException) {
        throw error.cause ?: error
    }
}
