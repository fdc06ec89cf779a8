/*
 * Creates daemon threads named after the given prefix plus a counter from 1, for example "pool-1"
 * then "pool-2", so they never hold up JVM exit.
 */
package app.tunnel

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class NamedThreadFactory(private val name: String) : ThreadFactory {
    private val threadCounter = AtomicInteger(1)

    override fun newThread(task: Runnable): Thread = Thread(
        task,
        "$name-${threadCounter.getAndIncrement()}",
    ).apply {
        isDaemon = true
    }
}
