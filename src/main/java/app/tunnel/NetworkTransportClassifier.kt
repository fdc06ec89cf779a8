package app.tunnel

/** Names a network by its transports: a VPN first, then Wi-Fi, then cellular, else OTHER. */
internal object NetworkTransportClassifier {
    fun classify(hasVpn: Boolean, hasWifi: Boolean, hasCellular: Boolean): NetworkType = when {
        hasVpn -> NetworkType.VPN
        hasWifi -> NetworkType.WIFI
        hasCellular -> NetworkType.CELLULAR
        else -> NetworkType.OTHER
    }
}
