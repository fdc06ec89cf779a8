package app.tunnel

import java.net.InetSocketAddress

internal fun interface ServerSocketBinder {
    fun bind(endpoint: InetSocketAddress): BoundServer
}
