/*
 * Persists a generation high-water mark and at most one pending reservation in a versioned,
 * line-based file under directory, and still reads an older single-number file. The public
 * operations do their read, check and write inside withAllocatorLock. commitGeneration stages a
 * reservation strictly above the high-water. reserve asks ClockAllocator for a new high-water and
 * drops the reservation once a matching authority is presented. writeAllocatorState writes a
 * per-process temporary file, syncs it, swaps it in through the injected replaceFile and syncs the
 * directory.
 */
package app.tunnel

import com.dalvovik.bratvpn.GenerationAuthority
import java.io.File
import java.io.FileOutputStream
import kotlin.text.Charsets

internal class VpnAllocator(
    private val directory: File,
    private val clockCandidate: () -> Long,
    private val processId: () -> Int,
    private val replaceFile: (source: File, destination: File) -> Unit,
    private val syncDirectory: (File) -> Unit,
    ) : DeviceLabAllocator {
    override fun tryAcquire(owner: DeviceLabGenerationOwner, authority: GenerationAuthority): Boolean {
        // Succeeds only when a reservation exists and matches both owner and authority; that
        // reservation is then cleared while the high-water is kept.
        return withAllocatorLock { releaseIfOwned(owner, authority) }
    }

    override fun release(owner: DeviceLabGenerationOwner, authority: GenerationAuthority) {
        // Stages a reservation for authority; the exceptions of commitGeneration propagate to the
        // caller.
        withAllocatorLock { commitGeneration(authority, owner) }
    }

    override fun holds(owner: DeviceLabGenerationOwner): Boolean {
        // Read-only check; false when there is no reservation.
        return withAllocatorLock { readAllocatorState().reservation?.isOwnedBy(owner) == true }
    }

fun reserve(
    authority: GenerationAuthority?,
    owner: DeviceLabGenerationOwner?,
): Long {
    require((authority == null) == (owner == null)) {
        "qualified generation authority and owner must be supplied together"
    }
    return withAllocatorLock { allocateGeneration(authority, owner) }
}

private fun allocateGeneration(authority: GenerationAuthority?, owner: DeviceLabGenerationOwner?): Long {
    val state = readAllocatorState()
    val reservation = state.reservation
    // owner!! relies on the check in reserve that authority and owner are either both null or both
    // set.
    require(authority == null || reservation != null && reservation.matches(owner!!, authority)) {
        "qualified generation authority does not match the reservation"
    }
    val allocator = ClockAllocator(state.highWater)
    val generation = allocator.allocate(
        wallClockCandidateMicros = clockCandidate(),
        qualifiedGeneration = authority?.generation,
        reservedGeneration = if (authority == null) reservation?.generation else null,
    )
    // The returned generation becomes the new high-water. The reservation survives only
    // unqualified calls and is dropped once a qualified call has used it.
    writeAllocatorState(AllocatorState(generation, reservation.takeIf { authority == null }))
    return generation
}

private fun releaseIfOwned(owner: DeviceLabGenerationOwner, authority: GenerationAuthority): Boolean {
    val state = readAllocatorState()
    val reservation = state.reservation ?: return false
    if (!reservation.matches(owner, authority)) return false
    writeAllocatorState(state.copy(reservation = null))
    return true
}

private fun clearStaleReservation(owner: DeviceLabGenerationOwner): Boolean {
    val state = readAllocatorState()
    val reservation = state.reservation ?: return false
    // Clears the reservation only when a different owner holds it; the caller's own reservation is
    // left in place.
    if (reservation.isOwnedBy(owner)) return false
    writeAllocatorState(state.copy(reservation = null))
    return true
}

private fun commitGeneration(authority: GenerationAuthority, owner: DeviceLabGenerationOwner) {
    val previous = readAllocatorState()
    // Only one reservation may be pending. Its generation must be strictly above the high-water:
    // with high-water 100, 100 is rejected and 101 is accepted.
    check(previous.reservation == null) { "a qualified device-lab generation is already pending" }
    require(authority.generation > previous.highWater) {
        "qualified action generation does not advance the durable clock"
    }
    val pending = previous.copy(reservation = QualifiedGenerationReservation(
        generation = authority.generation,
        identityDigest = authority.identity.toQualifiedId(),
        authorityDigest = authority.digest,
        ownerDigest = owner.toQualifiedString(),
    ))
    try {
        writeAllocatorState(pending)
    } catch (failure: Exception) {
        // If the file cannot be confirmed back at previous, the failure is wrapped in
        // QualifiedStagingException; otherwise the original exception is rethrown.
        if (!reconcileState(previous, pending, owner, authority)) throw QualifiedStagingException(failure)
        throw failure
    }
}

// Line-based state: version, high-water, reservation generation, identity digest, authority digest
// and, from v2 on, owner digest; "-" marks an empty field.
fun readAllocatorState(): AllocatorState {
        val modern = File(directory, ALLOCATOR_STATE_FILE)
        if (modern.isFile) {
            val fields = modern.readText(Charsets.UTF_8).split('\n')
            // v1 has exactly five lines and v2 six. A trailing newline adds an empty field and
            // fails this check, which is why writeAllocatorState joins lines without one.
            require(fields.size == 5 && fields[0] == ALLOCATOR_STATE_VERSION ||
                fields.size == 6 && fields[0] == ALLOCATOR_STATE_VERSION_WITH_OWNER) {
                "durable VPN allocator state is malformed"
            }
            val highWater = fields[1].toLongOrNull()?.takeIf { it >= 0L }
                ?: error("durable VPN high-water is malformed")
            val reservationGeneration = fields[2].toLongOrNull()
                ?: error("durable VPN reservation is malformed")
            // An empty reservation is generation 0 with "-" in every digest field; any other
            // combination is read as a reservation.
            val reservation = if (reservationGeneration == 0L && fields[3] == "-" && fields[4] == "-" &&
                (fields.size == 5 || fields[5] == "-")
            ) {
                null
            } else {
                QualifiedGenerationReservation(
                    generation = reservationGeneration,
                    identityDigest = fields[3],
                    authorityDigest = fields[4],
                    ownerDigest = fields.getOrNull(5)?.takeUnless { it == "-" },
                )
            }
            return AllocatorState(highWater, reservation)
        }
        val legacy = File(directory, ALLOCATOR_FILE)
        // With neither file present, counting starts at high-water 0 with no reservation.
        if (!legacy.exists()) return AllocatorState(0L, null)
        require(legacy.isFile) { "legacy VPN allocator is not a file" }
        return AllocatorState(legacy.readText().trim().toLongOrNull()?.takeIf { it >= 0L }
            ?: error("legacy VPN allocator is malformed"), null)
    }

// Returns true when the durable state is back at [previous] after a failed staging write.
fun reconcileState(
        previous: AllocatorState,
        pending: AllocatorState,
        owner: DeviceLabGenerationOwner,
        authority: GenerationAuthority,
    ): Boolean {
        val actual = try {
            readAllocatorState()
        } catch (_: Exception) {
            return false
        }
        // Already at previous means the failed write changed nothing.
        if (actual == previous) return true
        if (actual != pending) return false
        val reservation = actual.reservation
        // Rolls back only a staged write that is exactly pending and matches this owner and
        // authority, and only reports success when reading back gives previous.
        if (reservation == null || !reservation.matches(owner, authority)) return false
        return try {
            writeAllocatorState(previous)
            readAllocatorState() == previous
        } catch (_: Exception) {
            false
        }
    }

fun <T> withAllocatorLock(operation: () -> T): T = AllocatorLock.withLock(directory, operation)

fun writeAllocatorState(state: AllocatorState) {
        val reservation = state.reservation
        val contents = listOf(
            ALLOCATOR_STATE_VERSION_WITH_OWNER,
            state.highWater.toString(),
            (reservation?.generation ?: 0L).toString(),
            reservation?.identityDigest ?: "-",
            reservation?.authorityDigest ?: "-",
            reservation?.ownerDigest ?: "-",
        ).joinToString("\n")
        val destination = File(directory, ALLOCATOR_STATE_FILE)
        val pid = processId()
        require(pid > 0) { "VPN allocator process identity is invalid" }
        // The process id in the temporary file's name keeps concurrent processes from writing the
        // same temporary file.
        val temporary = File(directory, ".${destination.name}.$pid.tmp")
        FileOutputStream(temporary).use { stream ->
            stream.write(contents.toByteArray(Charsets.UTF_8))
            // Contents are flushed to disk before the swap, and syncDirectory makes the
            // replacement itself durable.
            stream.fd.sync()
        }
        try {
            replaceFile(temporary, destination)
            syncDirectory(directory)
        } finally {
            temporary.delete()
        }
    }

    companion object {
        private const val ALLOCATOR_STATE_FILE = "allocator_state.txt"
        private const val ALLOCATOR_FILE = "allocator.txt"
        private const val ALLOCATOR_STATE_VERSION = "v1"
        private const val ALLOCATOR_STATE_VERSION_WITH_OWNER = "v2"
    }

}
