/*
 * Keeps one tunnel session snapshot in an app-private state file so that the app process and the
 * :vpnlib process agree on the engine, generation and process that own the tunnel. Every read and
 * write passes through runLocked. It pairs an in-process monitor with an exclusive file lock on a
 * separate lock file. Status changes replace the state file atomically and clear the bridge file.
 * Stats go only into the bridge file, and only while the state file names the same connected
 * session. Readers merge both files and then check that the recorded process is still alive before
 * returning the snapshot.
 */
package com.dalvovik.bratvpn

import android.content.Context
import android.util.AtomicFile
import app.tunnel.LivenessState
import app.tunnel.NativeLogger
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile

/**
 * Process state shared by the app process and :vpnlib. The state file is guarded by a file lock,
 * while the bridge state file carries the latest stats of a connected session.
 */
object ProcessStateStore {
    private const val STATE_FILE = "vpnlib_process_state"
    private const val LOCK_FILE = "vpnlib_process_state.lock"
    private const val MAX_FAILURE_KINDS = 12
    private val stateLock = Any()
    /**
     * Holds each failure reason logged so far, guarded by stateLock, so that every reason is
     * logged at most once per process and only the first MAX_FAILURE_KINDS distinct reasons at
     * all.
     */
    private val reportedReasons = mutableSetOf<String>()

    fun publishStatus(
        context: Context,
        engine: TunnelEngine,
        status: String,
        generation: Long,
    ) {
        runLocked(context) { file -> publishStatusToFile(engine, status, generation, file) }
    }

    fun publishStats(
        context: Context,
        engine: TunnelEngine,
        generation: Long,
        stats: Map<String, Any?>,
    ) {
        runLocked(context) { file -> writeStatsIfCurrent(engine, generation, stats, file) }
    }

    fun loadLiveSnapshot(context: Context): TunnelSession? {
        // A null here covers a lock failure, a missing or malformed state file, or a block that
        // yields null. Missing or unreadable bridge stats do not count, because readBridgeState
        // then yields null and the state file is kept.
        val snapshot = runLocked(context) { file ->
            readStateFile(file)?.withBridgeState(readBridgeState(file))
        } ?: return null
        // The liveness check runs after runLocked returns, so the lock is not held while the
        // process state is resolved.
        return validateSnapshot(
            readSnapshot = { snapshot },
            liveness = { token -> resolveProcessState(context, token, "${context.packageName}:vpnlib") },
        )
    }

    fun updateSnapshot(
        engine: TunnelEngine,
        status: String,
        generation: Long,
        readSnapshot: () -> TunnelSession?,
        ownProcess: () -> ProcessInstance?,
        writeSnapshot: (TunnelSession?) -> Unit,
        report: (String) -> Unit = ::reportFailure,
    ) {
        val current = readSnapshot()
        // If no token is available, the stored snapshot is left exactly as it was.
        val token = ownProcess()
        if (token == null) {
            report("publish_token_unavailable")
            return
        }
        val updated = current.withStatus(engine, status, generation, token)
        // When withStatus yields an equal snapshot, nothing is written. The write path deletes the
        // bridge file, so skipping it keeps the stats of the current session.
        if (updated != current) {
            writeSnapshot(updated)
        }
    }

    fun validateSnapshot(
        readSnapshot: () -> TunnelSession?,
        liveness: (ProcessInstance) -> LivenessState,
        readToken: (Int) -> ProcessInstance? = ::tokenForPid,
        report: (String) -> Unit = ::reportFailure,
    ): TunnelSession? {
        val snapshot = readSnapshot() ?: return null
        when (liveness(snapshot.processInstance)) {
            LivenessState.ALIVE -> Unit
            // An unknown identity is only reported, and the snapshot is still returned as live.
            LivenessState.UNKNOWN -> report("process_identity_unknown")
            LivenessState.DEAD -> {
                // A token still readable for the pid means the pid now belongs to another process.
                report(if (readToken(snapshot.processInstance.pid) != null) "token_mismatch" else "pid_dead")
                return null
            }
        }
        return snapshot
    }

    private fun publishStatusToFile(
        engine: TunnelEngine,
        status: String,
        generation: Long,
        file: File,
    ) {
        updateSnapshot(
            engine = engine,
            status = status,
            generation = generation,
            readSnapshot = { readSnapshotForLock(file) },
            ownProcess = ::currentProcessToken,
            writeSnapshot = { snapshot -> writeSnapshotOrDelete(file, snapshot) },
        )
    }

