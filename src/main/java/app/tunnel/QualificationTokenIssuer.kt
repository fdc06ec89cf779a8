/*
 * Hands out probe tokens with a rising sequence, every method synchronized on the issuer; only the
 * newest token is current, until invalidate or a single consume clears it.
 */
package app.tunnel

internal class QualificationTokenIssuer {
    private var sequence = 0L
    private var current: ProbeToken? = null

    @Synchronized
    fun issue(id: Long): ProbeToken {
        require(id > 0L)
        // Throws rather than wrapping, so a sequence is never reused.
        check(sequence < Long.MAX_VALUE) {
            "Native qualification request sequence exhausted"
        }
        sequence += 1L
        return ProbeToken(id, sequence).also { current = it }
    }

    @Synchronized
    fun isCurrent(token: ProbeToken): Boolean = current == token

    @Synchronized
    fun invalidate() {
        current = null
    }

    @Synchronized
    fun consume(token: ProbeToken): Boolean {
        if (current != token) {
            return false
        }
        current = null
        return true
    }
}
