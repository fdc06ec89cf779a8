package app.tunnel

/** Path a reachability probe takes: through the package's TUN, or the local SOCKS port. */
enum class ProbePath {
    PACKAGE_TUN,
    LOCAL_SOCKS,
}
