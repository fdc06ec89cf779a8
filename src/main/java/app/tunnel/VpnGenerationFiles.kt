/*
 * Keeps per-owner generation numbers as small text files in an app-private directory and hands out
 * new values through VpnAllocator. Reads and writes take AllocatorLock on that directory. A write
 * goes to a synced temporary file and is then renamed over the target, so the target holds either
 * the old number or the new one. A lazily created owner identity is shared by nextValue and
 * generationOwner.
 */
package app.tunnel

import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import com.dalvovik.bratvpn.GenerationAuthority
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

internal object VpnGenerationFiles {
    /**
     * Each call builds a new VpnAllocator. The process owner is passed only together with an
     * authority; otherwise reserve receives null for both.
     */
    fun nextValue(
        context: Context,
        authority: GenerationAuthority? = null,
    ): Long =
        createStore(context).reserve(
            authority,
            if (authority != null) owner else null
        )

    fun advanceGeneration(
        context: Context,
        owner: String,
        generation: Long
    ): Boolean = advanceInDirectory(
        generationDirectory(context),
        owner,
        generation,
        Process::myPid,
        ::renameFile
    )

    /**
     * Taking the lock orders this read with writers that hold the same lock.
     */
    fun readGeneration(
        context: Context,
        owner: String
    ): Long = withGenerationLock(context) { directory ->
        directory.readGenerationFile(owner)
    }

    fun generationOwner(): DeviceLabGenerationOwner = owner

    fun <T> withGenerationLock(
        context: Context,
        block: (File) -> T
    ): T = generationDirectory(context).withLock(block)

    private fun generationDirectory(
        context: Context
    ): File = File(context.filesDir, "vpn_attempt_generations")

    fun createStore(
        context: Context
    ): VpnAllocator = generationDirectory(context).let { directory ->
        VpnAllocator(
            directory,
            ::clockCandidate,
            Process::myPid,
            replaceFile = ::renameFile,
            syncDirectory = ::syncDirectory
        )
    }

    /**
     * This is created on first access and then reused for the object's lifetime.
     */
    private val owner: DeviceLabGenerationOwner by lazy {
        DeviceLabGenerationOwner.generate()
    }

    /**
     * A non-positive generation returns false without taking the lock. The process id and file
     * replacement are passed in, and advanceGeneration supplies myPid and Os.rename.
     */
    fun advanceInDirectory(
        directory: File,
        owner: String,
        generation: Long,
        processId: () -> Int,
        replaceFile: (File, File) -> Unit
    ): Boolean = generation > 0L && directory.withLock { lockedDirectory ->
        writeIfNewer(
            directory,
            owner,
            generation,
            processId,
            replaceFile,
            lockedDirectory
        )
    }

    private fun writeIfNewer(
        directory: File,
        owner: String,
        generation: Long,
        processId: () -> Int,
        replaceFile: (File, File) -> Unit,
        lockedDirectory: File
    ): Boolean {
        // The new value must be strictly greater: with 5 stored, 5 returns false and 6 is written.
        // A missing file reads as 0, so any positive first value is stored.
        if (generation <= lockedDirectory.readGenerationFile(owner)) return false
        directory.writeGeneration(owner, generation, processId, replaceFile)
        return true
    }

    // Microsecond candidate from the wall clock, never below the monotonic clock.
    private fun clockCandidate(): Long =
        max(
            System.currentTimeMillis()
                .coerceAtLeast(1L)
                .coerceAtMost(Long.MAX_VALUE / 1_000L) * 1_000L,
            SystemClock.elapsedRealtimeNanos().coerceAtLeast(1L) / 1_000L
        )

    // Writes and syncs a temporary file, then replaces the owner's file with it.
    private fun File.writeGeneration(
        owner: String,
        generation: Long,
        processId: () -> Int,
        replaceFile: (File, File) -> Unit
    ) {
        val target = generationFile(owner)
        val pid = processId()
        require(pid > 0) { "VPN allocator process identity is invalid" }
        // The pid in the name keeps processes from sharing a temporary file. Owner names contain
        // no dots, so the leading dot cannot clash with an owner file.
        val temp = File(this, ".${target.name}.$pid.tmp")
        FileOutputStream(temp).use { output ->
            output.write(generation.toString().toByteArray(Charsets.UTF_8))
            // The content is synced before the rename, so the target never refers to unsynced
            // bytes.
            output.fd.sync()
        }
        try {
            replaceFile(temp, target)
        } finally {
            // After a successful rename this path no longer exists; if the rename fails, this
            // removes the leftover file.
            temp.delete()
        }
    }

    /**
     * A missing file, unparsable text and a negative number all read as 0.
     */
    private fun File.readGenerationFile(
        owner: String
    ): Long = generationFile(owner)
        .takeIf(File::isFile)
        ?.let { runCatching { it.readText().trim().toLong() }.getOrDefault(0L) }
        ?.coerceAtLeast(0L)
        ?: 0L

    private fun renameFile(source: File, destination: File) {
        Os.rename(source.absolutePath, destination.absolutePath)
    }

    private fun syncDirectory(directory: File) {
        // Syncing the directory makes a completed rename inside it durable.
        val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    private fun File.generationFile(
        owner: String
    ): File {
        // The owner must be non-empty lowercase letters, digits or underscores, so it cannot add
        // separators or dots. For example, "vpn_1" maps to vpn_1.txt, while "../x" throws
        // IllegalArgumentException.
        require(Regex("[a-z0-9_]+").matches(owner)) { "Invalid VPN generation owner" }
        return File(this, "$owner.txt")
    }

    /**
     * The block receives the same directory that the lock is keyed on.
     */
    private fun <T> File.withLock(block: (File) -> T): T = AllocatorLock.withLock(this) { block(this) }
}
