/*
 * Writes log lines both to logcat and to a per-process segmented file under filesDir/native_logs,
 * and serves those files back in chunks. initialize must run first: until it sets the application
 * context, lines reach only logcat. The level methods all funnel into appendLine, which opens the
 * file lazily if initialization failed, adds a timestamp and the device label, and appends the
 * line. The throwable variants replace the failure details with a redaction marker. Reads map a
 * source name to a process log file and turn any failure into an empty result rather than
 * throwing.
 */
package app.tunnel

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object NativeLogger {
    /**
     * Guards the shared-state writes in initialize, the lazy file opening and the shared
     * SimpleDateFormat, which is not thread-safe.
     */
    private val lock = Any()
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * Lazy device label appended to every log line.
     */
    @get:JvmName("deviceInfoLabel")
    private val deviceInfo: String by lazy {
        "[${Build.MODEL} Android ${Build.VERSION.RELEASE}]"
    }

    fun getDeviceInfo(): String = deviceInfo

    @Volatile
    private var appContext: Context? = null

    /** Android process name: "main" for the main process, the component
     * suffix (e.g. "vpn") for private processes like ":vpn". */
    @Volatile
    private var processName = "main"

    /** Separate log file per process. */
    @Volatile
    private var logFile: SegmentedLog? = null

    /**
     * Failures are swallowed; the catch still records the context and clears logFile, so
     * appendLine retries opening the file on the next line using the current processName.
     */
    fun initialize(context: Context) {
        val app = context.applicationContext
        try {
            synchronized(lock) {
                appContext = app
                processName = resolveProcessName(app)
                logFile = openLogFile(app, processName)
            }
        } catch (_: Throwable) {
            appContext = app
            logFile = null
        }
    }

    fun debug(tag: String, message: String) {
        try {
            // Logcat errors are ignored so that the file write below still runs.
            Log.d(tag, message)
        } catch (_: Throwable) {
        }
        appendLine("DEBUG", tag, message)
    }

    fun info(tag: String, message: String) {
        try {
            Log.i(tag, message)
        } catch (_: Throwable) {
        }
        appendLine("INFO", tag, message)
    }

    fun warn(tag: String, message: String) {
        try {
            Log.w(tag, message)
        } catch (_: Throwable) {
        }
        appendLine("WARN", tag, message)
    }

    /**
     * Logs a WARN line for [message]; the throwable's details are redacted
     * and never written.
     */
    fun warnWithThrowable(tag: String, message: String, throwable: Throwable) {
        // The throwable itself is never passed to logcat or to the file.
        val safeMessage = redactFailure(message, throwable)
        try {
            Log.w(tag, safeMessage)
        } catch (_: Throwable) {
        }
        appendLine("WARN", tag, safeMessage)
    }

    fun error(tag: String, message: String) {
        try {
            Log.e(tag, message)
        } catch (_: Throwable) {
        }
        appendLine("ERROR", tag, message)
    }

    /**
     * Logs an ERROR line for [message]; the throwable's details are redacted
     * and never written.
     */
    fun errorWithThrowable(tag: String, message: String, throwable: Throwable) {
        val safeMessage = redactFailure(message, throwable)
        try {
            Log.e(tag, safeMessage)
        } catch (_: Throwable) {
        }
        appendLine("ERROR", tag, safeMessage)
    }

    /**
     * This three-argument error overload routes through the redacting path.
     */
    fun error(tag: String, message: String, throwable: Throwable) = errorWithThrowable(tag, message, throwable)

    // Short forms of the members above; a throwable goes through the redacting members.
    fun d(tag: String, message: String) = debug(tag, message)

    fun i(tag: String, message: String) = info(tag, message)

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        if (throwable == null) warn(tag, message) else warnWithThrowable(tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        if (throwable == null) error(tag, message) else errorWithThrowable(tag, message, throwable)

    /**
     * An unknown or invalid source, or any error, yields 0.
     */
    fun getLogSize(context: Context, source: String): Long {
        return try {
            openLogForSource(context.applicationContext, source)?.size() ?: 0L
        } catch (_: Throwable) {
            0L
        }
    }

    fun readChunk(
        context: Context,
        source: String,
        startPosition: Long,
        maxBytes: Int,
    ): Map<String, Any> {
        return try {
            val log = openLogForSource(context.applicationContext, source)
            if (log == null) {
                // A missing source returns no droppedBytes key, unlike the other two results.
                return mapOf("content" to "", "nextOffset" to 0L, "fileSize" to 0L)
            }
            val delta = log.readDelta(startPosition, maxBytes, 65536)
            mapOf(
                "content" to delta.content,
                "nextOffset" to delta.nextOffset,
                "fileSize" to delta.fileSize,
                "droppedBytes" to delta.droppedBytes,
            )
        } catch (_: Throwable) {
            // On error there is no content, and both offsets echo the requested position clamped
            // to zero, so -5 gives 0.
            mapOf(
                "content" to "",
                "nextOffset" to startPosition.coerceAtLeast(0L),
                "fileSize" to startPosition.coerceAtLeast(0L),
                "droppedBytes" to 0L,
            )
        }
    }

    /**
     * Only the message survives; the throwable is ignored entirely.
     */
    internal fun redactFailure(message: String, throwable: Throwable): String {
        return "$message | failure details redacted"
    }

    internal fun resolveProcessName(context: Context): String {
        val raw = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                // cmdline holds NUL-separated arguments; the bytes before the first NUL are the
                // process name.
                File("/proc/self/cmdline").inputStream().buffered()
                    .use { it.readBytes().takeWhile { b -> b != 0.toByte() }.toByteArray() }
                    .toString(Charsets.UTF_8)
            }
        } catch (_: Throwable) {
            // The fallback equals the package name, which maps to main below.
            context.packageName
        }
        // com.example:vpn gives vpn, and a name without a colon keeps what follows its last dot,
        // so com.example.other gives other. The result is then lowercased, runs of other
        // characters become underscores, the edges are trimmed and it is cut to 48 characters, so
        // Remote-Sync gives remote_sync; an empty result falls back to main.
        val name = if (raw == context.packageName) "main" else raw.substringAfter(':', raw.substringAfterLast('.'))
        // keep file names safe and short
        return name.lowercase(Locale.US).replace(Regex("[^a-z0-9_]+"), "_").trim('_')
            .take(48).ifEmpty { "main" }
    }

    private fun appendLine(level: String, tag: String, message: String) {
        try {
            // With no context, initialize has not run, so nothing is written.
            val context = appContext ?: return
            // Double-checked lazy open, so that only one thread creates the file when initialize
            // left it null.
            val file = logFile ?: synchronized(lock) {
                logFile ?: openLogFile(context, processName).also { logFile = it }
            }
            val line = synchronized(lock) {
                val now = timestampFormat.format(Date())
                // A message over 65,536 chars keeps only its last 65,536 behind a marker, so a
                // 70,000-char message drops its first 4,464.
                val safeMessage =
                    if (message.length > 64 * 1024) "[entry truncated] ${message.takeLast(64 * 1024)}" else message
                "$now ${getDeviceInfo()} [$level][$tag] $safeMessage\n"
            }
            // The append runs outside the lock.
            file.append(line.toByteArray(Charsets.UTF_8))
        } catch (_: Throwable) {
        }
    }

    /**
     * Files are named native_vpn_ followed by the process name, and the third argument is 4 MB.
     */
    private fun openLogFile(context: Context, processName: String): SegmentedLog =
        SegmentedLog(
            File(context.filesDir, "native_logs"),
            "native_vpn_$processName",
            4L * 1024L * 1024L, // 4 MB
        )

    /** "android_app"/"android_main" → the main process log; "android_<name>"
     * → that process's own file. */
    private fun openLogForSource(context: Context, source: String): SegmentedLog? {
        val name = when {
            source == "android_app" || source == "android_main" -> "main"
            source.startsWith("android_") -> source.removePrefix("android_")
            else -> return null
        }
        // Allows the same character set and length that resolveProcessName produces; anything
        // else, including the empty name left by android_, returns null.
        if (!name.matches(Regex("[a-z0-9_]{1,48}"))) return null
        return openLogFile(context, name)
    }
}
