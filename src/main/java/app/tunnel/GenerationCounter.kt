/*
 * Keeps a command generation that only moves forward and a tunnel generation that grows by one on
 * each allocation, command advance or successful compare-and-advance, all under the instance lock;
 * holders of an older tunnel value can test it with isTunnelGeneration.
 */
package app.tunnel

import java.util.concurrent.atomic.AtomicLong

internal class GenerationCounter(initialCommand: Long = 0) {
    private val tunnel = AtomicLong(0)
    private val command = AtomicLong(initialCommand.coerceAtLeast(0))

    fun getCommandGeneration(): Long = command.get()

    fun allocateTunnelGeneration(): Long = synchronized(this) { nextTunnelGeneration() }

    fun advanceCommandGeneration(candidate: Long): Long = synchronized(this) {
        require(candidate > 0) { "olcRTC command generation must be positive" }
        check(candidate > command.get()) { "olcRTC command generation must advance" }
        command.set(candidate)
        nextTunnelGeneration()
    }

    fun nextGenerationIfCurrent(expected: Long): Long? = synchronized(this) {
        if (tunnel.get() != expected) null else nextTunnelGeneration()
    }

    val tunnelGeneration: Long get() = tunnel.get()

    /**
     * Not synchronized itself; the locked methods call it while holding the lock, and it throws
     * once the counter reaches Long.MAX_VALUE.
     */
    fun nextTunnelGeneration(): Long {
        val current = tunnel.get()
        check(current < Long.MAX_VALUE) { "olcRTC internal tunnel generation exhausted" }
        val next = current + 1
        tunnel.set(next)
        return next
    }

    fun isTunnelGeneration(generation: Long): Boolean = generation == tunnel.get()

    fun observeCommandGeneration(observed: Long) {
        // Raises but never lowers: observing 3 while at 5 keeps 5, and negative observations count
        // as 0.
        command.updateAndGet { current -> maxOf(current, observed.coerceAtLeast(0)) }
    }
}
