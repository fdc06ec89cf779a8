package app.tunnel

/**
 * Holds the current olcRTC tunnel generation and its start marker; the
 * marker is only cleared for the generation that published it.
 */
internal class MarkerSlot {
    /**
     * Zero means empty; publish only accepts positive values, so it never matches a real
     * generation.
     */
    private var generation: Long = 0L
    private var marker: OlcRtcStartMarker? = null

    val isActive: Boolean @Synchronized get() = generation > 0L

    @Synchronized
    fun publish(
        generation: Long,
        marker: OlcRtcStartMarker,
        publishMarker: () -> Unit,
    ) {
        require(generation > 0L) { "olcRTC tunnel generation must be positive" }
        // Runs under the lock and before the fields change; if it throws, the previous generation
        // and marker stay in place.
        publishMarker()
        this.generation = generation
        this.marker = marker
    }

    @Synchronized
    fun clearIfGeneration(
        candidateGeneration: Long,
        clearMarker: (OlcRtcStartMarker) -> Unit,
    ): Boolean {
        // A clear for an older generation leaves a newer publish untouched and returns false.
        if (generation != candidateGeneration) return false
        marker?.let(clearMarker)
        marker = null
        generation = 0L
        return true
    }

    @Synchronized
    fun clear(clearMarker: (OlcRtcStartMarker) -> Unit) {
        // Clears whatever is held, whatever its generation.
        marker?.let(clearMarker)
        marker = null
        generation = 0L
    }
}
