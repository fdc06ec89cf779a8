package app.tunnel

import java.io.Closeable

internal interface SocketDescriptor : Closeable {
    /** Sets the socket's IPPROTO_TCP option 2 (TCP_MAXSEG) to [value]. */
    fun setMaximumSegmentSize(value: Int)
}
