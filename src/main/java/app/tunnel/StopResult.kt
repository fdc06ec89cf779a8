package app.tunnel

/** Outcome of HevBridgeController.stop. */
enum class StopResult {
    STOPPED,
    TIMED_OUT,
}
