package app.tunnel

/** The durable allocator state: the high-water generation and at most one pending reservation. */
internal data class AllocatorState(
    val highWater: Long,
    val reservation: QualifiedGenerationReservation?,
)
