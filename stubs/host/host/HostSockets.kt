// The host's part of Android's socket calls that Robolectric leaves out (SocketDescriptorFactory,
// TcpSocketHandle, the engines' TUN): ParcelFileDescriptor.fromSocket, null under Robolectric, hands
// back a dup of the socket's descriptor; getFd, detachFd and close act on a PFD's real descriptor
// (Robolectric's fail, or only mark it closed); and Os.setsockoptInt, a no-op under Robolectric, sets
// the option on it through the JDK's own setsockopt. Likewise the Os file calls CredentialInboxStore
// and VpnGenerationFiles make (mkdir, open with its flags, fstat, read, write, fsync, fchmod, close, rename, remove), no-ops
// or fakes under Robolectric, act on the real files through the JDK; files of this JVM's user belong
// to the app uid.
// Registered in src/test/resources/robolectric.properties.
package host

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import android.system.StructTimespec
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
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentHashMap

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

    @Implementation
    override fun mkdir(path: String, mode: Int) {
        errno("mkdir") { Files.createDirectory(Path.of(path), PosixFilePermissions.asFileAttribute(permissions(mode))) }
    }

    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor = errno("open") {
        val options = HashSet<OpenOption>()
        // Only the access mode, O_CREAT, O_EXCL and O_NOFOLLOW are read, so O_TRUNC and O_APPEND
        // do nothing here, where Android's open applies them.
        when (flags and OsConstants.O_ACCMODE) {
            OsConstants.O_WRONLY -> options += StandardOpenOption.WRITE
            OsConstants.O_RDWR -> options += listOf(StandardOpenOption.READ, StandardOpenOption.WRITE)
            else -> options += StandardOpenOption.READ
        }
        if (flags and OsConstants.O_CREAT != 0) {
            options += if (flags and OsConstants.O_EXCL != 0) StandardOpenOption.CREATE_NEW else StandardOpenOption.CREATE
        }
        if (flags and OsConstants.O_NOFOLLOW != 0) options += LinkOption.NOFOLLOW_LINKS
        val file = Path.of(path)
        val channel = FileChannel.open(file, options, PosixFilePermissions.asFileAttribute(permissions(mode)))
        val descriptor = Class.forName("sun.nio.ch.FileChannelImpl").getDeclaredField("fd")
            .apply { isAccessible = true }.get(channel) as FileDescriptor
        openFiles[descriptor] = file to channel
        descriptor
    }

    @Implementation
    override fun fstat(fd: FileDescriptor): StructStat {
        val file = openFiles[fd]?.first ?: return super.fstat(fd)
        val unix = errno("fstat") { Files.readAttributes(file, "unix:*", LinkOption.NOFOLLOW_LINKS) }
        fun time(key: String) = (unix[key] as FileTime).toInstant().let { StructTimespec(it.epochSecond, it.nano.toLong()) }
        val uid = unix["uid"] as Int
        // st_blksize is always 4096 and st_blocks always 0 here, where Android's fstat reports the
        // file system's values.
        return StructStat(
            unix["dev"] as Long, unix["ino"] as Long, unix["mode"] as Int, (unix["nlink"] as Int).toLong(),
            if (uid == hostUid) android.os.Process.myUid() else uid, unix["gid"] as Int, unix["rdev"] as Long,
            unix["size"] as Long, time("lastAccessTime"), time("lastModifiedTime"), time("ctime"), 4096L, 0L,
        )
    }

    @Implementation
    fun read(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int =
        errno("read") { channel(fd).read(ByteBuffer.wrap(bytes, offset, count)).coerceAtLeast(0) }

    @Implementation
    fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int =
        errno("write") { channel(fd).write(ByteBuffer.wrap(bytes, offset, count)) }

    @Implementation
    fun fsync(fd: FileDescriptor) {
        errno("fsync") { channel(fd).force(true) }
    }

    @Implementation
    fun fchmod(fd: FileDescriptor, mode: Int) {
        // Only the nine rwx bits of mode are kept, so octal 4755 sets rwxr-xr-x without the setuid
        // bit that Android's fchmod would set; a descriptor not from this open throws
        // NoSuchElementException here rather than EBADF.
        errno("fchmod") { Files.setPosixFilePermissions(openFiles.getValue(fd).first, permissions(mode)) }
    }

    @Implementation
    fun close(fd: FileDescriptor) {
        // A descriptor not from this open is left open without error, where Android's close closes
        // any open descriptor.
        openFiles.remove(fd)?.second?.close()
    }

    @Implementation
    fun rename(oldPath: String, newPath: String) {
        errno("rename") { Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE) }
    }

    @Implementation
    fun remove(path: String) {
        errno("remove") { Files.delete(Path.of(path)) }
    }

    /**
     * Descriptors not returned by this open, such as sockets or pipes, give EBADF to read, write
     * and fsync here, where Android accepts any open descriptor.
     */
    private fun channel(fd: FileDescriptor): FileChannel =
        openFiles[fd]?.second ?: throw ErrnoException("fd", OsConstants.EBADF)

    companion object {
        private val openFiles = ConcurrentHashMap<FileDescriptor, Pair<Path, FileChannel>>()
        private val hostUid = Files.getAttribute(Path.of("/proc/self"), "unix:uid") as Int

        /** rwx bits for owner, group and others, in PosixFilePermission's order. */
        private fun permissions(mode: Int): Set<PosixFilePermission> =
            PosixFilePermission.entries.filterIndexed { index, _ -> mode and (1 shl (8 - index)) != 0 }.toSet()

        /** Runs a file call, turning the JDK's failures into the errno Android would report. */
        private fun <T> errno(call: String, block: () -> T): T =
            try {
                block()
            } catch (error: NoSuchFileException) {
                throw ErrnoException(call, OsConstants.ENOENT)
            } catch (error: FileAlreadyExistsException) {
                throw ErrnoException(call, OsConstants.EEXIST)
            } catch (error: AccessDeniedException) {
                throw ErrnoException(call, OsConstants.EACCES)
            } catch (error: FileSystemException) {
                // Other failures, such as remove on a non-empty directory, come out as EIO here,
                // where Android reports their own errno, ENOTEMPTY in that case.
                throw ErrnoException(call, if (error.reason?.contains("symbolic links") == true) OsConstants.ELOOP else OsConstants.EIO)
            } catch (error: java.io.IOException) {
                throw ErrnoException(call, OsConstants.EIO)
            }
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
