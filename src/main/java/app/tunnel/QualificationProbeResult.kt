package app.tunnel

/**
 * TunnelPolicy's verdict on one qualification probe: the three probe checks, the overall success
 * and the native counters read after the probe.
 */
data class QualificationProbeResult(
    val httpsPassed: Boolean,
    val http3Passed: Boolean,
    val stable: Boolean,
    val success: Boolean,
    val rxBytes: Long,
    val txBytes: Long,
)
