package app.tunnel

/** What the HTTPS and exit probes of one qualification saw. */
data class ProbeOutcome(
    val hostPublic: Boolean,
    val responded: Boolean,
    val exitAddressMatched: Boolean,
)
