/*
 * Persists one snapshot of the physical network as a small JSON file in app storage and returns it
 * only while it is fresh. save and loadFresh run the snapshot functions inside withFileLock, which
 * holds a process-wide monitor and an exclusive lock on a separate lock file. Holding both lets
 * the read-compare-write in saveSnapshot finish as one step. Writes go through AtomicFile and are
 * refused unless the candidate is newer than the stored snapshot. Reads reject any file whose
 * size, key set, schema version or field types differ from what saveSnapshot writes.
 */
package app.tunnel

import android.content.Context
import android.util.AtomicFile
import com.dalvovik.bratvpn.QualificationPhysicalNetwork
import java.io.File
import java.io.RandomAccessFile
import java.io.Reader
import java.math.BigDecimal
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object QualificationStore {
    /**
     * withFileLock returns null on any exception, so the as? cast turns failures in locking and in
     * saving into false.
     */
    fun save(context: Context, value: QualificationPhysicalNetwork): Boolean =
        withFileLock(context) { saveSnapshot(value, it) } as? Boolean ?: false

    /**
     * Yields null when the file is missing, invalid or stale, or when locking fails.
     */
    fun loadFresh(context: Context, elapsedRealtimeMs: Long, bootCount: Long): QualificationPhysicalNetwork? =
        withFileLock(context) { loadFreshSnapshot(bootCount, elapsedRealtimeMs, it) } as?
            QualificationPhysicalNetwork

    @JvmStatic
    fun saveSnapshot(value: QualificationPhysicalNetwork, file: File): Boolean {
        val existing = readSnapshot(file)
        // Refuses to overwrite an equal or newer stored snapshot.
        if (existing != null && !isNewerSnapshot(existing, value)) return false
        val root = JSONObject()
        root.put("schema_version", 1)
        root.put("transport", transportName(value.snapshot.transport))
        root.put("validated", value.snapshot.validated)
        root.put("epoch", value.snapshot.epoch)
        root.put("enabled_transports", JSONArray(value.enabledTransports.map(::transportName).sorted()))
        root.put("observed_elapsed_realtime_ms", value.observedElapsedRealtimeMs)
        root.put("boot_count", value.bootCount)
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        // This limit matches the size bound in readSnapshot, so a larger file could never be read
        // back.
        if (bytes.size > 4096) return false
        val atomic = AtomicFile(file)
        val output = runCatching { atomic.startWrite() }.getOrNull() ?: return false
        return runCatching {
            output.write(bytes)
            atomic.finishWrite(output)
        }.onFailure {
            // failWrite discards the partial write so the previous file stays in place; a failure
            // inside failWrite is ignored.
            runCatching { atomic.failWrite(output) }
        }.isSuccess
    }

    @JvmStatic
    fun loadFreshSnapshot(
        bootCount: Long,
        elapsedRealtimeMs: Long,
        file: File,
    ): QualificationPhysicalNetwork? {
        val loaded = readSnapshot(file) ?: return null
        // A snapshot is fresh only within the same boot, with elapsed realtime not behind the
        // observation and at most 30 s past it. With an observation at 100_000, a reading at
        // 130_000 is fresh and one at 130_001 is not.
        if (loaded.bootCount != bootCount || elapsedRealtimeMs < loaded.observedElapsedRealtimeMs ||
            elapsedRealtimeMs - loaded.observedElapsedRealtimeMs > 30_000L
        ) {
            return null
        }
        return loaded
    }

    /**
     * Other transport values throw. Through save, that exception becomes a false result.
     */
    fun transportName(value: NetworkType): String = when (value) {
        NetworkType.WIFI -> "wifi"
        NetworkType.CELLULAR -> "cellular"
        NetworkType.NONE -> "unavailable"
        else -> throw IllegalArgumentException("transport is not observable")
    }

    /**
     * Any boot change counts as newer because elapsed realtime restarts each boot. Within a boot,
     * the candidate needs an epoch no lower and a strictly later observation, so re-saving an
     * identical snapshot is refused.
     */
    fun isNewerSnapshot(
        current: QualificationPhysicalNetwork,
        candidate: QualificationPhysicalNetwork,
    ): Boolean = current.bootCount != candidate.bootCount || (
        candidate.snapshot.epoch >= current.snapshot.epoch &&
            candidate.observedElapsedRealtimeMs > current.observedElapsedRealtimeMs
        )

    fun readSnapshot(file: File): QualificationPhysicalNetwork? = runCatching {
        if (!file.exists() ||
            file.length() !in 1L..4096L
        ) {
            return@runCatching null
        }
        val content = AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8).use(Reader::readText)
        val root = JSONObject(content)
        val keys = setOf(
            "schema_version", "transport", "validated", "epoch",
            "enabled_transports", "observed_elapsed_realtime_ms", "boot_count",
        )
        // The key set must match exactly, so extra or missing keys reject the file.
        if (root.keys().asSequence().toSet() != keys || root.opt("schema_version") != 1) {
            return@runCatching null
        }
        val transport = parseTransport(root.opt("transport")) ?: return@runCatching null
        val validated = root.opt("validated") as? Boolean ?: return@runCatching null
        val epoch = parsePositiveLong(root.opt("epoch")) ?: return@runCatching null
        val list = root.optJSONArray("enabled_transports") ?: return@runCatching null
        if (list.length() !in 0..2) return@runCatching null
        // Duplicates collapse in the set, so ["wifi","wifi"] fails the size check below.
        val enabled = (0 until list.length()).map { parseTransport(list.opt(it)) ?: return@runCatching null }.toSet()
        if (enabled.size != list.length()) return@runCatching null
        QualificationPhysicalNetwork(
            snapshot = PhysicalNetworkSnapshot(
                transport = transport,
                validated = validated,
                epoch = epoch,
            ),
            enabledTransports = enabled,
            observedElapsedRealtimeMs = parsePositiveLong(root.opt("observed_elapsed_realtime_ms"))
                ?: return@runCatching null,
            bootCount = parseLong(root.opt("boot_count")) ?: return@runCatching null,
        )
    }.getOrNull()

    fun parseTransport(value: Any?): NetworkType? = when (value) {
        "wifi" -> NetworkType.WIFI
        "cellular" -> NetworkType.CELLULAR
        "unavailable" -> NetworkType.NONE
        else -> null
    }

    /**
     * Accepts only non-negative integral numbers that fit in a Long. Going through BigDecimal of
     * the string form lets 5.0 pass as 5. Both 5.5 and 1.0E30 return null, the latter because
     * longValueExact fails.
     */
    fun parseLong(value: Any?): Long? {
        if (value is Boolean || value !is Number) return null
        val decimal = runCatching { BigDecimal(value.toString()) }.getOrNull() ?: return null
        return decimal.takeIf {
            it.signum() >= 0 && it.stripTrailingZeros().scale() <= 0
        }?.let { runCatching { it.longValueExact() }.getOrNull() }
    }

    /**
     * Zero is rejected for the epoch and the observation time, while boot_count accepts zero.
     */
    fun parsePositiveLong(value: Any?): Long? = parseLong(value)?.takeIf { it > 0 }

    private val LOCK = Any()

    // Serializes access within the process and, through a file lock, across processes.
    fun withFileLock(context: Context, function: (File) -> Any?): Any? {
        return synchronized(LOCK) {
            // Exceptions from the callback are swallowed here too, so callers see null for any
            // failure.
            runCatching {
                val parent = context.applicationContext.filesDir
                val file = File(parent, "device_lab_qualification_network.json")
                RandomAccessFile(
                    File(parent, ".device_lab_qualification_network.lock"),
                    "rw",
                ).use { access ->
                    val lock = access.channel.lock()
                    // The lock is released in finally even if the callback throws, and use then
                    // closes the lock file.
                    try {
                        function(file)
                    } finally {
                        lock.release()
                    }
                }
            }.getOrNull()
        }
    }
}
