/*
 * Runs download workloads through the system DownloadManager on one background thread and hands a
 * summary map to a callback. run passes the request to the executor, and runOnWorker picks either
 * many tiny short flows or one sustained transfer by mode. Any exception there becomes the mode's
 * zero-count failure summary, which is then posted to the main thread. Every enqueued id and
 * destination file is also kept in shared synchronized sets, so close can cancel and delete
 * whatever is still in flight. Each run's finally block removes its own entries, and after close,
 * run fails at once and enqueueDownload throws.
 */
package app.tunnel

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class DownloadWorkload(context: Context) {
    private val appContext = context.applicationContext
    private val downloadManager =
        appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * A single thread runs workloads one at a time, in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Worker results reach the completion on the main looper, but the early failures in run call
     * it on the caller's thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val closed = AtomicBoolean(false)
    /**
     * Shared between the worker and close, which both add to and remove from these sets.
     */
    private val activeIds = Collections.synchronizedSet(mutableSetOf<Long>())
    private val activeFiles = Collections.synchronizedSet(mutableSetOf<File>())

    fun run(request: WorkloadRequest, completion: (Map<String, Any>) -> Unit) {
        if (closed.get()) {
            completion(failureSummary(request))
            return
        }
        runCatching {
            // If the executor has already been shut down, execute throws, and the failure summary
            // is reported synchronously instead.
            executor.execute { runOnWorker(request, completion) }
        }.onFailure {
            completion(failureSummary(request))
        }
    }

    fun close() {
        // compareAndSet makes close idempotent, so only the first call cancels and deletes.
        if (!closed.compareAndSet(false, true)) return
        // shutdownNow interrupts the worker, but a workload that is already running can still
        // reach its own finally cleanup.
        executor.shutdownNow()
        // Iterating a synchronizedSet needs its lock, so a snapshot is taken under it before
        // removal.
        val ids = synchronized(activeIds) { activeIds.toList() }
        val files = synchronized(activeFiles) { activeFiles.toList() }
        removeDownloads(ids, files)
    }

    private fun runOnWorker(request: WorkloadRequest, completion: (Map<String, Any>) -> Unit) {
        val result = runCatching {
            when (request.mode) {
                TransferMode.SHORT_FLOWS -> runShortFlows(request)
                TransferMode.SUSTAINED_TRANSFER -> runSustainedTransfer(request)
            }
        }.getOrElse { failureSummary(request) }
        mainHandler.post { completion(result) }
    }

    private fun runShortFlows(request: WorkloadRequest): Map<String, Any> {
        // A missing count throws here, and runOnWorker turns that into the failure summary.
        val count = requireNotNull(request.shortFlowCount)
        // Enqueued ids and their files, so the finally block can remove every
        // download and its partial file even on an early exception.
        val ids = LinkedHashMap<Long, File>()
        var attempted = 0
        return try {
            for (index in 0 until count) {
                // Indices after close are neither attempted nor failed, yet ok stays false because
                // attempted falls short of count.
                if (closed.get()) break
                attempted++
                val tinyFile = generationFile(request.generation, "flow-$index.bin")
                // A failed enqueue is swallowed, so that flow counts as attempted but is absent
                // from ids. For example, with count 5 and one throw among 4 successes, attempted
                // is 5, succeeded 4, failed 1, and ok is false.
                runCatching {
                    val id = enqueueDownload(
                        "https://speed.cloudflare.com/__down?bytes=1&lab=${request.generation}-$index-${System.nanoTime()}",
                        tinyFile,
                    )
                    ids[id] = tinyFile
                }
            }
            val statuses = queryDownloadStatuses(ids.keys)
            val succeeded = ids.count { (id, file) ->
                val status = statuses[id]
                // A flow succeeds only if the manager reports success and the file on disk holds
                // exactly the 1 byte requested.
                status?.status == DownloadManager.STATUS_SUCCESSFUL && file.exists() && file.length() == 1L
            }
            val failed = attempted - succeeded
            mapOf(
                "ok" to (attempted == count && failed == 0),
                "generation" to request.generation,
                "shortFlowsAttempted" to attempted,
                "shortFlowsSucceeded" to succeeded,
                "shortFlowsFailed" to failed,
            )
        } finally {
            removeDownloads(ids.keys.toList(), ids.values.toList())
        }
    }

    /** Reports received bytes only; transmitted bytes are always 0. The file is removed by the finally block even on an exception. */
    private fun runSustainedTransfer(request: WorkloadRequest): Map<String, Any> {
        val targetBytes = requireNotNull(request.transferBytes)
        val file = generationFile(request.generation, "transfer.bin")
        // Starts at 0 so that finally still has a value if enqueue throws.
        var downloadId = 0L
        return try {
            downloadId = enqueueDownload("https://speed.cloudflare.com/__down?bytes=$targetBytes", file)
            val status = queryDownloadStatuses(setOf(downloadId))[downloadId]
            // Prefers the on-disk length. Otherwise it falls back to the manager's byte count
            // clamped at 0, or 0 when there is no status row.
            val actualBytes = if (file.exists()) file.length() else status?.bytesSoFar?.coerceAtLeast(0L) ?: 0L
            mapOf(
                "ok" to (status?.status == DownloadManager.STATUS_SUCCESSFUL && actualBytes == targetBytes),
                "generation" to request.generation,
                "transferRxBytes" to actualBytes,
                "transferTxBytes" to 0L,
            )
        } finally {
            // Remove the manager entry and the partial file together.
            removeDownloads(listOf(downloadId), listOf(file))
        }
    }

    private fun enqueueDownload(url: String, file: File): Long {
        // Throws IllegalArgumentException once closed, which the callers count as a failure.
        require(!closed.get()) { "Device-lab workload is closed" }
        file.parentFile?.mkdirs()
        // A leftover file from an earlier run of the same generation could otherwise pass the
        // existence and length checks.
        if (file.exists()) file.delete()
        val download = DownloadManager.Request(Uri.parse(url))
            .setDestinationUri(Uri.fromFile(file))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .addRequestHeader("Accept-Encoding", "identity")
            .addRequestHeader("Cache-Control", "no-store")
            .addRequestHeader("Connection", "close")
        val id = downloadManager.enqueue(download)
        // Tracked only after enqueue succeeds, so close can remove it.
        activeFiles.add(file)
        activeIds.add(id)
        return id
    }

    /**
     * Hands awaitReadyEntries the closed check and this class's query as function references.
     */
    private fun queryDownloadStatuses(ids: Collection<Long>): Map<Long, DownloadStatus> =
        awaitReadyEntries(
            ids = ids,
            isClosed = closed::get,
            query = ::query,
        )

    private fun query(ids: Collection<Long>): Map<Long, DownloadStatus> {
        val query = DownloadManager.Query().setFilterById(*ids.toLongArray())
        val result = linkedMapOf<Long, DownloadStatus>()
        // A null cursor yields an empty map, and ids with no row are simply absent from the
        // result.
        downloadManager.query(query)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
            val statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            val bytesColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            while (cursor.moveToNext()) {
                result[cursor.getLong(idColumn)] = DownloadStatus(
                    status = cursor.getInt(statusColumn),
                    bytesSoFar = cursor.getLong(bytesColumn),
                )
            }
        }
        return result
    }

    private fun removeDownloads(ids: Collection<Long>, files: Collection<File>) {
        if (ids.isNotEmpty()) {
            // Removal errors are swallowed, and the ids are dropped from tracking either way.
            runCatching { downloadManager.remove(*ids.toLongArray()) }
            activeIds.removeAll(ids.toSet())
        }
        files.forEach { file ->
            // Best-effort delete.
            runCatching { if (file.exists()) file.delete() }
            activeFiles.remove(file)
        }
    }

    private fun generationFile(generation: Long, suffix: String): File {
        val base = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IllegalStateException("External download directory is unavailable")
        // For example, generation 7 with suffix flow-3.bin gives device_lab/7/flow-3.bin under the
        // app's external downloads directory.
        return File(base, "device_lab/$generation/$suffix")
    }

    /**
     * Uses the same keys as the mode's success map, with ok false and zero counts, so callers
     * always get the same shape.
     */
    private fun failureSummary(request: WorkloadRequest): Map<String, Any> = when (request.mode) {
        TransferMode.SHORT_FLOWS -> mapOf(
            "ok" to false,
            "generation" to request.generation,
            "shortFlowsAttempted" to 0,
            "shortFlowsSucceeded" to 0,
            "shortFlowsFailed" to 0,
        )
        TransferMode.SUSTAINED_TRANSFER -> mapOf(
            "ok" to false,
            "generation" to request.generation,
            "transferRxBytes" to 0L,
            "transferTxBytes" to 0L,
        )
    }
}
