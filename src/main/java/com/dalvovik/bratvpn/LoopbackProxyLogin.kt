/*
 * Holds a validated username and password for the loopback proxy, formats them for display and
 * keeps them out of toString. The constructor throws on blank values or control characters, while
 * create returns null for those cases and for null input, so callers can choose between an
 * exception and a null.
 */
package com.dalvovik.bratvpn

class LoopbackProxyLogin(
    val user: String,
    val pass: String,
) {
    init {
        require(!user.isBlank() && !pass.isBlank()) { "Loopback proxy credentials must not be blank" }
        require(user.none { it.isISOControl() } && pass.none { it.isISOControl() }) {
            "Loopback proxy credentials must not contain control characters"
        }
    }

    /**
     * Example: the user it's is shown as 'it''s'.
     */
    fun toDisplayString(): String =
        "  username: '${escapeForDisplay(user)}'\n" +
        "  password: '${escapeForDisplay(pass)}'"

    // Never expose the credentials through toString
    override fun toString(): String = "LoopbackProxyLogin(redacted)"

    companion object {
        fun create(user: String?, pass: String?): LoopbackProxyLogin? {
            if (user.isNullOrBlank() || pass.isNullOrBlank()) {
                return null
            }
            // Reject control characters
            if (user.any { it.isISOControl() }) return null
            if (pass.any { it.isISOControl() }) return null
            return LoopbackProxyLogin(user, pass)
        }

        // Single quotes are doubled inside single-quoted values
        private fun escapeForDisplay(s: String): String = s.replace("'", "''")
    }
}
