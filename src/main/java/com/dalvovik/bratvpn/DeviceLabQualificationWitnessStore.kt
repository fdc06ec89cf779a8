/*
 * Keeps a single qualification witness as a size-capped JSON file in the app's files directory.
 * Access is guarded by an in-process monitor plus a channel lock on a separate lock file.
 * saveWitness reads the current witness under that lock and keeps it unless isNewerWitness prefers
 * the candidate. It then writes through AtomicFile, and a failed write is discarded. Reads go
 * through readOutcome, which tells a missing file apart from an unusable one, and loadWitness
 * reduces that to the witness or null.
 */
package com.dalvovik.bratvpn

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.RandomAccessFile

internal object DeviceLabQualificationWitnessStore {
    private const val FILE_NAME = "device_lab_qualification_witness.json"
    private const val LOCK_FILE_NAME = ".device_lab_qualification_witness.lock"
    /**
     * Both the write path and the read paths enforce this 16 KiB cap, and the read paths also
     * treat an empty file as unusable.
     */
    private const val MAX_WITNESS_BYTES = 16_384
    private val LOCK = Any()

    /**
     * Returns false when the candidate is not newer, is too large, cannot be written, or the lock
     * cannot be taken; the trailing elvis covers the lock case.
     */
    fun saveWitness(context: Context, witness: DeviceLabQualificationWitness): Boolean =
        withFileLock(context) { file ->
            val current = readWitness(file)
            // An unreadable stored file reads as null here, so any candidate overwrites a corrupt
            // witness.
            if (current != null && !isNewerWitness(current, witness)) {
                return@withFileLock false
            }
            val bytes = witness.toJson().toByteArray(Charsets.UTF_8)
            if (bytes.size > MAX_WITNESS_BYTES) {
                return@withFileLock false
            }
            val atomicFile = AtomicFile(file)
            val output = runCatching { atomicFile.startWrite() }.getOrNull()
                ?: return@withFileLock false
            return@withFileLock runCatching {
                output.write(bytes)
                atomicFile.finishWrite(output)
                true
            }.getOrElse {
                runCatching { atomicFile.failWrite(output) }
                false
            }
        } ?: false

    // A witness from another network epoch always replaces the stored one.
    fun isNewerWitness(
        current: DeviceLabQualificationWitness,
        candidate: DeviceLabQualificationWitness,
    ): Boolean =
        when {
            // Within one epoch, generation decides before revision. With current generation 4 and
            // revision 9, a candidate with generation 5 and revision 1 is newer. If all fields and
            // the sequence are equal, the result is false, so re-saving an identical witness
            // returns false.
            candidate.networkEpoch != current.networkEpoch -> true
            candidate.generation != current.generation -> candidate.generation > current.generation
            candidate.accountBoundaryRevision != current.accountBoundaryRevision ->
                candidate.accountBoundaryRevision > current.accountBoundaryRevision
            else -> candidate.sequence > current.sequence
        }

    fun loadWitness(context: Context): DeviceLabQualificationWitness? =
        readOutcomeFromContext(context).witness

    /**
     * Any failure taking the lock or reaching the files directory makes withFileLock return null,
     * which is reported as ERROR.
     */
    fun readOutcomeFromContext(context: Context): DeviceLabQualificationWitnessReadOutcome =
        withFileLock(context) { file -> readOutcome(file) }
            ?: DeviceLabQualificationWitnessReadOutcome.error()

    /**
     * Collapses every failure, including a throwing parse, to null. The early returns inside
     * runCatching exit readWitness itself.
     */
    private fun readWitness(file: File): DeviceLabQualificationWitness? {
        return runCatching {
            if (!file.exists()) {
                return null
            }
            val size = file.length()
            if (size !in 1L..MAX_WITNESS_BYTES.toLong()) {
                return null
            }
            val text =
                AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.readText()
                }
            DeviceLabQualificationWitness.parse(text)
        }.getOrNull()
    }

    /**
     * Unlike readWitness, this reports only a missing file as ABSENT. An empty, oversized or
     * unreadable file, or a parse that throws or returns null, is ERROR.
     */
    private fun readOutcome(file: File): DeviceLabQualificationWitnessReadOutcome =
        if (!file.exists()) {
            DeviceLabQualificationWitnessReadOutcome.absent()
        } else {
            val size = file.length()
            if (size !in 1L..MAX_WITNESS_BYTES.toLong()) {
                DeviceLabQualificationWitnessReadOutcome.error()
            } else {
                runCatching {
                    AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8).use { reader ->
                        DeviceLabQualificationWitness.parse(reader.readText())
                    }
                }
                    .getOrNull()
                    ?.let { DeviceLabQualificationWitnessReadOutcome.present(it) }
                    ?: DeviceLabQualificationWitnessReadOutcome.error()
            }
        }

    // Serializes access within the process and, through a file lock, across processes.
    private fun <T> withFileLock(
        context: Context,
        block: (File) -> T,
    ): T? =
        synchronized(LOCK) {
            // Any exception, whether from opening the lock file, locking, or the block itself,
            // turns into a null result.
            runCatching {
                val directory = context.applicationContext.filesDir
                val file = File(directory, FILE_NAME)
                RandomAccessFile(File(directory, LOCK_FILE_NAME), "rw").use { raf ->
                    val lock = raf.channel.lock()
                    try {
                        block(file)
                    } finally {
                        lock.release()
                    }
                }
            }.getOrNull()
        }
}
