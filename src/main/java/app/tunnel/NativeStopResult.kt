package app.tunnel

/** Outcome of NativeTunnelStopper.stopWithTimeout. */
enum class NativeStopResult {
    STOPPED,
    FAILED,
    TIMED_OUT,
}
