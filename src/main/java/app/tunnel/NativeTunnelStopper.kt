/*
 * Runs a native stop on a separate thread and waits up to a timeout for it, falling back to ending
 * the process. The worker checks whether the tunnel is running, calls stopNative, then polls
 * isRunningNative until it reports false, and hands its result back through an AtomicReference and
 * a one-count latch. Only a STOPPED result skips termination; FAILED or TIMED_OUT runs
 * beforeTerminate and then terminateProcess before the result is returned. Thread creation is a
 * parameter, so callers can supply their own threads.
 */
package app.tunnel

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Stops the native tunnel within a timeout and terminates the process when
 * the stop does not complete cleanly.
 */
internal object NativeTunnelStopper {

    private val threadCounter = AtomicLong(0)

    /**
     * The default factory numbers threads from a shared counter and marks them daemon, so a stuck
     * worker does not keep the JVM alive.
     */
    fun stopWithTimeout(
        stopNative: () -> CharSequence,
        isRunningNative: () -> Boolean,
        timeoutMillis: Long,
        pollIntervalMillis: Long,
        beforeTerminate: () -> Unit,
        terminateProcess: () -> Unit,
        startThread: (Runnable) -> Thread = { runnable ->
            Thread(
                runnable,
                "hysteria2-native-stop-${threadCounter.incrementAndGet()}",
            ).apply { isDaemon = true }
        },
    ): NativeStopResult {
        require(timeoutMillis > 0)
        require(pollIntervalMillis > 0)

        val completed = CountDownLatch(1)
        val outcome = AtomicReference<NativeStopResult?>()
        val stopThread = try {
            startThread {
                val result = try {
                    if (!isRunningNative()) {
                        NativeStopResult.STOPPED
                    } else {
                        val error = stopNative()
                        // Any non-empty text returned by stopNative counts as failure, and no
                        // polling happens in that case.
                        if (error.isNotEmpty()) {
                            NativeStopResult.FAILED
                        } else {
                            // This loop has no bound of its own; the caller's await timeout
                            // decides when to give up.
                            while (isRunningNative()) {
                                Thread.sleep(pollIntervalMillis)
                            }
                            NativeStopResult.STOPPED
                        }
                    }
                } catch (_: Throwable) {
                    NativeStopResult.FAILED
                }
                outcome.set(result)
                completed.countDown()
            }
        } catch (_: Throwable) {
            // Failing to create the watchdog thread is handled like any
            // other native stop failure.
            return finishStop(
                result = NativeStopResult.FAILED,
                beforeTerminate = beforeTerminate,
                terminateProcess = terminateProcess,
            )
        }
        val result = try {
            stopThread.start()
            if (completed.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                // The worker sets outcome before counting down, so a released latch means the
                // result is already visible.
                outcome.get() ?: NativeStopResult.FAILED
            } else {
                NativeStopResult.TIMED_OUT
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so code further up still sees the interruption.
            Thread.currentThread().interrupt()
            NativeStopResult.FAILED
        } catch (_: Throwable) {
            // Keep the same fail-closed recovery as a native stop failure.
            NativeStopResult.FAILED
        }
        if (result == NativeStopResult.STOPPED) {
            return result
        }

        // A failed or stuck stop ends with terminating the process.
        return finishStop(
            result = result,
            beforeTerminate = beforeTerminate,
            terminateProcess = terminateProcess,
        )
    }

    private fun finishStop(
        result: NativeStopResult,
        beforeTerminate: () -> Unit,
        terminateProcess: () -> Unit,
    ): NativeStopResult {
        try {
            beforeTerminate()
        } catch (_: Throwable) {
            // Termination proceeds even when the preparatory hook fails.
        }
        // Unlike beforeTerminate, an exception from terminateProcess propagates to the caller.
        terminateProcess()
        return result
    }
}
