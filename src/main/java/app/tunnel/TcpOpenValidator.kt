/*
 * Supplies a bounded thread pool for TCP open work and validates connection arguments, throwing
 * IllegalArgumentException at the first bad one.
 */
package app.tunnel

import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

val TCP_POLL_INTERVAL_NANOS: Long = TimeUnit.MILLISECONDS.toNanos(25L)

fun tcpOpenExecutor(): ExecutorService = newTcpOpenExecutor()

fun newTcpOpenExecutor(): ExecutorService {
  // With a SynchronousQueue and at most 16 threads, a 17th concurrent task is rejected by
  // AbortPolicy with RejectedExecutionException instead of being queued. Idle threads, core ones
  // included, exit after 1 second.
  val executor = ThreadPoolExecutor(
    16,
    16,
    1L,
    TimeUnit.SECONDS,
    SynchronousQueue<Runnable>(),
    ApiThreadFactory(),
    ThreadPoolExecutor.AbortPolicy(),
  )
  executor.allowCoreThreadTimeOut(true)
  return executor
}

fun validateTcpOpenArguments(
  host: String,
  port: Int,
  maximumSegmentSize: Int,
  connectTimeoutMs: Int,
) {
  require(!host.isBlank()) { "host is required" }
  require(port in 1..65535) { "port is out of range" }
  require(maximumSegmentSize == 0 || maximumSegmentSize == 1200) {
    "maximumSegmentSize must be 0 or 1200"
  }
  require(connectTimeoutMs in 1..30000) { "connectTimeoutMs is out of range" }
}
