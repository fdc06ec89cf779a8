package app.tunnel

/**
 * Data class, so snapshots are equal only when transport, validation and epoch match.
 */
data class PhysicalNetworkSnapshot(
    val transport: NetworkType,
    val validated: Boolean,
    val epoch: Long,
) {
    /** A network has started once the platform validated its connectivity. */
    val started: Boolean get() = validated
}
