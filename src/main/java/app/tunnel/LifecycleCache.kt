/*
 * Keeps one small JSON lifecycle state file in app-private storage, bound to a witness loaded from
 * DeviceLabQualificationWitnessStore and to the caller's network epoch. Reads go through
 * readBoundQualificationLifecycleState. It checks the witness against the request and a 30-second
 * window, then loads the file under withFileLock and replaces the stored state when it no longer
 * matches the snapshot. Writes from lifecycle events, foreground timeouts and action requests go
 * through updateWithinLock. That path rechecks the witness, scopes the stored state to it, applies
 * one transition, stamps a new action generation and the time, and writes the result atomically.
 */
package app.tunnel

import android.content.Context
import android.util.AtomicFile
import com.dalvovik.bratvpn.DeviceLabQualificationWitness
import com.dalvovik.bratvpn.DeviceLabQualificationWitnessStore
import com.dalvovik.bratvpn.QualificationLifecycleActionRequest
import com.dalvovik.bratvpn.QualificationNetworkObservationRequest
import java.io.File
import java.io.RandomAccessFile
import kotlin.text.Charsets

object LifecycleCache {
    /**
     * Monitor for withFileLock, so threads in this process queue here before asking for the
     * channel lock, which is held per process rather than per thread.
     */
    @JvmField
    val lock = Any()

    fun loadCachedState(
        request: QualificationNetworkObservationRequest,
        settings: DeviceLabQualificationWitness,
        networkEpoch: Long,
        now: Long,
        file: File,
    ): Map<String, Any?>? {
        // Yields null only when no state can be built from the witness, or when a replacement
        // state could not be written.
        val state = loadOrReplaceState(file, request, settings, networkEpoch, now) ?: return null
        // matchesSnapshot is checked again because a replacement built by forWitness is not itself
        // checked against the request. updatedAt must lie in [now - 30 000, now]: with updatedAt 1
        // 000, now 31 000 passes and now 31 001 returns null.
        if (!matchesSnapshot(state, request, settings, networkEpoch) || now < state.updatedAt ||
            now - state.updatedAt > 30_000L
        ) {
            return null
        }
        return state.toMap()
    }
    fun applyEvent(
        event: QualificationLifecycleEvent,
        current: LifecycleState,
    ): LifecycleState = when (event) {
        // Pure transitions on a copy. Derived flags are computed from the current state before the
        // flag they depend on is overwritten.
        QualificationLifecycleEvent.BACKGROUND -> current.copy(
            backgrounded = true,
        )
        QualificationLifecycleEvent.FOREGROUND -> current.copy(
            foregroundCapturedFresh = current.foregroundGraceElapsed || current.isForegroundGrace,
            backgrounded = false,
        )
        QualificationLifecycleEvent.LOCK -> current.copy(
            deviceLocked = true,
        )
        QualificationLifecycleEvent.UNLOCK -> current.copy(
            unlockReady = current.isLocked || current.isUnlockPending,
            deviceLocked = false,
        )
    }

    private fun applyTimeout(timeoutMillis: Long, current: LifecycleState): LifecycleState {
        // && binds tighter than ||, so this is true when a timeout is already due, or when a
        // positive timeout is stored and differs from the new one. For example, stored 5 000 and
        // new 8 000 gives true, while stored 0 leaves only isTimeoutDue to decide.
        val timeoutBeganReinstallGrace =
            current.isTimeoutDue || current.timeoutMillis > 0L && current.timeoutMillis != timeoutMillis
        return current.copy(
            extendFreshnessOnly = timeoutBeganReinstallGrace,
            timeoutMillis = timeoutMillis,
        )
    }

    /**
     * When applyAction returns null, checkNotNull throws. withFileLock turns that into null, so
     * updateWithinLock returns false and nothing is written.
     */
    private fun applyRequest(request: QualificationLifecycleActionRequest, current: LifecycleState): LifecycleState =
        checkNotNull(current.applyAction(request.action, extendFreshnessOnly = true))

