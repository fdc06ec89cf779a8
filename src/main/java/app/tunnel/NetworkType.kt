package app.tunnel

enum class NetworkType {
    WIFI,
    CELLULAR,
    VPN,
    OTHER,
    NONE,
}
