package app.tunnel

/** Path a reachability probe takes: through the package's TUN, or the local SOCKS port. */
enum class ProbePackage {
    PACKAGE_TUN,
    LOCAL_SOCKS,
}
