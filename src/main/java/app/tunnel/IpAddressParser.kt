/*
 * Checks and compares IP address literals. Text containing a colon is treated as IPv6 and anything
 * else as dotted IPv4, and each is turned into raw address bytes. The matcher compares an observed
 * address with the expected ones by bytes, so different spellings of the same address are treated
 * as equal.
 */
package app.tunnel

import java.net.InetAddress

/** Strict IP literal parser/comparator for tunnel evidence; never performs DNS. */
internal object IpAddressParser {
    fun parseAddress(raw: String): ByteArray? {
        val text = raw.trim()
        // Empty text and text over 64 characters fail before any parsing work is done.
        if (text.isEmpty() || text.length > 64) return null
        return if (':' in text) parseIpv6(text) else parseIpv4(text)
    }

    private fun parseIpv4(text: String): ByteArray? {
        val parts = text.split('.')
        if (parts.size != 4) return null
        return ByteArray(4) { index ->
            val part = parts[index]
            // Each octet must be one to three ASCII digits, so signs, spaces and empty octets such
            // as "1..2.3" are rejected.
            if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) {
                return null
            }
            val value = part.toIntOrNull() ?: return null
            if (value !in 0..255) {
                return null
            }
            value.toByte()
        }
    }

    private fun parseIpv6(text: String): ByteArray? {
        // Only hex digits, colons and dots get through, so scoped forms such as "fe80::1%wlan0"
        // return null.
        if ('%' in text || text.any { it !in '0'..'9' && it.lowercaseChar() !in 'a'..'f' && it != ':' && it != '.' }) return null
        return try {
            InetAddress.getByName(text).address
        } catch (_: Exception) {
            null
        }
    }

    fun validateAddress(raw: String?): String? {
        val text = raw?.trim() ?: return null
        // The trimmed text is returned as written, not a canonical form of the address.
        return text.takeIf { parseAddress(it) != null }
    }

    fun matchAddress(
        observed: String?,
        expected: List<String>,
    ): ExitProofStatus {
        // Expected entries that fail to parse are dropped; if none parse, the result is
        // UNAVAILABLE rather than MISMATCH.
        val expectedBytes = expected.mapNotNull { parseAddress(it) }
        if (expectedBytes.isEmpty() || observed == null) {
            return ExitProofStatus.UNAVAILABLE
        }
        val actual = parseAddress(observed) ?: return ExitProofStatus.UNAVAILABLE
        return if (expectedBytes.any { it contentEquals actual }) {
            ExitProofStatus.MATCHED
        } else {
            ExitProofStatus.MISMATCH
        }
    }
}
