package app.tunnel

/**
 * Wall clock, elapsed realtime and boot count read together (see captureClockSnapshot); a boot
 * count that could not be read is null.
 */
data class NetworkIdentity(
    val wallClockEpochMillis: Long,
    val elapsedRealtimeMs: Long,
    val bootCount: Int?,
) {
    val clockAvailable: Boolean
        get() = wallClockEpochMillis > 0L && elapsedRealtimeMs >= 0L
}
