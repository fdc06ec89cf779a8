/*
 * Creates daemon threads named api-tcp-connect-N, with N counting up from 1 for each factory, so
 * these threads never hold up JVM exit.
 */
package app.tunnel

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class ApiThreadFactory : ThreadFactory {
    private val threadCounter = AtomicInteger(1)

    override fun newThread(task: Runnable): Thread = Thread(
        task,
        "api-tcp-connect-${threadCounter.getAndIncrement()}",
    ).apply {
        isDaemon = true
    }
}
