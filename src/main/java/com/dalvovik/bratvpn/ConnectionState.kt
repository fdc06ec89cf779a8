package com.dalvovik.bratvpn

/** State of a tunnel session, one per status an engine service broadcasts. */
enum class ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    ERROR,
}
