package app.tunnel

/** Picks the next generation above the durable [highWater], which never goes back. */
internal class ClockAllocator(
    private val highWater: Long,
) {
    /**
     * A qualified allocation takes exactly its reserved generation. An unqualified one takes the
     * wall-clock candidate or highWater + 1, whichever is larger, and stays below a pending
     * reservation so that the reserved generation can still be handed out later.
     */
    fun allocate(
        wallClockCandidateMicros: Long,
        qualifiedGeneration: Long?,
        reservedGeneration: Long?,
    ): Long {
        check(highWater < Long.MAX_VALUE) { "durable VPN generation is exhausted" }
        if (qualifiedGeneration != null) {
            require(qualifiedGeneration > highWater) {
                "qualified action generation does not advance the durable clock"
            }
            return qualifiedGeneration
        }
        val next = maxOf(wallClockCandidateMicros, highWater + 1)
        if (reservedGeneration == null || next < reservedGeneration) return next
        check(highWater + 1 < reservedGeneration) { "a pending qualified generation blocks allocation" }
        return highWater + 1
    }
}
