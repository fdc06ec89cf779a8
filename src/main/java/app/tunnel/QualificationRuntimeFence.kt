package app.tunnel

import java.util.concurrent.atomic.AtomicLong

/** Hands out qualification runtime generations; only the latest one issued is current. */
internal class QualificationRuntimeFence {
    private val current = AtomicLong(0L)

    fun issue(): Long = current.incrementAndGet()

    fun isCurrent(generation: Long): Boolean = current.get() == generation
}
