/*
 * Holds one sample of the native bridge's packet and byte counters and turns it into the stats map
 * that the bridge reply uses. Samples come from a four-slot array via fromArray and are diffed
 * against a baseline with deltaSince, and toMap adds the generation and the running flag. Negative
 * deltas are clamped, so a counter reset yields zero rather than a negative count.
 */
package com.dalvovik.bratvpn

/**
 * Immutable counter sample for the native tunnel bridge.
 *
 * Two samples can be diffed via [deltaSince] to compute per-tick deltas.
 */
data class TrafficCounters(
    val txPackets: Long,
    val txBytes: Long,
    val rxPackets: Long,
    val rxBytes: Long,
) {
    /**
     * Compute (this - baseline), clamping negatives to zero.
     */
    fun deltaSince(baseline: TrafficCounters): TrafficCounters = TrafficCounters(
        txPackets = (txPackets - baseline.txPackets).coerceAtLeast(0L),
        txBytes = (txBytes - baseline.txBytes).coerceAtLeast(0L),
        rxPackets = (rxPackets - baseline.rxPackets).coerceAtLeast(0L),
        rxBytes = (rxBytes - baseline.rxBytes).coerceAtLeast(0L),
    )

    /**
     * The four counters go out as Long values next to the caller's generation and running flag;
     * readers of the map look keys up by these exact names.
     */
    fun toMap(generation: Long, bridgeRunning: Boolean): Map<String, Any> = mapOf(
        "generation" to generation,
        "bridgeRunning" to bridgeRunning,
        "txPackets" to txPackets,
        "txBytes" to txBytes,
        "rxPackets" to rxPackets,
        "rxBytes" to rxBytes,
    )

    /**
     * Prints under the label HevBridgeCounters, not the class name, so log text keeps that label.
     */
    override fun toString(): String =
        "HevBridgeCounters(txPackets=$txPackets, txBytes=$txBytes, rxPackets=$rxPackets, rxBytes=$rxBytes)"

    companion object {
        /**
         * Used as a baseline, deltaSince returns the sample unchanged; a smaller later sample
         * gives zeros, e.g. 40 since 100 is 0.
         */
        val ZERO: TrafficCounters = TrafficCounters(0L, 0L, 0L, 0L)

        /** Build from a 4-element LongArray; any negative slot yields null. */
        fun fromArray(values: LongArray?): TrafficCounters? {
            // Exactly four slots in the order txPackets, txBytes, rxPackets, rxBytes; a null or
            // wrongly sized array gives null instead of throwing.
            if (values == null || values.size != 4) return null
            // One negative slot rejects the whole sample.
            for (v in values) if (v < 0L) return null
            return TrafficCounters(
                txPackets = values[0],
                txBytes = values[1],
                rxPackets = values[2],
                rxBytes = values[3],
            )
        }
    }
}
