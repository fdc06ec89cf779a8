/*
 * Runs native bridge start and stop as tasks on one lifecycle thread, so native calls never
 * overlap, and records which lease owns the running bridge. Each caller submits under the lock,
 * then waits on the task's future with its own timeout. A timeout, a failed task, an interrupt or
 * a failed submit marks the controller poisoned. After that, every start returns POISONED and
 * every stop returns TIMED_OUT. activeLease is only touched on the worker thread. poisoned is
 * volatile because callers and the worker both read it.
 */
package app.tunnel

import com.dalvovik.bratvpn.TProxyService
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The default worker is a daemon thread, so it does not keep the process alive.
 */
internal class HevBridgeController(
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "hev-lifecycle").apply { isDaemon = true }
        },
    private val startNative: (String, Int) -> Boolean = TProxyService::TProxyStartService,
    private val requestStopNative: () -> Unit = TProxyService::TProxyRequestStopService,
    private val isRunningNative: () -> Boolean = TProxyService::TProxyIsRunning,
    private val reapStoppedNative: () -> Boolean = TProxyService::TProxyReapStoppedService,
) {
    // Holding the lock across the poisoned check and submit means no task is queued once poisoning
    // has been set under the lock.
    private val lock = Any()
    private var activeLease: Label? = null
    @Volatile private var poisoned = false

    fun start(lease: Label, configPath: String, tunFd: Int, timeoutMillis: Long): StartResult {
        require(timeoutMillis > 0)
        // Counted down when the task begins running, so queue time is kept apart from the timed
        // native work.
        val entered = CountDownLatch(1)
        val future = synchronized(lock) {
            if (poisoned) return StartResult.POISONED
            try {
                executor.submit(Callable {
                    entered.countDown()
                    // Checked again because the controller may have been poisoned while this task
                    // waited behind another one.
                    if (poisoned) return@Callable StartResult.POISONED
                    // Only one lease can own the bridge, so a second start before stop is refused.
                    if (activeLease != null) return@Callable StartResult.ACTIVE_LEASE
                    if (!startNative(configPath, tunFd)) return@Callable StartResult.NATIVE_REJECTED
                    activeLease = lease
                    StartResult.STARTED
                })
            } catch (error: Throwable) {
                poisoned = true
                throw error
            }
        }
        // Wait until the queued start has begun; give up once the controller is poisoned.
        try {
            // The queue wait itself has no limit. It ends only when the task starts or the
            // controller is poisoned, checked every 10 ms.
            while (!entered.await(10, TimeUnit.MILLISECONDS)) {
                if (poisoned) {
                    future.cancel(true)
                    return StartResult.POISONED
                }
            }
            // The timeout counts only from the moment the task began, so it bounds the time spent
            // in startNative.
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // After a timeout the native state is unknown, so the controller is poisoned and the
            // worker is interrupted.
            poisonAndCancel(future)
            throw HevBridgeException("HEV bridge start exceeded ${timeoutMillis}ms")
        } catch (error: ExecutionException) {
            poisonAndCancel(future)
            // Callers see the task's own exception, not the ExecutionException wrapper.
            throw error.cause ?: error
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            poisonAndCancel(future)
            throw error
        }
    }

    fun stop(lease: Label, timeoutMillis: Long, pollIntervalMillis: Long): StopResult {
        require(timeoutMillis > 0)
        require(pollIntervalMillis > 0)
        val future = synchronized(lock) {
            if (poisoned) return StopResult.TIMED_OUT
            try {
                executor.submit(Callable {
                    if (poisoned) return@Callable StopResult.TIMED_OUT
                    // Leases are compared by identity. A stale or different lease is reported as
                    // STOPPED and never stops another owner's bridge.
                    if (activeLease !== lease) return@Callable StopResult.STOPPED
                    requestStopNative()
                    // Polled every pollIntervalMillis. Only the caller's timeoutMillis
                    // bounds the whole wait.
                    while (isRunningNative()) Thread.sleep(pollIntervalMillis)
                    // If reaping fails, activeLease stays set and the TIMED_OUT result poisons the
                    // controller below.
                    if (!reapStoppedNative()) return@Callable StopResult.TIMED_OUT
                    activeLease = null
                    StopResult.STOPPED
                })
            } catch (error: Throwable) {
                poisoned = true
                throw error
            }
        }
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS).also {
                if (it == StopResult.TIMED_OUT) {
                    synchronized(lock) { poisoned = true }
                }
            }
        } catch (_: TimeoutException) {
            poisonAndCancel(future)
            // Unlike start, a stop timeout is returned as a result, not thrown.
            return StopResult.TIMED_OUT
        } catch (error: ExecutionException) {
            poisonAndCancel(future)
            throw error.cause ?: error
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            poisonAndCancel(future)
            throw error
        }
    }

    private fun poisonAndCancel(future: Future<*>) {
        // The flag is set before cancelling, so a queued task that starts in between returns at
        // its first check.
        synchronized(lock) { poisoned = true }
        future.cancel(true)
    }
}
