/*
 * Puts tunnel generations behind one another's teardown. issueTicket gives each caller the
 * previous ticket's latch as its predecessor and installs its own latch as the new predecessor;
 * releaseTicket opens that latch. awaitActiveGeneration waits on a predecessor in short slices and
 * rechecks between slices whether its generation is still current, so a superseded generation
 * stops waiting without the teardown finishing. The only shared state is the barrier's predecessor
 * field, which is written under the barrier's lock and read through a volatile field.
 */
package com.dalvovik.bratvpn

import app.tunnel.GateResult
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A chain of teardowns. Each issued ticket waits for the teardown before it ([Ticket.predecessor])
 * and becomes the [predecessor] of everything that comes after it, until it is released (its
 * teardown is done).
 */
class GenerationBarrier {
    /** One teardown that later work waits for. */
    class Predecessor internal constructor(private val done: CountDownLatch) {
        /** True once the teardown is done, waiting at most [timeoutMs]. */
        fun awaitMillis(timeoutMs: Long): Boolean = done.await(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
    }

    /**
     * done is the latch the holder counts down through releaseTicket. The ticket issued next waits
     * on it as its predecessor.
     */
    class Ticket internal constructor(val predecessor: Predecessor, internal val done: CountDownLatch)

    @Volatile
    var predecessor: Predecessor = Predecessor(CountDownLatch(0))
        private set

    /**
     * Reading the old predecessor and installing the new one happen under one lock, so two tickets
     * issued concurrently never get the same predecessor.
     */
    @Synchronized
    fun issueTicket(): Ticket {
        val done = CountDownLatch(1)
        val ticket = Ticket(predecessor, done)
        predecessor = Predecessor(done)
        return ticket
    }

    /**
     * No lock is needed here. Releasing the same ticket twice has no further effect, because a
     * latch count stays at zero.
     */
    fun releaseTicket(ticket: Ticket) {
        ticket.done.countDown()
    }
}

/** Waits for a predecessor's teardown on behalf of one tunnel generation. */
object GenerationGate {
    /**
     * READY once [predecessor] is done while [generation] is still [current]; STALE as soon as a
     * newer generation took over; PREDECESSOR_TIMEOUT when the teardown outlasts [timeoutMs].
     */
    fun awaitTeardown(predecessor: GenerationBarrier.Predecessor, timeoutMs: Long, generation: Long, current: () -> Long): GateResult =
        awaitActiveGeneration(predecessor, timeoutMs, generation) { it == current() }
}

/**
 * This is the longest single wait between generation checks, so a stale generation is noticed
 * within about this many milliseconds.
 */
private const val GATE_POLL_MS = 50L

/** [GenerationGate.awaitTeardown] with the generation check as a predicate. */
fun awaitActiveGeneration(
    predecessor: GenerationBarrier.Predecessor,
    timeoutMs: Long,
    generation: Long,
    isActive: (Long) -> Boolean,
): GateResult {
    // Worked example: with timeoutMs 120 the loop waits about 50, 50 and 20 ms. Then left is at or
    // below zero, and one last non-blocking check is followed by PREDECESSOR_TIMEOUT.
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
    while (true) {
        if (!isActive(generation)) return GateResult.STALE
        val left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
        // When left is negative, awaitMillis clamps it to 0 and only checks the latch without
        // blocking. A teardown that finishes right at the deadline therefore still yields READY
        // rather than a timeout.
        if (predecessor.awaitMillis(minOf(left, GATE_POLL_MS))) {
            // The generation is checked again after the wait, because a newer generation may have
            // taken over while this thread was blocked.
            return if (isActive(generation)) GateResult.READY else GateResult.STALE
        }
        if (left <= 0L) return GateResult.PREDECESSOR_TIMEOUT
    }
}