    private fun updateStateFile(
        settings: DeviceLabQualificationWitness,
        now: Long,
        networkEpoch: Long,
        function: (LifecycleState) -> LifecycleState,
        file: File,
    ): Boolean {
        val current = readStateFile(file)
        // The state read from the file, which may be null, is passed as the base. A witness that
        // yields no state aborts the update before any write.
        val scoped = LifecycleState.forWitness(settings, now, networkEpoch, current) ?: return false
        val actionGeneration = LifecycleState.nextActionGeneration(scoped) ?: return false
        // actionGeneration and updatedAt are set after function runs, so no transition can
        // override them.
        return writeStateFile(file, function(scoped).copy(actionGeneration = actionGeneration, updatedAt = now))
    }

    fun matchesSnapshot(
        state: LifecycleState,
        request: QualificationNetworkObservationRequest,
        settings: DeviceLabQualificationWitness,
        networkEpoch: Long,
    ): Boolean {
        return state.engine == request.engine &&
            state.generation == request.generation &&
            state.accountBoundaryRevision == request.accountBoundaryRevision &&
            state.networkEpoch == request.networkEpoch &&
            state.environment == request.environment &&
            state.requiredKeys == settings.requiredKeys &&
            state.boundary == settings.boundary &&
            state.witnessEpoch == networkEpoch
    }

    private fun loadOrReplaceState(
        file: File,
        request: QualificationNetworkObservationRequest,
        settings: DeviceLabQualificationWitness,
        networkEpoch: Long,
        now: Long,
    ): LifecycleState? {
        // A stored state is reused only if it still matches. Otherwise one is rebuilt from the
        // witness, with the stored state as its base.
        val cached = readStateFile(file)
        if (cached != null && matchesSnapshot(cached, request, settings, networkEpoch)) {
            return cached
        }
        val replacement = LifecycleState.forWitness(settings, now, networkEpoch, cached) ?: return null
        // The replacement is returned only if it was persisted, so a caller never sees a state the
        // file does not hold.
        return replacement.takeIf { writeStateFile(file, it) }
    }

