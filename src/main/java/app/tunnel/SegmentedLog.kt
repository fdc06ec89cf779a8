/*
 * Keeps an append-only log as two files, current and previous, plus a state file holding the
 * logical offset of the oldest byte still on disk, so offsets keep growing across rotations. An
 * append rolls current into previous when the write would push current past maxSegmentBytes; this
 * discards the old previous and adds its length to the stored offset. A reader passes the offset
 * it reached last time and gets the bytes after it, the next offset and how many requested bytes
 * were already discarded. Every public call takes a monitor shared per lock file path and then an
 * OS file lock, because a JVM rejects overlapping file locks from its own threads.
 */
package app.tunnel

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

/**
 * Small log rotation that does not rewrite historical bytes on every append,
 * while allowing readers to drain only bytes appended since a given offset.
 */
internal class SegmentedLog(
    directory: File,
    private val stem: String,
    private val maxSegmentBytes: Long,
) {
    /**
     * Canonicalized so instances that reach the same directory by different paths get the same
     * lock file path and therefore share one monitor.
     */
    private val directory = directory.canonicalFile

    init {
        // The stem becomes part of file names, so only lowercase letters, digits and underscores
        // are allowed.
        require(stem.matches(Regex("[a-z0-9_]{1,64}"))) { "Unsafe log stem" }
    }

    private val currentFile = File(this.directory, "$stem.current.log")
    private val previousFile = File(this.directory, "$stem.previous.log")
    private val stateFile = File(this.directory, "$stem.state")
    private val stateTmpFile = File(this.directory, "$stem.state.tmp")
    val lockFile = File(this.directory, "$stem.lock")
    private val lockMonitor = registry.computeIfAbsent(lockFile.absolutePath) { Any() }

    init {
        require(maxSegmentBytes > 0L) { "maxSegmentBytes must be positive" }
        // This bound lets the tail trim below convert the limit to Int for copyOfRange.
        require(maxSegmentBytes <= Int.MAX_VALUE.toLong()) { "maxSegmentBytes must fit in a ByteArray" }
    }

    fun append(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        synchronized(lockMonitor) {
            directory.mkdirs()
            RandomAccessFile(lockFile, "rw").channel.use { channel ->
                channel.lock().use {
                    // A payload larger than one segment keeps only its last maxSegmentBytes bytes;
                    // with a 100-byte limit, a 250-byte append writes bytes 150 to 249.
                    val safeBytes = if (bytes.size > maxSegmentBytes) {
                        bytes.copyOfRange(bytes.size - maxSegmentBytes.toInt(), bytes.size)
                    } else {
                        bytes
                    }
                    // Rotation needs current to already hold data, so a trimmed payload always
                    // fits in a fresh segment and this method never grows current past the limit.
                    if (currentFile.isFile && currentFile.length() > 0L &&
                        currentFile.length() + safeBytes.size > maxSegmentBytes
                    ) {
                        rotate()
                    }
                    FileOutputStream(currentFile, true).use { stream -> stream.write(safeBytes) }
                }
            }
        }
    }

    fun readDelta(
        fromOffset: Long,
        maxBytes: Int,
        fallbackMaxBytes: Int,
    ): ReadDelta = synchronized(lockMonitor) {
        directory.mkdirs()
        RandomAccessFile(lockFile, "rw").channel.use { channel ->
            channel.lock().use {
                // With a state of 500, previous at 80 bytes and current at 30, kept offsets run
                // from 500 to 609 and the logical size is 610.
                val oldestOffset = readStateOffset()
                val previousLength = previousFile.fileLength()
                val logicalSize = oldestOffset + previousLength + currentFile.fileLength()
                val requested = fromOffset.coerceAtLeast(0L)
                // An offset below the oldest kept byte moves up to it and the gap is reported as
                // dropped, so a request for 450 with oldest 500 reads from 500 with 50 dropped. An
                // offset past the end is clamped to the end.
                var offset = requested.coerceIn(oldestOffset, logicalSize)
                val dropped = (oldestOffset - requested).coerceAtLeast(0L)
                val available = logicalSize - offset
                // A non-positive maxBytes falls back to fallbackMaxBytes, and the chosen limit is
                // then clamped to between 1 byte and 1 MiB.
                val limit = if (maxBytes > 0) maxBytes else fallbackMaxBytes
                val readCount = available
                    .coerceAtMost(limit.coerceIn(1, 1024 * 1024).toLong())
                    .toInt()
                // Reached when the reader is already at the end.
                if (readCount <= 0) return@use ReadDelta("", offset, logicalSize, dropped)

                val output = ByteArray(readCount)
                var written = 0
                // Previous bytes come first: offset 560, with oldest 500 and an 80-byte previous,
                // reads from local offset 60 for at most 20 bytes, then continues into current at
                // 0.
                if (offset - oldestOffset < previousLength) {
                    val localOffset = offset - oldestOffset
                    val toRead =
                        (previousLength - localOffset)
                            .coerceAtMost(readCount.toLong())
                            .toInt()
                    readAt(previousFile, localOffset, output, written, toRead)
                    offset += toRead
                    written += toRead
                }
                if (written < readCount) {
                    val localOffset = (offset - oldestOffset - previousLength).coerceAtLeast(0L)
                    val toRead = readCount - written
                    readAt(currentFile, localOffset, output, written, toRead)
                    offset += toRead
                    written += toRead
                }
                // A slice cut inside a multi-byte character decodes with replacement characters,
                // while nextOffset still advances by the raw byte count.
                val text = String(output.copyOf(written), Charsets.UTF_8)
                ReadDelta(text, offset, logicalSize, dropped)
            }
        }
    }

    fun size(): Long = synchronized(lockMonitor) {
        directory.mkdirs()
        RandomAccessFile(lockFile, "rw").channel.use { channel ->
            channel.lock().use {
                readStateOffset() + previousFile.fileLength() + currentFile.fileLength()
            }
        }
    }

    /**
     * The old previous length is added to the stored offset before current replaces previous, so
     * the bytes that survive keep their logical offsets.
     */
    private fun rotate() {
        val compactedBytes = previousFile.fileLength()
        val newOldestOffset = readStateOffset() + compactedBytes
        moveFile(currentFile, previousFile)
        writeState(newOldestOffset)
    }

    private fun File.fileLength(): Long = if (isFile) length() else 0L

    private fun readAt(file: File, offset: Long, output: ByteArray, start: Int, length: Int) {
        RandomAccessFile(file, "r").use { stream ->
            stream.seek(offset)
            stream.readFully(output, start, length)
        }
    }

    /**
     * Falls back to a plain replacing move when the file system cannot move atomically.
     */
    private fun moveFile(source: File, target: File) {
        try {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    private fun writeState(offset: Long) {
        // Write and sync a temporary file, then move it over the state file.
        FileOutputStream(stateTmpFile, false).use { stream ->
            stream.write(offset.toString().toByteArray(Charsets.UTF_8))
            stream.fd.sync()
        }
        moveFile(stateTmpFile, stateFile)
    }

    private fun readStateOffset(): Long {
        if (!stateFile.isFile) return 0L
        // A missing, unparsable or negative state value counts as 0.
        return stateFile.readText(Charsets.UTF_8).trim().toLongOrNull()?.coerceAtLeast(0L) ?: 0L
    }

    data class ReadDelta(
        val content: String,
        val nextOffset: Long,
        val fileSize: Long,
        val droppedBytes: Long,
    ) {
        override fun toString(): String =
            "Delta(content=$content, nextOffset=$nextOffset, fileSize=$fileSize, droppedBytes=$droppedBytes)"
    }

    private companion object {
        val registry = ConcurrentHashMap<String, Any>()
    }
}
