/*
 * Checks a provisioning envelope received for a credential inbox request and returns its
 * activation code only when every check passes. The raw bytes are size-limited, decoded and read
 * as a JSON object, then checked for an exact key set, fixed schema and action, identifiers
 * matching the request, a short validity window around the caller's clock, and a well-formed code.
 * Every failure throws IllegalArgumentException with the same message, so callers cannot tell
 * which check failed.
 */
package app.tunnel

import com.dalvovik.bratvpn.CampaignIdPolicy
import java.nio.charset.StandardCharsets

object EnvelopeParser {
    private val ENVELOPE_KEYS =
        setOf(
            "schema_version",
            "action",
            "action_id",
            "action_generation",
            "campaign_id",
            "environment",
            "issued_at_unix_ms",
            "expires_at_unix_ms",
            "activation_code",
        )

    fun parseProvisionEnvelope(
        encoded: ByteArray,
        request: DeviceLabCredentialInboxRequest,
        systemTimeUnixMs: Long,
    ): ActivationCode {
        require(encoded.size in 1..4096) { "invalid envelope" }
        val values = JsonParser(CampaignIdPolicy.decodeStrict(encoded)).readObject()
        // Exact key match: a missing key or any extra key rejects the envelope.
        require(values.keys == ENVELOPE_KEYS) { "invalid envelope" }
        require(values.requireLong("schema_version") == 1L) { "invalid envelope" }
        require(values.requireString("action") == "provision_test_login") { "invalid envelope" }

        val actionId = values.requireValidString("action_id")
        val campaignId = values.requireValidString("campaign_id")
        val actionGeneration = values.requireLong("action_generation")
        require(actionGeneration > 0L) { "invalid envelope" }
        val environment = values.requireString("environment")
        require(environment == "production" || environment == "staging") { "invalid envelope" }
        // The envelope must name the same action, campaign, generation and environment as the
        // request it answers.
        require(
            actionId == request.actionId &&
                campaignId == request.campaignId &&
                actionGeneration == request.actionGeneration &&
                environment == request.environment,
        ) { "invalid envelope" }

        val issuedAtUnixMs = values.requireLong("issued_at_unix_ms")
        val expiresAtUnixMs = values.requireLong("expires_at_unix_ms")
        require(issuedAtUnixMs > 0L && expiresAtUnixMs > issuedAtUnixMs) { "invalid envelope" }
        // Allows issued_at up to 30 seconds ahead of the local clock; with now at 1_000_000,
        // 1_030_000 passes and 1_030_001 fails.
        require(issuedAtUnixMs <= saturatingAdd(systemTimeUnixMs, 30_000L)) { "invalid envelope" }
        require(expiresAtUnixMs > systemTimeUnixMs) { "invalid envelope" }
        // Lifetime cap of 300_000 ms: an envelope issued at 1_000_000 may expire no later than
        // 1_300_000.
        require(expiresAtUnixMs - issuedAtUnixMs <= 300_000L) { "invalid envelope" }

        val activationCode = values.requireString("activation_code")
        // The limit counts UTF-8 bytes, so a code of 100 three-byte characters (300 bytes) fails.
        require(activationCode.toByteArray(StandardCharsets.UTF_8).size in 1..256) { "invalid envelope" }
        require(!activationCode.hasEdgeWhitespace()) { "invalid envelope" }
        require(!activationCode.hasControlCharacters()) { "invalid envelope" }
        return ActivationCode(activationCode)
    }

    private fun Map<String, Any?>.requireString(key: String): String =
        this[key] as? String ?: throw IllegalArgumentException("invalid envelope")

    private fun Map<String, Any?>.requireValidString(key: String): String =
        requireString(key).also { value -> require(CampaignIdPolicy.isValid(value)) { "invalid envelope" } }

    /**
     * Only values the parser produced as Long pass; a missing key or another number type throws.
     */
    private fun Map<String, Any?>.requireLong(key: String): Long =
        this[key] as? Long ?: throw IllegalArgumentException("invalid envelope")

    /**
     * Clamps at Long.MAX_VALUE instead of overflowing; it expects a non-negative right, as in its
     * one call.
     */
    private fun saturatingAdd(left: Long, right: Long): Long =
        if (left > Long.MAX_VALUE - right) Long.MAX_VALUE else left + right

    /**
     * codePoints yields an unpaired surrogate as its own value, which the SURROGATE case rejects.
     */
    private fun String.hasControlCharacters(): Boolean =
        codePoints().anyMatch { codePoint ->
            when (Character.getType(codePoint)) {
                Character.UNASSIGNED.toInt(),
                Character.CONTROL.toInt(),
                Character.FORMAT.toInt(),
                Character.PRIVATE_USE.toInt(),
                Character.SURROGATE.toInt(),
                -> true
                else -> false
            }
        }

    private fun String.hasEdgeWhitespace(): Boolean {
        if (isEmpty()) return false
        val first = codePointAt(0)
        // codePointBefore(length) reads a surrogate pair at the end as one code point.
        val last = codePointBefore(length)
        return first.isWhitespaceCodePoint() || last.isWhitespaceCodePoint()
    }

    /**
     * isSpaceChar also catches the no-break space, which isWhitespace excludes.
     */
    private fun Int.isWhitespaceCodePoint(): Boolean =
        Character.isWhitespace(this) || Character.isSpaceChar(this)
}
