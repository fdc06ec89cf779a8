/*
 * Holds a successful qualification result tied to a generation, auth revision and network epoch,
 * and tells whether it still applies. The constructor rejects non-positive counters or times and
 * any failed result.
 */
package app.tunnel

/** Snapshot of a successful native qualification result, bound to generation,
 * auth revision, network epoch and the time it was observed. */
data class NativeQualificationProof(
    val generation: Long,
    val authRevision: Long,
    val networkEpoch: Long,
    val observedElapsedRealtimeMs: Long,
    val result: QualificationProbeResult,
) {
    init {
        require(generation > 0L)
        require(authRevision > 0L)
        require(networkEpoch > 0L)
        require(observedElapsedRealtimeMs > 0L)
        require(result.success)
    }

    /**
     * True only when all three counters are equal and the elapsed time is at or after the
     * observation and at most 30 s later. For example, if the result was observed at 10000 ms, a
     * check at 40000 passes, while checks at 40001 and at 9999 fail.
     */
    fun matches(
        generation: Long,
        authRevision: Long,
        networkEpoch: Long,
        elapsedRealtimeMs: Long,
    ): Boolean = this.generation == generation &&
        this.authRevision == authRevision &&
        this.networkEpoch == networkEpoch &&
        elapsedRealtimeMs >= observedElapsedRealtimeMs &&
        elapsedRealtimeMs - observedElapsedRealtimeMs <= QUALIFICATION_WINDOW_MS

    override fun toString(): String =
        "NativeQualificationProofSnapshot(generation=$generation, authRevision=$authRevision, " +
            "networkEpoch=$networkEpoch, observedElapsedRealtimeMs=$observedElapsedRealtimeMs, result=$result)"
}

private const val QUALIFICATION_WINDOW_MS = 30_000L
