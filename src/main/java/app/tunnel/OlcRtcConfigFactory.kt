package app.tunnel

internal object OlcRtcConfigFactory {
    /**
     * Accepts only one combination of options. Any other value makes require throw
     * IllegalArgumentException.
     */
    fun createConfig(
        provider: String,
        transport: String,
        socksHost: String?,
        wbToken: String?,
        vp8Enabled: Boolean,
        vp8Fps: Long,
        vp8BatchSize: Long,
    ): OlcRtcConfig {
        val normalizedProvider = provider.trim().lowercase()
        require(normalizedProvider == "jitsi") { "olcRTC provider must be jitsi" }

        val normalizedTransport = transport.trim().lowercase()
        require(normalizedTransport == "datachannel") {
            "olcRTC transport must be datachannel"
        }

        // A null or blank host falls back to loopback, so only an explicitly different host is
        // rejected.
        val normalizedSocksHost = socksHost?.trim().orEmpty().ifEmpty { "127.0.0.1" }
        require(normalizedSocksHost == "127.0.0.1") {
            "olcRTC socks_host must be 127.0.0.1"
        }

        // A blank token counts as absent.
        require(wbToken.isNullOrBlank()) { "olcRTC wb_token is not supported" }
        require(!vp8Enabled && vp8Fps == 0L && vp8BatchSize == 0L) {
            "olcRTC VP8 options are not supported"
        }

        return OlcRtcConfig(
            provider = normalizedProvider,
            transport = normalizedTransport,
            socksHost = normalizedSocksHost,
        )
    }
}
