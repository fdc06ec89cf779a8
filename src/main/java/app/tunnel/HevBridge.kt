/*
 * Wraps one shared controller. Starting tags a new lease with the label and throws
 * IllegalStateException unless the result is STARTED. Stopping passes that lease back.
 */
package app.tunnel

object HevBridge {
  private val runtime = HevBridgeController()

  fun startBridge(label: String, configPath: String, tunFd: Int, timeoutMs: Long): Label {
    val lease = Label(label)
    val started = runtime.start(lease, configPath, tunFd, timeoutMs)
    check(started == StartResult.STARTED) { "HEV bridge start was rejected: $started" }
    return lease
  }

  fun stopBridge(lease: Label, timeoutMs: Long, pollIntervalMs: Long): StopResult =
    runtime.stop(lease, timeoutMs, pollIntervalMs)
}
