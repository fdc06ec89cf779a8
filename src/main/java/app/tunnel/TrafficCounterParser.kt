/*
 * Sums the per-peer counters in key=value text into transmit and receive byte totals. Each
 * public_key line starts a peer, and tx_bytes and rx_bytes must each appear exactly once before
 * the next peer or the end. Any malformed line, missing or repeated counter, or overflowing sum
 * gives null for the whole text.
 */
package app.tunnel

internal object TrafficCounterParser {
    private const val MAX_TRAFFIC_STATS_TEXT = 1048576

    fun parse(text: String?): NativeQualificationTrafficCounters? {
        // The char count is a quick early exit; the UTF-8 check below also catches text that is
        // short in chars but over the cap in bytes.
        if (text.isNullOrEmpty() || text.length > MAX_TRAFFIC_STATS_TEXT) {
            return null
        }
        val encoded = text.toByteArray(Charsets.UTF_8)
        if (encoded.size > MAX_TRAFFIC_STATS_TEXT) {
            return null
        }

        var hasPeer = false
        var peerTx: Long? = null
        var peerRx: Long? = null
        var transmitTotal = 0L
        var receiveTotal = 0L

        // Adds the current peer's counters to the totals; a started peer needs both counters.
        fun addPeerTotals(): Boolean {
            if (!hasPeer) {
                return true
            }
            val transmit = peerTx ?: return false
            val receive = peerRx ?: return false
            return try {
                transmitTotal = Math.addExact(transmitTotal, transmit)
                receiveTotal = Math.addExact(receiveTotal, receive)
                true
            } catch (_: ArithmeticException) {
                false
            }
        }

        for (rawLine in text.lines()) {
            val line = rawLine.removeSuffix("\r")
            if (line.isEmpty()) {
                continue
            }
            // Any control character, tab included, rejects the text.
            if (line.any { ch -> ch.code < 0x20 || ch.code == 0x7f }) {
                return null
            }
            val separator = line.indexOf('=')
            // A line with no '=', or one that starts with it, has no key; an empty value is
            // allowed here.
            if (separator <= 0) {
                return null
            }

            val key = line.substring(0, separator)
            val value = line.substring(separator + 1)
            if (key.any { ch -> ch !in 'a'..'z' && ch !in '0'..'9' && ch != '_' }) {
                return null
            }

            // Other well-formed keys are skipped, even before the first public_key.
            when (key) {
                "public_key" -> {
                    if (
                        value.isEmpty() ||
                        !addPeerTotals()
                    ) {
                        return null
                    }
                    // Clearing these lets the duplicate checks below apply to the new peer alone.
                    hasPeer = true
                    peerTx = null
                    peerRx = null
                }
                "tx_bytes" -> {
                    if (!hasPeer || peerTx != null) {
                        return null
                    }
                    peerTx = parseCounter(value) ?: return null
                }
                "rx_bytes" -> {
                    if (!hasPeer || peerRx != null) {
                        return null
                    }
                    peerRx = parseCounter(value) ?: return null
                }
            }
        }

        // Text with no public_key line gives null, not zero totals.
        if (
            !hasPeer ||
            !addPeerTotals()
            ) {
            return null
        }
        return NativeQualificationTrafficCounters(
            txBytes = transmitTotal,
            rxBytes = receiveTotal,
        )
    }

    private fun parseCounter(value: String): Long? {
        if (value == "0") {
            return 0L
        }
        // Leading zeros are rejected; a 19-digit value above Long.MAX_VALUE still gets null from
        // toLongOrNull.
        if (
            value.length > 19 ||
            value.firstOrNull() !in '1'..'9'
        ) {
            return null
        }
        if (value.any { ch -> ch !in '0'..'9' }) {
            return null
        }
        return value.toLongOrNull()
    }
}
