package app.tunnel

import java.util.concurrent.atomic.AtomicLong

/** Holds the one active generation; read and changed from the main and FileObserver threads. */
internal class GenerationGuard {
    private val active = AtomicLong(0L)

    fun activate(generation: Long) = active.set(generation)

    fun isActive(generation: Long): Boolean = generation > 0L && active.get() == generation

    fun deactivate(generation: Long) {
        active.compareAndSet(generation, 0L)
    }
}