    fun readStateFile(file: File): LifecycleState? = runCatching {
        // Sizes outside 1..16 384 bytes count as absent; the upper bound matches the cap in
        // writeStateFile. Any read or parse exception also gives null.
        if (!file.exists() || file.length() !in 1L..16_384L) {
            return@runCatching null
        }
        val json = AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
        LifecycleState.fromJson(json)
    }.getOrNull()

fun readBoundQualificationLifecycleState(
    context: Context,
    request: QualificationNetworkObservationRequest,
    now: Long,
    networkEpoch: Long,
): Map<String, Any?>? {
    // The witness has the same 30-second window as the state. With witnessedAt 10 000, any now
    // from 10 000 to 40 000 passes.
    val settings = DeviceLabQualificationWitnessStore.loadWitness(context) ?: return null
    if (!matchesRequest(settings, request, networkEpoch) ||
        now < settings.witnessedAt ||
        now - settings.witnessedAt > 30_000L
    ) {
        return null
    }
    return withFileLock(context) { file ->
        loadCachedState(request, settings, networkEpoch, now, file)
    }
}

fun recordQualificationLifecycle(
    context: Context,
    event: QualificationLifecycleEvent,
    now: Long,
    networkEpoch: Long,
): Boolean {
    val settings = DeviceLabQualificationWitnessStore.loadWitness(context) ?: return false
    // The request is built from the witness's own fields, so matchesRequest in updateWithinLock
    // can fail only on witnessEpoch versus networkEpoch.
    val request = QualificationNetworkObservationRequest(
        engine = settings.engine,
        generation = settings.generation,
        accountBoundaryRevision = settings.accountBoundaryRevision,
        networkEpoch = settings.networkEpoch,
        environment = settings.environment,
    )
    return updateWithinLock(context, request, now, networkEpoch) { applyEvent(event, it) }
}

fun recordForegroundTimeout(
    context: Context,
    timeoutMillis: Long,
    now: Long,
    networkEpoch: Long,
): Boolean {
    // A non-positive timeout is rejected before the witness is read or any file is touched.
    if (timeoutMillis <= 0L) return false
    val settings = DeviceLabQualificationWitnessStore.loadWitness(context) ?: return false
    val request = QualificationNetworkObservationRequest(
        engine = settings.engine,
        generation = settings.generation,
        accountBoundaryRevision = settings.accountBoundaryRevision,
        networkEpoch = settings.networkEpoch,
        environment = settings.environment,
    )
    return updateWithinLock(context, request, now, networkEpoch) { current ->
        applyTimeout(timeoutMillis, current)
    }
}

fun recordQualificationLifecycleRequest(
    context: Context,
    request: QualificationLifecycleActionRequest,
    enabled: Boolean,
    now: Long,
    networkEpoch: Long,
): Boolean {
    if (!enabled) return false
    // The action's boundary acts as the observation request, so it must match the current witness
    // for the action to be applied.
    return updateWithinLock(
        context = context,
        request = request.boundary,
        now = now,
        networkEpoch = networkEpoch,
    ) { current -> applyRequest(request, current) }
}

fun matchesRequest(
    settings: DeviceLabQualificationWitness,
    request: QualificationNetworkObservationRequest,
    networkEpoch: Long,
): Boolean = settings.engine == request.engine &&
    settings.generation == request.generation &&
    settings.accountBoundaryRevision == request.accountBoundaryRevision &&
    settings.networkEpoch == request.networkEpoch &&
    settings.environment == request.environment &&
    settings.witnessEpoch == networkEpoch

fun updateWithinLock(
    context: Context,
    request: QualificationNetworkObservationRequest,
    now: Long,
    networkEpoch: Long,
    function: (LifecycleState) -> LifecycleState,
): Boolean {
    // Rejects a non-positive clock or a negative epoch before any I/O.
    if (now <= 0L || networkEpoch < 0L) return false
    val settings = DeviceLabQualificationWitnessStore.loadWitness(context) ?: return false
    if (!matchesRequest(settings, request, networkEpoch)) return false
    // A null from withFileLock, produced by any exception inside it, becomes false.
    return withFileLock(context) { file -> updateStateFile(settings, now, networkEpoch, function, file) } ?: false
}

// Serializes access within the process and, through a file lock, across processes.
fun <T> withFileLock(context: Context, function: (File) -> T): T? = synchronized(lock) {
    // Lock acquisition, file access and the callback are all inside runCatching, so any failure
    // yields null rather than throwing.
    runCatching {
        val filesDir = context.applicationContext.filesDir
        val file = File(filesDir, "device_lab_qualification_lifecycle.json")
        RandomAccessFile(File(filesDir, ".device_lab_qualification_lifecycle.lock"), "rw").use { handle ->
            val channelLock = handle.channel.lock()
            try {
                function(file)
            } finally {
                channelLock.release()
            }
        }
    }.getOrNull()
}

fun writeStateFile(file: File, state: LifecycleState): Boolean {
    val bytes = state.toJson().toByteArray(Charsets.UTF_8)
    // States over 16 384 bytes are never written, which keeps every stored file within the size
    // readStateFile accepts.
    if (bytes.size > 16_384) return false
    val atomicFile = AtomicFile(file)
    // If startWrite fails, false is returned and the existing file stays as it was.
    val stream = runCatching { atomicFile.startWrite() }.getOrNull() ?: return false
    return runCatching {
        stream.write(bytes)
        atomicFile.finishWrite(stream)
        true
    }.getOrElse {
        // failWrite discards the partial write. Its own failure is ignored so the caller still
        // gets false.
        runCatching { atomicFile.failWrite(stream) }
        false
    }
}

}
