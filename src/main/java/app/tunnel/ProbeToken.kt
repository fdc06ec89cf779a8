package app.tunnel

/** One qualification probe as QualificationTokenIssuer issued it. */
internal data class ProbeToken(
    val id: Long,
    val sequence: Long,
)
