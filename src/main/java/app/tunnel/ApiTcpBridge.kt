package app.tunnel

import java.net.Socket

private object NanoTimeClock : () -> Long {
    /**
     * A monotonic clock, unaffected by wall-clock changes.
     */
    override fun invoke(): Long = System.nanoTime()
}

private class PublishRemoteFunction(private val receiver: RemotePublisher) : (Socket) -> Boolean {
    override fun invoke(socket: Socket): Boolean = receiver.publishRemote(socket)
}
