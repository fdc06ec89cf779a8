/*
 * Blocks the calling thread while querying download statuses and collecting the ready ones until
 * all ids are ready, the caller reports closed or a deadline passes; the clock and sleep are
 * parameters so the loop can run on fake time, and a small helper pairs an operation with a
 * cleanup step.
 */
package app.tunnel

import android.os.SystemClock

/**
 * Polls [query] until every id reports ready, [isClosed] returns true or the timeout elapses,
 * and returns the entries that became ready.
 */
internal fun awaitReadyEntries(
    ids: Collection<Long>,
    timeoutMillis: Long = 45_000,
    intervalMillis: Long = 200,
    isClosed: () -> Boolean,
    query: (Collection<Long>) -> Map<Long, DownloadStatus>,
    elapsedRealtime: () -> Long = SystemClock::elapsedRealtime,
    sleep: (Long) -> Unit = Thread::sleep
): Map<Long, DownloadStatus> {
    require(timeoutMillis > 0)
    require(intervalMillis > 0)
    if (ids.isEmpty()) return emptyMap()

    val start = elapsedRealtime()
    // Clamps instead of overflowing, since start + timeoutMillis past Long.MAX_VALUE would wrap
    // negative and skip the loop entirely.
    val deadline = if (start > Long.MAX_VALUE - timeoutMillis) {
        Long.MAX_VALUE
    } else {
        start + timeoutMillis
    }
    val ready = mutableMapOf<Long, DownloadStatus>()
    while (!isClosed() && ready.size < ids.size && elapsedRealtime() < deadline) {
        // Every poll queries all ids, and an entry once ready stays in the result even if a later
        // poll reports it not ready.
        for ((id, status) in query(ids)) {
            if (status.isReady()) {
                ready[id] = status
            }
        }
        if (ready.size < ids.size) {
            val remainingMillis = deadline - elapsedRealtime()
            if (remainingMillis > 0) {
                sleep(minOf(intervalMillis, remainingMillis))
            }
        }
    }
    return ready
}

/**
 * Cleanup runs whether operation returns or throws; an exception from cleanup replaces one thrown
 * by operation.
 */
internal inline fun <T> runWithCleanup(operation: () -> T, cleanup: () -> Unit): T {
    try {
        return operation()
    } finally {
        cleanup()
    }
}
