/*
 * Owns a socket's ParcelFileDescriptor: close releases it, and setMaximumSegmentSize writes an
 * integer TCP-level option through Os.setsockoptInt, which throws ErrnoException on failure.
 */
package app.tunnel

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants

internal class TcpSocketHandle(
    private val descriptor: ParcelFileDescriptor,
) : SocketDescriptor {
    override fun close() {
        descriptor.close()
    }

    override fun setMaximumSegmentSize(value: Int) {
        // Raw IPPROTO_TCP-level option number 2.
        Os.setsockoptInt(
            descriptor.fileDescriptor,
            OsConstants.IPPROTO_TCP,
            2,
            value,
        )
    }
}
