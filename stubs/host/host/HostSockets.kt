// The host's part of Android's socket calls that Robolectric leaves out (SocketDescriptorFactory,
// TcpSocketHandle, the engines' TUN): ParcelFileDescriptor.fromSocket, null under Robolectric, hands
// back a dup of the socket's descriptor; getFd, detachFd and close act on a PFD's real descriptor
// (Robolectric's fail, or only mark it closed); and Os.setsockoptInt, a no-op under Robolectric, sets
// the option on it through the JDK's own setsockopt.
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
import java.nio.file.Files
import java.nio.file.Paths

@Implements(ParcelFileDescriptor::class)
class HostParcelFileDescriptor : ShadowParcelFileDescriptor() {
    companion object {
        /** A dup of the socket's descriptor, as on Android. */
        @JvmStatic
        @Implementation
        fun fromSocket(socket: Socket): ParcelFileDescriptor = ParcelFileDescriptor(dupOf(socketDescriptor(socket)))
    }

    @Implementation
    override fun getFd(): Int = numberOf(fileDescriptor).takeIf { it >= 0 } ?: super.getFd()

    /** Hands the descriptor over: neither this PFD nor the JVM's cleaner closes it afterwards. */
    @Implementation
    fun detachFd(): Int {
        val descriptor = fileDescriptor
        val fd = getFd()
        descriptorCall(descriptor, "unregisterCleanup")
        FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.setInt(descriptor, -1)
        super.close()
        return fd
    }

    @Implementation
    override fun close() {
        val descriptor = runCatching { fileDescriptor }.getOrNull()
        if (descriptor != null && isSocket(numberOf(descriptor))) descriptorCall(descriptor, "close")
        super.close()
    }
}

/** The descriptor of a java.net.Socket (java.net is opened to the host by the JVM arguments). */
internal fun socketDescriptor(socket: Socket): FileDescriptor {
    val impl = Socket::class.java.getDeclaredMethod("getImpl").apply { isAccessible = true }.invoke(socket)
    return SocketImpl::class.java.getDeclaredMethod("getFileDescriptor").apply { isAccessible = true }.invoke(impl) as FileDescriptor
}

/** A dup of the descriptor: dup2 onto a fresh descriptor of /dev/null. */
internal fun dupOf(descriptor: FileDescriptor): FileDescriptor {
    val copy = FileInputStream("/dev/null").fd
    jdkCall("sun.nio.ch.FileDispatcherImpl", "dup0", descriptor, copy)
    return copy
}

internal fun numberOf(descriptor: FileDescriptor): Int =
    FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(descriptor)

/** Whether the number is an open socket of this process, as the kernel lists it. */
internal fun isSocket(fd: Int): Boolean =
    fd >= 0 && runCatching { Files.readSymbolicLink(Paths.get("/proc/self/fd/$fd")).toString().startsWith("socket:") }.getOrDefault(false)

private fun descriptorCall(descriptor: FileDescriptor, name: String) {
    try {
        FileDescriptor::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(descriptor)
    } catch (error: InvocationTargetException) {
        throw error.cause ?: error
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
internal fun jdkCall(className: String, name: String, vararg arguments: Any?) {
    val method = Class.forName(className).declaredMethods.first { it.name == name }.apply { isAccessible = true }
    try {
        method.invoke(null, *arguments)
    } catch (error: InvocationTargetException) {
        throw error.cause ?: error
    }
}
