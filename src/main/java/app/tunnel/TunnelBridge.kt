package app.tunnel

/** A hev bridge start that overran its deadline; native state is unknown afterwards. */
class HevBridgeException(message: String) : IllegalStateException(message)

/**
 * The engine services' door to the hev bridge (HevBridge). A start or stop that misses its
 * deadline poisons the bridge for the rest of the process: the owner's [terminator] then runs, so
 * that its status is published even though native teardown can't be confirmed.
 */
object TunnelBridge {
    private const val START_TIMEOUT_MS = 3_000L
    private const val STOP_TIMEOUT_MS = 3_000L
    private const val STOP_POLL_MS = 50L

    /** The lease of a started bridge; throws when the bridge refused or overran the start. */
    fun start(owner: String, engineKey: String, configPath: String, tunFd: Int, terminator: () -> Unit): Label =
        try {
            HevBridge.startBridge(engineKey, configPath, tunFd, START_TIMEOUT_MS)
        } catch (error: HevBridgeException) {
            NativeLogger.error(owner, "hev bridge start for $engineKey missed its deadline")
            terminator()
            throw error
        }

    /** True once the bridge of [lease] has stopped (at once for no lease); false after [terminator] ran. */
    fun stopWithDeadline(owner: String, lease: Label?, terminator: () -> Unit): Boolean {
        if (lease == null) return true
        val result = runCatching { HevBridge.stopBridge(lease, STOP_TIMEOUT_MS, STOP_POLL_MS) }.getOrDefault(StopResult.TIMED_OUT)
        if (result == StopResult.STOPPED) return true
        NativeLogger.error(owner, "hev bridge ${lease.label} did not stop within ${STOP_TIMEOUT_MS}ms")
        terminator()
        return false
    }
}
