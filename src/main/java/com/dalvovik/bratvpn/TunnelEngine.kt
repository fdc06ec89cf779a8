/*
 * Lists the tunnel engines with the wire name, process suffix and display name of each; lookup by
 * wire name is an exact, case-sensitive match.
 */
package com.dalvovik.bratvpn

/**
 * The tunnel engines, in the order that serialized attempts are sorted and checked by. [wireName]
 * is the stable name in the authorization file; [processSuffix] names the process the engine's
 * service runs in (GoRuntimeLibrary's `:vpnlib` and `:olcrtc`).
 */
enum class TunnelEngine(
    val wireName: String,
    val processSuffix: String,
    val displayName: String,
) {
    AMNEZIA_WG("amneziawg", ":vpn", "AmneziaWG"),
    XRAY("xray", ":vpnlib", "Xray"),
    /**
     * Shares ":vpnlib" with XRAY, so a process check by suffix cannot tell these two apart.
     */
    SINGBOX("singbox", ":vpnlib", "sing-box"),
    OLCRTC("olcrtc", ":olcrtc", "olcRTC"),
    ;

    companion object {
        fun fromWireName(wireName: String): TunnelEngine? = entries.firstOrNull { it.wireName == wireName }
    }
}
