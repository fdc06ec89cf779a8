/*
 * Builds a DNS TXT query for a policy record name and checks the reply to that query for
 * truncation, by matching the reply's id bytes against the query.
 */
package app.tunnel

internal object DnsQueryCodec {
    fun buildQuery(record: String, id: Int): ByteArray {
        // Only names starting with _policy or _policy-staging, then a dot and lowercase letters,
        // digits, dots or hyphens, pass; names over 253 characters throw.
        require(record.length <= 253 && RECORD_REGEX.containsMatchIn(record))
        val labels = record.split(".")
        // A doubled or trailing dot leaves an empty label and throws here.
        require(labels.all { it.length in 1..63 })
        // Header: id, flags (recursion desired), one question, no other records.
        val payload = mutableListOf<Byte>(
            (id ushr 8).toByte(),
            id.toByte(),
            0x01,
            0x00,
            0x00,
            0x01,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
        )
        for (label in labels) {
            payload.add(label.length.toByte())
            payload.addAll(label.toByteArray(Charsets.UTF_8).toList())
        }
        // Root label, then type TXT (16) and class IN (1).
        payload.addAll(listOf<Byte>(0x00, 0x00, 0x10, 0x00, 0x01))
        return payload.toByteArray()
    }

    fun isTruncatedResponse(
        answer: ByteArray,
        query: ByteArray,
    ): Boolean {
        // Throws unless the reply echoes the query id and has the QR bit (0x80 of byte 2) set.
        require(answer.size >= 12 && answer[0] == query[0] && answer[1] == query[1])
        require((answer[2].toInt() and 0x80) != 0)
        // 0x02 in byte 2 is the DNS TC flag.
        return (answer[2].toInt() and 0x02) != 0
    }

    private val RECORD_REGEX = Regex(
        "^_policy(?:-staging)?\\.[a-z0-9.-]+$",
    )
}
