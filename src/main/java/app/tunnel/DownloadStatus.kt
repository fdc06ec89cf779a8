package app.tunnel

import android.app.DownloadManager

/** One DownloadManager row: its status and the bytes it has received so far. */
internal data class DownloadStatus(
    val status: Int,
    val bytesSoFar: Long,
) {
    /** Ready once the manager has finished the download, either way. */
    fun isReady(): Boolean =
        status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED
}
