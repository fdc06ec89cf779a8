package app.tunnel

/** The transport settings that OlcRtcConfigFactory accepts, normalised. */
internal data class OlcRtcConfig(
    val provider: String,
    val transport: String,
    val socksHost: String,
)
