/*
 * Keeps a bounded, text-encoded ledger of credential-action receipts and decides whether a new
 * receipt is a replay. appendReceipt checks the receipt and decodes the previous payload through
 * decodeLedger. It compares the hashed scope and action with the stored entries, then
 * re-serialises the ledger through encodeLedger. The object holds no state, so the caller must
 * store the returned bytes and pass them back on the next call. A null result means the receipt
 * was rejected as a replay or a stale generation, while malformed input throws.
 */
package app.tunnel

import com.dalvovik.bratvpn.CampaignIdPolicy
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/** Bounded install-local replay ledger for sensitive credential actions. */
internal object CredentialReplayLedger {
    /**
     * First line of every encoded ledger; decoding rejects any payload whose first line differs.
     */
    private const val HEADER = "tunnelapp-device-lab-credential-replay-v1"
    /**
     * Upper bound on stored entries: the oldest entry is evicted on append when the ledger is
     * full, and decoding accepts at most this many.
     */
    private const val MAX_RECEIPTS = 64
    private const val MAX_BYTES = 16_384

    /**
     * One stored receipt: the hex SHA-256 of package, campaign and environment, the action
     * generation, and the hex SHA-256 of the action id.
     */
    private data class Entry(
        val scopeDigest: String,
        val generation: Long,
        val actionDigest: String,
    )

    fun appendReceipt(previousPayload: ByteArray?, receipt: CredentialReplayReceipt): ByteArray? {
        /**
         * Each environment maps to one package, so a receipt whose package does not match its
         * environment, or one with any other environment, throws instead of returning null.
         */
        val expectedPackage = when (receipt.environment) {
            "production" -> "com.dalvovik.bratvpn"
            "staging" -> "com.dalvovik.bratvpn.staging"
            else -> throw IllegalArgumentException("invalid replay receipt")
        }
        if (
            receipt.packageName != expectedPackage ||
            !CampaignIdPolicy.isValid(receipt.campaignId) ||
            !CampaignIdPolicy.isValid(receipt.actionId) ||
            receipt.actionGeneration <= 0L
        ) {
            throw IllegalArgumentException("invalid replay receipt")
        }

        /**
         * With no previous payload the ledger starts empty; a payload that is present but
         * malformed throws from decodeLedger.
         */
        val entries = previousPayload?.let { decodeLedger(it) } ?: mutableListOf()
        val scopeDigest = hashScopeParts(
            listOf(receipt.packageName, receipt.campaignId, receipt.environment),
        )
        val actionDigest = hashScopeParts(listOf(receipt.actionId))
        val sameScope = entries.filter { it.scopeDigest == scopeDigest }
        /**
         * The same action already recorded in this scope is a replay.
         */
        if (sameScope.any { it.actionDigest == actionDigest }) {
            return null
        }
        /**
         * The generation must exceed every stored generation for the scope: with 5 stored, a
         * receipt with 5 returns null and one with 6 is accepted.
         */
        if (sameScope.any { receipt.actionGeneration <= it.generation }) {
            return null
        }
        /**
         * Entries are kept in append order, so index 0 is the oldest receipt.
         */
        if (entries.size == MAX_RECEIPTS) {
            entries.removeAt(0)
        }
        entries.add(
            Entry(
                scopeDigest = scopeDigest,
                generation = receipt.actionGeneration,
                actionDigest = actionDigest,
            ),
        )
        return encodeLedger(entries)
    }

    private fun decodeLedger(payload: ByteArray): MutableList<Entry> {
        if (payload.isEmpty() || payload.size > MAX_BYTES) {
            throw IllegalArgumentException("invalid replay ledger")
        }
        val text = CampaignIdPolicy.decodeStrict(payload)
        // Every encoded ledger ends with a newline after its last line, so one is required here
        // and dropped before splitting.
        if (!text.endsWith('\n')) {
            throw IllegalArgumentException("invalid replay ledger")
        }
        val lines = text.dropLast(1).split('\n')
        // A header-only payload gives one line and zero entries; more than 65 lines exceeds the
        // entry bound.
        if (lines.firstOrNull() != HEADER || lines.size !in 1..(MAX_RECEIPTS + 1)) {
            throw IllegalArgumentException("invalid replay ledger")
        }
        val entries = lines.drop(1).map { line ->
            val match = CampaignIdPolicy.ledgerEntryPattern().matchEntire(line)
                ?: throw IllegalArgumentException("invalid replay ledger")
            val generation = match.groupValues[2].toLongOrNull()
                ?: throw IllegalArgumentException("invalid replay ledger")
            if (generation <= 0L) {
                throw IllegalArgumentException("invalid replay ledger")
            }
            Entry(
                scopeDigest = match.groupValues[1],
                generation = generation,
                actionDigest = match.groupValues[3],
            )
        }
        // The same scope and action pair may not appear twice.
        if (entries.map { it.scopeDigest to it.actionDigest }.toSet().size != entries.size) {
            throw IllegalArgumentException("invalid replay ledger")
        }
        // Generations must rise strictly within each scope in file order, matching what
        // appendReceipt writes; scope lines with generation 3 then 2 throw.
        val maxByScope = mutableMapOf<String, Long>()
        entries.forEach { entry ->
            val previous = maxByScope[entry.scopeDigest] ?: 0L
            if (entry.generation <= previous) {
                throw IllegalArgumentException("invalid replay ledger")
            }
            maxByScope[entry.scopeDigest] = entry.generation
        }
        return entries.toMutableList()
    }

    private fun encodeLedger(entries: List<Entry>): ByteArray {
        val encoded = buildString {
            append(HEADER)
            append('\n')
            entries.forEach { entry ->
                append(entry.scopeDigest)
                append(':')
                append(entry.generation)
                append(':')
                append(entry.actionDigest)
                append('\n')
            }
        }.toByteArray(StandardCharsets.US_ASCII)
        // Keeps the output within the size that decodeLedger accepts back.
        if (encoded.size > MAX_BYTES) {
            throw IllegalArgumentException("invalid replay ledger")
        }
        return encoded
    }

    /**
     * Feeds the parts to the digest with a zero byte between them, so [ab, c] and [a, bc] hash
     * differently; returns 64 lowercase hex characters.
     */
    private fun hashScopeParts(parts: List<String>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        parts.forEachIndexed { index, part ->
            if (index > 0) {
                digest.update(0.toByte())
            }
            digest.update(part.toByteArray(StandardCharsets.UTF_8))
        }
        return digest.digest().joinToString("") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }
}
