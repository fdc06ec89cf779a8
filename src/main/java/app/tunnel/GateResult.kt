package app.tunnel

/** Outcome of waiting for a predecessor service's teardown before a start goes on. */
enum class GateResult {
    READY,
    STALE,
    PREDECESSOR_TIMEOUT,
}
