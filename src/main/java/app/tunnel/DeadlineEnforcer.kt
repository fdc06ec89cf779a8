/*
 * Watches an engine's stored authorization and reports its loss once through a callback. start()
 * registers a watcher on the authorization directory and a receiver for authorization and
 * clock-change broadcasts, then does a first check. While the engine stays authorized, checks
 * repeat on the main handler when the remaining time runs out, at most five minutes apart, and any
 * observed event posts an early check. The first unauthorized result makes armDeadline tear
 * everything down and post the callback to the main thread. The active flag and stopGuard together
 * let stop() cancel queued checks and a posted report, and start() must not be called again while
 * running.
 */
package app.tunnel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.dalvovik.bratvpn.TunnelAuthorizationStore
import com.dalvovik.bratvpn.TunnelEngine

/**
 * Enforces the persisted authorization deadline of [engine] and reports
 * [onAuthorizationLost] once when the engine is no longer authorized.
 */
internal class DeadlineEnforcer(
    context: Context,
    private val engine: TunnelEngine,
    private val timeoutMs: Long,
    private val graceMs: Long,
    private val onAuthorizationLost: (Long, AuthorizationDecision, Long) -> Unit,
) {
    private val appContext = context.applicationContext
    /**
     * Timed checks, event-triggered checks and the loss callback all run on the main looper,
     * though start() does its first check on the caller's thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val stopGuard = GenerationGuard()
    /**
     * Volatile because FileObserver events arrive on their own thread and read this flag there.
     */
    @Volatile
    private var active = false
    private var observer: FileObserver? = null
    private var receiver: BroadcastReceiver? = null

    /**
     * A single shared runnable lets one removeCallbacks call drop every queued timed or
     * event-triggered check before rescheduling.
     */
    private val deadlineRunnable = Runnable {
        checkDeadline()
    }

    /**
     * Re-reads the engine's authorization state and either reschedules the
     * check or fires the deadline.
     */
    private fun checkDeadline() {
        // Drops checks that were queued before stop() or before an earlier deadline already fired.
        if (!active || !stopGuard.isActive(timeoutMs)) return
        // A failing read yields a MALFORMED_STATE transition instead of throwing, so it goes
        // through the same branch as a normal read.
        val transition = StateReader.runCatchingState {
            TunnelAuthorizationStore.checkAttempt(
                appContext,
                engine,
                timeoutMs,
                graceMs,
            )
        }
        if (transition.isAuthorized) {
            scheduleCheck(transition)
            return
        }
        armDeadline(transition)
    }

    /** Stops watching and reports the loss once, on the main thread. */
    private fun armDeadline(transition: NativeTunnelAuthorizationTransition) {
        if (!active || !stopGuard.isActive(timeoutMs)) return
        // A FENCED decision takes the transition's fence generation, or timeoutMs if it has none.
        // Other decisions re-read state through startEngine and take the engine's positive fence
        // generation, again falling back to timeoutMs.
        val epoch = if (transition.decision == AuthorizationDecision.FENCED) {
            transition.fenceGeneration ?: timeoutMs
        } else {
            StateReader.resolveDeadline(engine, timeoutMs) {
                TunnelAuthorizationStore.startEngine(appContext, engine, timeoutMs)
            }
        }
        // Cleared before posting, so no check that is still queued or triggered by an event can
        // arm a second report.
        active = false
        mainHandler.removeCallbacks(deadlineRunnable)
        unregisterObservers()
        mainHandler.post {
            // Checked again on the main thread because stop() may run between the post and its
            // execution. Deactivating the guard here means the report fires at most once.
            if (!stopGuard.isActive(timeoutMs)) return@post
            stopGuard.deactivate(timeoutMs)
            // The third argument is derived from graceMs and the transition by
            // RevocationDeadlineResolver.
            onAuthorizationLost(
                epoch,
                transition.decision,
                RevocationDeadlineResolver.resolveDeadline(graceMs, transition),
            )
        }
    }

    /**
     * Fast path while authorized: re-checks when the remaining time runs out,
     * at least every five minutes when no observer event arrives.
     */
    private fun scheduleCheck(transition: NativeTunnelAuthorizationTransition) {
        if (!active) return
        mainHandler.removeCallbacks(deadlineRunnable)
        // Example: 1_200_000 ms remaining gives a delay of 300_000. Null also gives 300_000, and 0
        // or a negative value gives 1 ms, so the check runs almost at once.
        val delayMs = (transition.remainingMillis ?: ACTIVE_ATTESTATION_MAX_AGE_MS)
            .coerceIn(1L, ACTIVE_ATTESTATION_MAX_AGE_MS)
        mainHandler.postDelayed(deadlineRunnable, delayMs)
    }

    fun start(): NativeTunnelAuthorizationTransition {
        // A second start() without stop() throws IllegalStateException.
        check(!active) { "Native deadline enforcer is already running" }
        // The guard and watchers are armed before the first read, so a change that lands during
        // that read still triggers a recheck.
        stopGuard.activate(timeoutMs)
        active = true
        registerObservers()
        val transition = StateReader.runCatchingState {
            TunnelAuthorizationStore.checkAttempt(
                appContext,
                engine,
                timeoutMs,
                graceMs,
            )
        }
        if (transition.isAuthorized) {
            scheduleCheck(transition)
            return transition
        }
        // When the engine is unauthorized at start, the loss is already posted, but the transition
        // is still returned so the caller sees the decision.
        armDeadline(transition)
        return transition
    }

    fun stop() {
        // May be called at any time and more than once. Clearing both the flag and the guard makes
        // queued runnables and a posted report return without acting.
        active = false
        stopGuard.deactivate(timeoutMs)
        mainHandler.removeCallbacks(deadlineRunnable)
        unregisterObservers()
    }

    /**
     * Re-checks on changes in the store's directory and on authorization or
     * system time broadcasts instead of waiting for the next poll.
     */
    private fun registerObservers() {
        val filesDir = TunnelAuthorizationStore.ensureAuthorizationDirectory(appContext)
        // Writes being closed, creations, deletions and moves into the directory each post an
        // immediate check, as does the directory itself being deleted or moved.
        observer = object : FileObserver(
            filesDir.absolutePath,
            FileObserver.CLOSE_WRITE or FileObserver.CREATE or FileObserver.DELETE or
                FileObserver.MOVED_TO or FileObserver.DELETE_SELF or FileObserver.MOVE_SELF,
        ) {
            override fun onEvent(event: Int, path: String?) {
                // Runs on the FileObserver thread, so it only posts to the main handler.
                if (active) mainHandler.post(deadlineRunnable)
            }
        }.also { it.startWatching() }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (active) mainHandler.post(deadlineRunnable)
            }
        }.also { br ->
            val filter = IntentFilter().apply {
                addAction(ACTION_TUNNEL_AUTHORIZATION_CHANGED)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_DATE_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            }
            // Not exported, so other apps cannot deliver the custom action to it, while system
            // time broadcasts still arrive.
            ContextCompat.registerReceiver(appContext, br, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    private fun unregisterObservers() {
        observer?.stopWatching()
        observer = null
        // Unregister failures are swallowed, since both stop() and armDeadline reach this path.
        receiver?.let { runCatching { appContext.unregisterReceiver(it) } }
        receiver = null
    }

    internal companion object {
        /**
         * Default and upper bound for the delay between checks while authorized: five minutes.
         */
        private const val ACTIVE_ATTESTATION_MAX_AGE_MS = 300_000L
        private const val ACTION_TUNNEL_AUTHORIZATION_CHANGED =
            "com.dalvovik.bratvpn.NATIVE_TUNNEL_AUTHORIZATION_CHANGED"
    }
}
