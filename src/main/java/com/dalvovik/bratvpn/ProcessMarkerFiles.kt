/*
 * Records which process instance owns a generation, and judges whether that instance is still
 * running. A process instance is identified by its pid plus the start time read from
 * /proc/<pid>/stat. Tokens are written to files atomically. Start markers and stop tombstones are
 * empty files whose names alone carry the generation and owner, so they are created, listed,
 * parsed and deleted only through directory listings. Listings come back newest generation first.
 * findLiveToken passes candidate tokens to a liveness check such as resolveProcessState, which
 * tries /proc before the running-process list and reports every UNKNOWN outcome to the shared
 * tracker.
 */
package com.dalvovik.bratvpn

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.util.AtomicFile
import app.tunnel.LivenessState
import app.tunnel.OlcRtcStartMarker
import app.tunnel.AppProcessIdentity
import app.tunnel.ProcessLivenessTracker
import app.tunnel.OlcRtcStopTombstone
import java.io.File

/**
 * File-private, and used only by resolveProcessState to report why a liveness check ended as
 * UNKNOWN.
 */
private val reporter = ProcessLivenessTracker()

// Start markers and stop tombstones share filesDir and the "<generation>_<process>" shape; the suffix
// tells the two kinds, and both from every other file there, apart.
private const val START_MARKER_SUFFIX = ".olcrtc_start"
private const val STOP_TOMBSTONE_SUFFIX = ".olcrtc_stop"

internal fun currentProcessToken(): ProcessInstance? =
    tokenForPid(Process.myPid())

/**
 * Returns null for a non-positive pid, for a stat file that cannot be read (for example, the
 * process is gone), or for stat text without a parsable start time.
 */
internal fun tokenForPid(pid: Int): ProcessInstance? {
    if (pid <= 0) return null
    val stat = runCatching {
        File("/proc/$pid/stat").readText()
    }.getOrNull() ?: return null
    val startTime = parseStartTime(stat) ?: return null
    return ProcessInstance(pid = pid, startTime = startTime)
}

internal fun writeProcessToken(file: File, present: Boolean): Boolean {
    // Clearing succeeds when the file is gone afterwards, including when it never existed.
    if (!present) {
        return runCatching {
            AtomicFile(file).delete()
            !file.exists()
        }.getOrDefault(false)
    }
    // Without a readable token for this process, the existing file is left untouched and false is
    // returned.
    val token = currentProcessToken() ?: return false
    val atomicFile = AtomicFile(file)
    var output: java.io.FileOutputStream? = null
    return try {
        output = atomicFile.startWrite()
        output.write(token.encode().toByteArray(Charsets.UTF_8))
        atomicFile.finishWrite(output)
        // Cleared after finishWrite, so the catch path only calls failWrite on a stream that is
        // still open.
        output = null
        true
    } catch (_: Throwable) {
        runCatching {
            if (output != null) atomicFile.failWrite(output)
        }
        false
    }
}

/**
 * Any failure while opening, reading or parsing gives null, the same result as an absent file.
 */
internal fun readProcessToken(file: File): ProcessInstance? =
    runCatching {
        val text = AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8).use { reader ->
            reader.readText()
        }
        ProcessInstance.parse(text)
    }.getOrNull()

internal fun createMarker(directory: File, marker: OlcRtcStartMarker): Boolean {
    val file = directory.resolve(markerFileName(marker))
    // createNewFile returns false when the file already exists, so the isFile check makes repeated
    // creation count as success.
    return runCatching { file.createNewFile() || file.isFile }.getOrDefault(false)
}

/**
 * An unreadable directory lists as empty, and non-marker names are dropped. For example,
 * generations 3 and 7 come back as 7 then 3.
 */
internal fun listMarkers(directory: File): List<OlcRtcStartMarker> =
    directory.listFiles().orEmpty()
        .filter { it.isFile }
        .mapNotNull { parseMarker(it.name) }
        .sortedByDescending { it.generation }

internal fun deleteMarker(directory: File, marker: OlcRtcStartMarker): Boolean =
    deleteFile(directory.resolve(markerFileName(marker)))

internal fun deleteUnretainedMarkers(
    directory: File,
    retainedMarker: OlcRtcStartMarker,
    deleteMarker: (File) -> Boolean = ::deleteFile
): Boolean {
    // Unlike listMarkers, a failed listing returns false here, so the caller can tell it apart
    // from "nothing to delete".
    val files = runCatching { directory.listFiles() }.getOrNull() ?: return false
    // all stops at the first failed delete, so it returns false and later files are not tried.
    // With no other markers, it returns true.
    return files.filter { file ->
        file.isFile && parseMarker(file.name)?.let { marker -> marker != retainedMarker } == true
    }.all(deleteMarker)
}

