package app.tunnel

/**
 * TunnelPolicy's verdict on one qualification probe: the three probe checks, the overall success
 * and the native counters read after the probe.
 */
data class QualificationProbeResult(
    val hostPublic: Boolean,
    val responded: Boolean,
    val exitAddressMatched: Boolean,
    val success: Boolean,
    val rxBytes: Long,
    val txBytes: Long,
)
