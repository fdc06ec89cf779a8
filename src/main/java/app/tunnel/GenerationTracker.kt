package app.tunnel

/**
 * The command generation a channel handler acts on. It starts at the larger of [floor] and
 * [durableInitialValue] and only moves forward: a command is stale unless its generation is
 * strictly newer than the current one, and only the current generation is active.
 */
class GenerationTracker(floor: Long, durableInitialValue: Long) {
    constructor(initial: Long) : this(0L, initial)

    /** Outcome of an advance; a refused one carries the requested generation (0 when missing). */
    class Decision(val accepted: Boolean, val generation: Long)

    private var value = maxOf(floor, durableInitialValue, 0L)

    val current: Long
        @Synchronized get() = value

    @Synchronized
    fun isActive(generation: Long): Boolean = generation > 0L && generation == value

    /** True for a missing, non-positive or not strictly newer generation. */
    @Synchronized
    fun isStale(generation: Number?): Boolean {
        val requested = generation?.toLong() ?: return true
        return requested <= 0L || requested <= value
    }

    @Synchronized
    fun advance(generation: Number?): Decision {
        val requested = generation?.toLong() ?: 0L
        if (isStale(generation)) return Decision(false, requested)
        value = requested
        return Decision(true, requested)
    }
}