internal fun createTombstone(directory: File, tombstone: OlcRtcStopTombstone): Boolean {
    val file = directory.resolve(tombstoneFileName(tombstone))
    // Accepts an existing tombstone, so repeated creation is idempotent.
    return runCatching { file.createNewFile() || file.exists() }.getOrDefault(false)
}

internal fun listTombstones(directory: File): List<OlcRtcStopTombstone> =
    directory.listFiles().orEmpty()
        .mapNotNull { parseTombstone(it.name) }
        .sortedByDescending { it.generation }

internal fun deleteTombstone(directory: File, tombstone: OlcRtcStopTombstone): Boolean {
    val file = directory.resolve(tombstoneFileName(tombstone))
    return runCatching { file.delete() || !file.exists() }.getOrDefault(false)
}

/**
 * Creates the owner-bound tombstone before deleting the "unknown" one for the same generation. The
 * generation therefore always keeps a tombstone, and a failed create keeps the old one, because &&
 * skips the delete.
 */
internal fun bindTombstone(
    directory: File,
    generation: Long,
    processInstance: ProcessInstance
): Boolean =
    createTombstone(directory, OlcRtcStopTombstone(generation, processInstance)) &&
        deleteTombstone(directory, OlcRtcStopTombstone(generation, null))

internal fun deleteTombstonesById(directory: File, generation: Long): Boolean {
    // A non-positive generation returns false. Matches include tombstones of any owner, including
    // "unknown" ones.
    if (generation <= 0) return false
    val matches = directory.listFiles()
        .orEmpty()
        .filter { file -> parseTombstone(file.name)?.generation == generation }
    if (matches.isEmpty()) return true
    return matches.all(::deleteFile)
}

internal fun deleteTombstonesForToken(
    directory: File,
    token: ProcessInstance?,
    generation: Long
): Boolean {
    // A missing token or a non-positive generation means nothing to do, so this returns true,
    // unlike deleteTombstonesById. "unknown" tombstones never match a token.
    if (token == null || generation <= 0) return true
    val files = runCatching { directory.listFiles() }.getOrNull() ?: return false
    val matches = files.filter { file ->
        parseTombstone(file.name)?.let { tombstone ->
            tombstone.processInstance == token && tombstone.generation <= generation
        } == true
    }
    if (matches.isEmpty()) return true
    return matches.all(::deleteFile)
}

internal fun deleteStaleTombstones(
    directory: File,
    generation: Long,
    obsoleteToken: ProcessInstance?
): Boolean {
    // Removes every tombstone of this generation, whatever its owner. It also removes strictly
    // older ones left by obsoleteToken.
    if (generation <= 0) return false
    val matches = directory.listFiles().orEmpty().filter { file ->
        parseTombstone(file.name)?.let { tombstone ->
            tombstone.generation == generation ||
                (obsoleteToken != null &&
                    tombstone.generation < generation &&
                    tombstone.processInstance == obsoleteToken)
        } == true
    }
    if (matches.isEmpty()) return true
    return matches.all(::deleteFile)
}

// Prefers the first token reported alive, then the first whose state is unknown.
internal fun selectLiveToken(
    tokens: Iterable<ProcessInstance>,
    liveness: (ProcessInstance) -> LivenessState
): ProcessInstance? {
    // liveness may run up to twice per distinct token, once in each pass. When every token is
    // DEAD, the result is null.
    val candidates = tokens.distinct()
    return candidates.firstOrNull { liveness(it) == LivenessState.ALIVE }
        ?: candidates.firstOrNull { liveness(it) == LivenessState.UNKNOWN }
}

internal fun findLiveToken(
    currentToken: ProcessInstance?,
    startMarkers: Iterable<OlcRtcStartMarker>,
    liveness: (ProcessInstance) -> LivenessState
): ProcessInstance? =
    selectLiveToken(
        buildList {
            // The current token goes first, so it wins over marker owners in the same state.
            // Marker owners keep the order given, which listMarkers makes newest first.
            if (currentToken != null) add(currentToken)
            startMarkers.forEach { add(it.processInstance) }
        },
        liveness
    )

/**
 * Example with floor 5: if containsFloor is true, 5 is not newer but 6 is; if it is false, 5
 * already counts as newer.
 */
internal fun isNewerThan(generation: Long, floor: Long, containsFloor: Boolean): Boolean =
    generation > floor || generation == floor && !containsFloor

private fun deleteFile(file: File): Boolean =
    runCatching { file.delete() || !file.exists() }.getOrDefault(false)