    private fun writeStatsIfCurrent(
        engine: TunnelEngine,
        generation: Long,
        stats: Map<String, Any?>,
        file: File,
    ) {
        // Stats are kept only for the session the state file names: same engine, same generation
        // and CONNECTED. Late stats from an ended session are discarded.
        val snapshot = readStateFile(file) ?: return
        if (snapshot.engine == engine &&
            snapshot.generation == generation &&
            snapshot.state == ConnectionState.CONNECTED
        ) {
            writeBridgeState(file, snapshot.withStats(engine, generation, stats))
        }
    }

    private fun readSnapshotForLock(file: File): TunnelSession? = readStateFile(file)

    private fun writeSnapshotOrDelete(file: File, snapshot: TunnelSession?) {
        // The bridge file is cleared first so that stats written for the previous snapshot never
        // pair with the new state.
        deleteBridgeState(file)
        if (snapshot == null) {
            AtomicFile(file).delete()
        } else {
            writeStateAtomically(file, snapshot)
        }
    }

    /**
     * The monitor serialises threads within this process, and the file lock excludes the other
     * process. Any exception from opening, locking or the block is reported and turned into null,
     * so callers cannot tell a failure from a block that returned null.
     */
    private fun <T> runLocked(context: Context, block: (File) -> T): T? {
        synchronized(stateLock) {
            val directory = context.applicationContext.filesDir
            val stateFile = File(directory, STATE_FILE)
            val lockFile = File(directory, LOCK_FILE)
            return runCatching {
                RandomAccessFile(lockFile, "rw").use { file ->
                    val lock = file.channel.lock()
                    try {
                        block(stateFile)
                    } finally {
                        // The lock is released inside use, before the RandomAccessFile and its
                        // channel are closed.
                        lock.release()
                    }
                }
            }.getOrElse { error ->
                reportFailure("lock_failure_${error.javaClass.simpleName}")
                null
            }
        }
    }

    private fun writeStateAtomically(file: File, snapshot: TunnelSession) {
        val atomic = AtomicFile(file)
        runCatching { atomic.startWrite() }
            .onFailure { error ->
                reportFailure("write_${error.javaClass.simpleName}")
                // This is a non-local return out of writeStateAtomically, so nothing is written
                // and the previous file stays in place.
                return
            }
            .onSuccess { output ->
                runCatching {
                    output.write(snapshot.serialize().toByteArray(Charsets.UTF_8))
                    atomic.finishWrite(output)
                }.onFailure { error ->
                    reportFailure("write_${error.javaClass.simpleName}")
                    // failWrite drops the partial temporary output, so readers keep seeing the
                    // last complete snapshot.
                    runCatching { atomic.failWrite(output) }
                }
            }
    }

    private fun writeBridgeState(file: File, snapshot: TunnelSession) {
        // The bridge file is written in place rather than through AtomicFile, and any error is
        // swallowed without a report.
        runCatching {
            bridgeStateFile(file).outputStream().buffered().use { output ->
                output.write(snapshot.serialize().toByteArray(Charsets.UTF_8))
            }
        }
    }

    private fun readStateFile(file: File): TunnelSession? =
        runCatching {
            val value = AtomicFile(file).openRead()
                .bufferedReader()
                .use { reader -> reader.readText() }
            TunnelSession.parse(value).also { snapshot ->
                if (snapshot == null) reportFailure("malformed")
            }
        }.getOrElse { error ->
            reportFailure(
                if (error is FileNotFoundException && !file.exists()) "missing_file"
                else "read_${error.javaClass.simpleName}",
            )
            null
        }

    /**
     * The bridge file sits in the same directory as the state file it belongs to.
     */
    private fun bridgeStateFile(file: File): File = File(file.parentFile, "vpnlib_bridge_state")

    private fun readBridgeState(file: File): TunnelSession? =
        runCatching {
            // Any failure to open or parse yields null here, and nothing is reported.
            bridgeStateFile(file).inputStream().bufferedReader().use { reader ->
                TunnelSession.parse(reader.readText())
            }
        }.getOrNull()

    private fun deleteBridgeState(file: File) {
        runCatching { bridgeStateFile(file).delete() }
    }

    private fun reportFailure(reason: String) {
        synchronized(stateLock) {
            // Once 12 distinct reasons are stored, new reasons are dropped silently. A repeated
            // reason is also dropped, because add returns false for it.
            if (reportedReasons.size >= MAX_FAILURE_KINDS || !reportedReasons.add(reason)) {
                return
            }
            val level = if (reason == "missing_file") "info" else "warn"
            val message = "vpnlib_process_state reason=$reason"
            when (level) {
                "info" -> NativeLogger.info("VpnlibProcessState", message)
                else -> NativeLogger.warn("VpnlibProcessState", message)
            }
        }
    }
}
