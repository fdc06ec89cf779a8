// The host's part of Android's socket calls that Robolectric leaves out (SocketDescriptorFactory,
// TcpSocketHandle): ParcelFileDescriptor.fromSocket, null under Robolectric, hands back a dup of the
// socket's descriptor, and Os.setsockoptInt, a no-op under Robolectric, sets the option on it through
// the JDK's own setsockopt. The file calls that Robolectric leaves as no-ops or refuses
// (VpnGenerationFiles' durable writes): Os.rename moves the file atomically, Os.open opens a
// read-only file or directory, and Os.fsync/Os.close sync and close what that open returned.
// Registered in src/test/resources/robolectric.properties.
package host

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.OsConstants
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowParcelFileDescriptor
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.net.Socket
import java.net.SocketImpl
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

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

    @Implementation
    fun rename(oldPath: String, newPath: String) {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE)
        } catch (error: IOException) {
            throw ErrnoException("rename", OsConstants.EIO, error)
        }
    }

    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor {
        if (flags and OsConstants.O_ACCMODE != OsConstants.O_RDONLY) return super.open(path, flags, mode)
        val options = listOfNotNull(
            StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS.takeIf { flags and OsConstants.O_NOFOLLOW != 0 },
        )
        val channel = try {
            FileChannel.open(Paths.get(path), *options.toTypedArray())
        } catch (error: IOException) {
            throw ErrnoException("open", OsConstants.EIO, error)
        }
        val descriptor = channel.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(channel) as FileDescriptor
        synchronized(openChannels) { openChannels[descriptor] = channel }
        return descriptor
    }

    @Implementation
    fun fsync(fd: FileDescriptor) {
        synchronized(openChannels) { openChannels[fd] }?.force(true)
    }

    @Implementation
    fun close(fd: FileDescriptor) {
        synchronized(openChannels) { openChannels.remove(fd) }?.close()
    }

    private companion object {
        val openChannels = HashMap<FileDescriptor, FileChannel>()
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
