package app.tunnel

/** Outcome of HevBridgeController.start. */
enum class StartResult {
    STARTED,
    POISONED,
    ACTIVE_LEASE,
    NATIVE_REJECTED,
}
