/*
 * Writes text payloads as temp files in an app-private directory and returns their absolute paths,
 * then reads each one back a single time. Every write first prunes files older than a day. Every
 * read deletes the file afterward, even when reading throws. Incoming paths are canonicalized and
 * must sit strictly inside the payload directory before they are read or deleted.
 */
package app.tunnel

import android.content.Context
import java.io.File

object ConfigFiles {
  fun deleteStalePayloads(context: Context) {
    val root = payloadDir(context)
    if (!root.exists()) return

    // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a file last modified 25 hours ago falls before this
    // cutoff and is deleted.
    val expiredBefore = System.currentTimeMillis() - 24 * 60 * 60 * 1000
    root
      .listFiles()
      ?.filter { file -> file.isFile && file.lastModified() < expiredBefore }
      ?.forEach { file -> file.delete() }
  }

  fun deletePayload(context: Context, path: String?) {
    if (path != null) {
      // A path outside the payload directory makes resolvePayloadFile throw, and runCatching
      // swallows that and any delete failure.
      runCatching { resolvePayloadFile(context, path).delete() }
    }
  }

  fun payloadDir(context: Context) = File(context.filesDir, "vpn_service_payloads")

  fun readLines(context: Context, path: String): List<String> {
    return readPayload(context, path).lineSequence()
      .map { line -> line.trim() }
      .filter { line -> line.isNotEmpty() }
      .toList()
  }

  fun readPayload(context: Context, path: String): String {
    val file = resolvePayloadFile(context, path)
    return try {
      file.readText()
    } finally {
      file.delete()
    }
  }

  fun resolvePayloadFile(context: Context, path: String): File {
    val root = payloadDir(context).canonicalFile
    val file = File(path).canonicalFile
    // The appended separator rejects the root itself and sibling names such as
    // vpn_service_payloads2.
    require(file.path.startsWith(root.path + File.separator)) {
      "Payload path is outside app-private payload directory"
    }
    return file
  }

  fun writeValues(
    context: Context,
    engine: String,
    suffix: String,
    values: List<String>,
  ): String? {
    if (values.isEmpty()) return null
    return writePayload(context, engine, suffix, values.joinToString(separator = "\n"))
  }

  fun writePayload(
    context: Context,
    engine: String,
    suffix: String,
    content: String,
  ): String {
    deleteStalePayloads(context)
    val directory = payloadDir(context)
    directory.mkdirs()
    val file = File.createTempFile("${engine}_", "_$suffix", directory)
    file.writeText(content)
    return file.absolutePath
  }
}