internal fun resolveProcessState(
    context: Context,
    token: ProcessInstance,
    expectedProcessName: String
): LivenessState {
    // A readable /proc entry for the pid settles the question, so the process list is fetched only
    // when the entry is unreadable.
    val currentToken = tokenForPid(token.pid)
    val processes = if (currentToken == null) {
        runCatching {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            activityManager?.runningAppProcesses
                ?.map { info -> AppProcessIdentity(info.pid, info.uid, info.processName) }
        }.getOrNull()
    } else {
        null
    }
    return classifyProcess(token, currentToken, processes, context.applicationInfo.uid, Process.myPid(), expectedProcessName)
        .also { state ->
            if (state == LivenessState.UNKNOWN) {
                // The reason mirrors which UNKNOWN branch classifyProcess took: no list, a list
                // showing this process, or a list that lacks this process.
                val reason = when {
                    processes == null -> "process-list-unavailable"
                    processes.any { it.uid == context.applicationInfo.uid && it.pid == Process.myPid() } ->
                        "owner-listed-proc-unavailable"
                    else -> "process-list-incomplete"
                }
                reporter.reportUnknownLiveness(token, expectedProcessName, reason)
            }
        }
}

internal fun classifyProcess(
    token: ProcessInstance,
    current: ProcessInstance?,
    processes: List<AppProcessIdentity>?,
    appUid: Int,
    privilegedPid: Int,
    expectedProcessName: String
): LivenessState = when {
    // A readable entry whose token differs means the pid now belongs to another process start, so
    // the recorded instance is DEAD.
    current != null -> if (current == token) LivenessState.ALIVE else LivenessState.DEAD
    // A list that does not include the calling process itself cannot show other processes
    // reliably, so nothing is concluded from it.
    processes == null || processes.none { it.uid == appUid && it.pid == privilegedPid } -> LivenessState.UNKNOWN
    // A same-uid process with the token's pid and the expected name may be the owner, but its
    // start time cannot be checked, so the state stays UNKNOWN.
    processes.any { it.uid == appUid && it.pid == token.pid && it.processName == expectedProcessName } -> LivenessState.UNKNOWN
    else -> LivenessState.DEAD
}

/**
 * Example: "7_4321_98765.olcrtc_start" gives generation 7 owned by pid 4321 with start time 98765.
 * Every field must be positive.
 */
internal fun parseMarker(fileName: String): OlcRtcStartMarker? {
    if (!fileName.contains(START_MARKER_SUFFIX)) return null
    val parts = fileName.removeSuffix(START_MARKER_SUFFIX).split('_')
    if (parts.size != 3) return null
    val generation = parts[0].toLongOrNull()?.takeIf { it > 0 } ?: return null
    val pid = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return null
    val startTime = parts[2].toLongOrNull()?.takeIf { it > 0 } ?: return null
    return OlcRtcStartMarker(generation, ProcessInstance(pid, startTime))
}

internal fun markerFileName(marker: OlcRtcStartMarker): String =
    "${marker.generation}_${marker.processInstance.pid}_${marker.processInstance.startTime}$START_MARKER_SUFFIX"

internal fun tombstoneFileName(tombstone: OlcRtcStopTombstone): String =
    "${tombstone.generation}_${tombstone.processInstance?.let { "${it.pid}_${it.startTime}" } ?: "unknown"}$STOP_TOMBSTONE_SUFFIX"

internal fun parseTombstone(fileName: String): OlcRtcStopTombstone? {
    if (!fileName.contains(STOP_TOMBSTONE_SUFFIX)) return null
    val parts = fileName.removeSuffix(STOP_TOMBSTONE_SUFFIX).split('_')
    val generation = parts.getOrNull(0)?.toLongOrNull()?.takeIf { it > 0 } ?: return null
    // A two-part name is valid only as the "unknown" form. All other names need exactly
    // generation, pid and start time.
    if (parts.size == 2 && parts[1] == "unknown") return OlcRtcStopTombstone(generation, null)
    if (parts.size != 3) return null
    val pid = parts[1].toIntOrNull() ?: return null
    val startTime = parts[2].toLongOrNull() ?: return null
    if (pid <= 0 || startTime <= 0) return null
    return OlcRtcStopTombstone(generation, ProcessInstance(pid, startTime))
}

// Reads the start time field of /proc/<pid>/stat, counting fields after the command name.
internal fun parseStartTime(stat: String): Long? {
    val commandEnd = stat.indexOf(')')
    // The fields start two characters after ')', skipping the space. Index 0 is then the state
    // field, and index 19 is the 22nd field of the whole line.
    if (commandEnd < 0 || commandEnd + 2 >= stat.length) return null
    return stat.substring(commandEnd + 2).trim().split(Regex("\\s+")).getOrNull(19)?.toLongOrNull()
}
