/*
 * Describes whether the native tunnel is authorized, with a positive revision and an optional
 * trial expiry, and rejects inconsistent combinations when constructed. fromMap builds only
 * authorized values, from a map whose keys are exactly authRevision, isTrial and
 * trialExpiresAtEpochMillis, while createUnauthorized is the companion's way to build the other
 * state. Numeric fields accept boxed Long, Int, Short or Byte values above zero.
 */
package com.dalvovik.bratvpn

data class NativeTunnelAuthorization(
    val revision: Long,
    val authorized: Boolean,
    val isTrial: Boolean,
    val trialExpiresAtEpochMillis: Long?,
) {
    init {
        require(revision > 0L)
        if (!authorized) {
            require(!isTrial)
            require(trialExpiresAtEpochMillis == null)
        } else if (isTrial) {
            // A trial needs a positive expiry, and a null expiry becomes 0 and fails.
            require((trialExpiresAtEpochMillis ?: 0L) > 0L)
        } else {
            require(trialExpiresAtEpochMillis == null)
        }
    }

    companion object {
        private val authorizationKeys = setOf(
            "authRevision",
            "isTrial",
            "trialExpiresAtEpochMillis",
        )

        fun createAuthorized(
            revision: Long,
            isTrial: Boolean,
            trialExpiresAtEpochMillis: Long?,
        ): NativeTunnelAuthorization = NativeTunnelAuthorization(
            revision = revision,
            authorized = true,
            isTrial = isTrial,
            trialExpiresAtEpochMillis = trialExpiresAtEpochMillis,
        )

        fun createUnauthorized(revision: Long): NativeTunnelAuthorization = NativeTunnelAuthorization(
            revision = revision,
            authorized = false,
            isTrial = false,
            trialExpiresAtEpochMillis = null,
        )

        fun parseRevision(value: Any?): Long? = parsePositiveLong(value)

        fun fromMap(value: Any?): NativeTunnelAuthorization? {
            val map = value as? Map<*, *> ?: return null
            // Extra or missing keys reject the map, but a key with a null value still counts, so a
            // non-trial entry must still carry trialExpiresAtEpochMillis set to null.
            if (map.keys != authorizationKeys) return null
            val revision = parsePositiveLong(map["authRevision"]) ?: return null
            val isTrial = map["isTrial"] as? Boolean ?: return null
            val expiresAt = when (val raw = map["trialExpiresAtEpochMillis"]) {
                null -> null
                else -> parsePositiveLong(raw) ?: return null
            }
            // isTrial must match whether an expiry is present, so true with null, or false with
            // 5000, returns null.
            if (isTrial != (expiresAt != null)) return null
            return createAuthorized(
                revision = revision,
                isTrial = isTrial,
                trialExpiresAtEpochMillis = expiresAt,
            )
        }

        /**
         * Floating-point and String values return null, as do zero and negative numbers.
         */
        private fun parsePositiveLong(value: Any?): Long? = when (value) {
            is Long -> value.takeIf { it > 0L }
            is Int -> value.toLong().takeIf { it > 0L }
            is Short -> value.toLong().takeIf { it > 0L }
            is Byte -> value.toLong().takeIf { it > 0L }
            else -> null
        }
    }
}
