package app.tunnel

import java.io.Closeable
import java.net.Socket

interface BoundServer : Closeable {
    val localPort: Int

    fun accept(): Socket

    override fun close()

    fun soTimeout(milliseconds: Int)
}
