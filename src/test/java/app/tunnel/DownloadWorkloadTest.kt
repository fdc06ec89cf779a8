/*
 * Drives DownloadWorkload against Robolectric's shadow DownloadManager, doing the work of the
 * system download service by hand. The helper waits for the workload to queue its downloads,
 * writes each one's bytes to its destination and sets its final status. It then spins the main
 * looper until the workload reports, and the test checks the resulting short-flow and
 * sustained-transfer maps.
 */
package app.tunnel

import android.app.DownloadManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadWorkloadTest {
    private val context = RuntimeEnvironment.getApplication()
    private val downloads = context.getSystemService(DownloadManager::class.java)!!
    private val manager = shadowOf(downloads)

    /**
     * Runs one workload and plays the OS's download service: once [count] downloads are queued,
     * each one gets the bytes [landed] gives it (null fails it) and its final status.
     */
    private fun run(arguments: Map<String, Any>, count: Int, landed: (Int) -> Int?): Map<String, Any> {
        val workload = DownloadWorkload(context)
        var result: Map<String, Any>? = null
        workload.run(WorkloadParser.parse(arguments)) { result = it }
        val deadline = System.currentTimeMillis() + 10_000L
        // Polls every 20 ms until count requests are queued or the 10 s deadline passes; the same
        // deadline also bounds the later wait for the result.
        while (manager.requestCount < count && System.currentTimeMillis() < deadline) Thread.sleep(20L)
        synchronized(ShadowDownloadManager::class.java) {
            val ids = downloads.query(DownloadManager.Query()).use { rows ->
                generateSequence { if (rows.moveToNext()) rows.getLong(rows.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.toList()
            }
            ids.forEachIndexed { index, id ->
                val request = shadowOf(manager.getRequest(id))
                val bytes = landed(index)
                // Writes a zero-filled file of the given size to the request's destination, so the
                // workload sees that many landed bytes.
                if (bytes != null) File(request.destination.path!!).writeBytes(ByteArray(bytes))
                request.status = if (bytes != null) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
            }
        }
        while (result == null && System.currentTimeMillis() < deadline) {
            // Idling the main looper runs any work queued on it while the test waits for the
            // result callback.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20L)
        }
        workload.close()
        // result!! throws if no result arrived before the deadline.
        return result!!
    }

    @Test
    fun shortFlowsAndSustainedTransferReportWhatTheirDownloadsDid() {
        // Index 1 fails and the other two land 1 byte each, giving 3 attempted, 2 succeeded and 1
        // failed, so ok is false; the Int generation 7 is reported as 7L.
        val flows = run(mapOf("kind" to "short_flows", "actionGeneration" to 7, "flowCount" to 3), 3) { if (it == 1) null else 1 }
        assertEquals(
            mapOf("ok" to false, "generation" to 7L, "shortFlowsAttempted" to 3, "shortFlowsSucceeded" to 2, "shortFlowsFailed" to 1),
            flows,
        )
        val transfer = run(mapOf("kind" to "sustained_transfer", "actionGeneration" to 8L, "transferBytes" to 4096), 1) { 4096 }
        assertEquals(mapOf("ok" to true, "generation" to 8L, "transferRxBytes" to 4096L, "transferTxBytes" to 0L), transfer)
        assertTrue(manager.requestCount == 0)
    }
}
