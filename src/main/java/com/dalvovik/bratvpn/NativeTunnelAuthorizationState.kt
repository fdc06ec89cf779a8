/*
 * Holds one tunnel authorization plus at most one engine attempt, enforces their consistency when
 * constructed, and converts the pair to and from newline-separated, tab-delimited text. serialize
 * writes a version 2 header, one auth line, then attempt lines sorted by engine ordinal. parse
 * accepts version 1 or 2 text and returns null for any malformed, oversized or misordered input.
 * It ends by calling the constructor, so decoded data must pass the same init checks as state
 * built in code. The companion's small field parsers turn single columns into typed values, or
 * into null on bad input.
 */
package com.dalvovik.bratvpn

import app.tunnel.NativeTunnelAttempt

/**
 * The authorization portion of the native tunnel state. Attempts at the current
 * authorization revision require an active authorization with matching trial
 * terms, while attempts from older revisions must already be fenced.
 */
data class NativeTunnelAuthorizationState(
    val authorization: NativeTunnelAuthorization,
    val attempts: Map<TunnelEngine, NativeTunnelAttempt>,
) {
    init {
        // The map is keyed by engine, but only one attempt may exist in total.
        require(attempts.size <= 1)
        attempts.forEach { (engine, attempt) ->
            require(engine == attempt.engine)
            // Example with authorization revision 3: an attempt at revision 3 must match an active
            // authorization's trial terms, an attempt at revision 2 must be fenced, and one at
            // revision 4 fails the check below.
            if (attempt.authRevision == authorization.revision) {
                require(authorization.authorized)
                require(attempt.isTrial == authorization.isTrial)
                if (attempt.isTrial) {
                    require(attempt.wallDeadlineEpochMillis == authorization.trialExpiresAtEpochMillis)
                }
            } else {
                require(attempt.authRevision < authorization.revision)
                require(attempt.isFenced)
            }
        }
    }

    fun serialize(): String = buildString {
        // Only the version 2 header is ever written; parse still reads version 1.
        appendLine("$HEADER_V2")
        // A null trial expiry is written as 0, and parse turns 0 back into null for an active
        // authorization.
        appendLine(
            "auth\t${if (authorization.authorized) "active" else "revoked"}" +
                "\t${authorization.revision}" +
                "\t${if (authorization.isTrial) "1" else "0"}" +
                "\t${authorization.trialExpiresAtEpochMillis ?: 0L}",
        )

        // The ascending ordinal order is what parse requires. A null boot count is written as -1,
        // and an absent process instance is written as a 0 pid and a 0 start time.
        attempts.toSortedMap(compareBy { it.ordinal }).values.forEach { attempt ->
            appendLine(
                "attempt\t${attempt.engine.wireName}" +
                    "\t${attempt.startGeneration}" +
                    "\t${attempt.authRevision}" +
                    "\t${if (attempt.isTrial) "1" else "0"}" +
                    "\t${attempt.wallDeadlineEpochMillis}" +
                    "\t${attempt.elapsedDeadlineMillis}" +
                    "\t${attempt.bootCount ?: -1}" +
                    "\t${attempt.fenceGeneration}" +
                    "\t${attempt.admittingProcessInstance?.pid ?: 0}" +
                    "\t${attempt.admittingProcessInstance?.startTime ?: 0L}" +
                    "\t${attempt.processInstance?.pid ?: 0}" +
                    "\t${attempt.processInstance?.startTime ?: 0L}",
            )
        }
    }

    companion object {
        private const val HEADER_V1 = "bratvpn-native-authorization\t1"
        private const val HEADER_V2 = "bratvpn-native-authorization\t2"

        /**
         * Every failure returns null rather than throwing, and constructor exceptions are caught
         * with runCatching.
         */
        fun parse(encoded: String): NativeTunnelAuthorizationState? {
            // appendLine in serialize always leaves a trailing newline, and that newline is
            // dropped before splitting so no empty last element appears.
            if (encoded.isEmpty() || !encoded.endsWith('\n')) {
                return null
            }
            // The limit counts UTF-8 bytes, not characters.
            if (encoded.toByteArray(Charsets.UTF_8).size > 4096) {
                return null
            }
            val lines = encoded.dropLast(1).split('\n')
            // The header and auth line come first, followed by at most one line per engine. With
            // two engines, for example, 2 to 4 lines pass this check, though init still allows
            // only one attempt.
            if (lines.size !in 2..(TunnelEngine.entries.size + 2)) {
                return null
            }
            val version = when (lines[0]) {
                HEADER_V1 -> 1
                HEADER_V2 -> 2
                else -> return null
            }

            val authorizationFields = lines[1].split('\t')
            if (authorizationFields.size != 5 || authorizationFields[0] != "auth") {
                return null
            }
            val authorizationRevision =
                authorizationFields[2].toLongOrNull()?.takeIf { it > 0L } ?: return null
            val trial = parseFlag(authorizationFields[3]) ?: return null
            val expiresAt = authorizationFields[4].toLongOrNull()
                ?.takeIf { it >= 0L } ?: return null
            val authorization = runCatching {
                // An active authorization stored with expiry 0 gets a null trial expiry.
                when (authorizationFields[1]) {
                    "active" -> NativeTunnelAuthorization.createAuthorized(
                        revision = authorizationRevision,
                        isTrial = trial,
                        trialExpiresAtEpochMillis = expiresAt.takeIf { it > 0L },
                    )
                    "revoked" -> if (trial || expiresAt != 0L) {
                        // A revoked authorization may not carry trial terms, so a trial flag or a
                        // nonzero expiry rejects the input.
                        null
                    } else {
                        NativeTunnelAuthorization.createUnauthorized(authorizationRevision)
                    }
                    else -> null
                }
            }.getOrNull() ?: return null

            // Attempt ordinals must strictly increase line by line, which rejects both duplicate
            // and reordered engines.
            var previousEngineOrdinal = -1
            // Because associate is inline, each return null inside this lambda returns from parse
            // itself.
            val attempts = lines.drop(2).associate { line ->
                val fields = line.split('\t')
                // Version 1 lines lack the admitting process instance columns.
                val fieldCount = if (version == 1) 11 else 13
                if (fields.size != fieldCount || fields[0] != "attempt") {
                    return null
                }
                val engine = TunnelEngine.fromWireName(fields[1]) ?: return null
                if (engine.ordinal <= previousEngineOrdinal) {
                    return null
                }
                previousEngineOrdinal = engine.ordinal
                val startGeneration = parsePositiveLong(fields[2]) ?: return null
                val authRevision = parsePositiveLong(fields[3]) ?: return null
                val isTrial = parseFlag(fields[4]) ?: return null
                val deadline = parseNonNegativeLong(fields[5]) ?: return null
                val elapsed = parseNonNegativeLong(fields[6]) ?: return null
                // -1 stands for no boot count, and anything lower is rejected.
                val bootFenceValue = fields[7].toIntOrNull() ?: return null
                if (bootFenceValue < -1) {
                    return null
                }
                val bootFence = bootFenceValue.takeIf { it >= 0 }
                val fenceGeneration = parseNonNegativeLong(fields[8]) ?: return null
                // Version 1 lines have no admitting columns, so the admitting instance is null and
                // the current instance columns move from 11 to 9.
                val admittingInstance = if (version == 1) {
                    null
                } else {
                    (parseProcessInstance(fields[9], fields[10]) ?: return null).value
                }
                val instanceFieldIndex = if (version == 1) 9 else 11
                val instance = (parseProcessInstance(
                    fields[instanceFieldIndex],
                    fields[instanceFieldIndex + 1],
                ) ?: return null).value
                engine to (runCatching {
                    NativeTunnelAttempt(
                        engine = engine,
                        startGeneration = startGeneration,
                        authRevision = authRevision,
                        isTrial = isTrial,
                        wallDeadlineEpochMillis = deadline,
                        elapsedDeadlineMillis = elapsed,
                        bootCount = bootFence,
                        fenceGeneration = fenceGeneration,
                        admittingProcessInstance = admittingInstance,
                        processInstance = instance,
                    )
                }.getOrNull() ?: return null)
            }
            // This confirms that each attempt line produced its own map entry.
            if (attempts.size != lines.size - 2) {
                return null
            }
            // The init block re-checks the cross-field rules, and a failed require becomes null
            // here.
            return runCatching { NativeTunnelAuthorizationState(authorization, attempts) }.getOrNull()
        }

        fun parseNonNegativeLong(value: String): Long? =
            value.toLongOrNull()?.takeIf { it >= 0L }

        fun parseFlag(value: String): Boolean? = when (value) {
            "0" -> false
            "1" -> true
            else -> null
        }

        /**
         * Both values 0 decode as an absent instance, and both positive decode as a present one. A
         * mixed pair such as pid 0 with start 5 is rejected.
         */
        fun parseProcessInstance(pid: String, start: String): ParsedProcessInstance? {
            val processId = pid.toIntOrNull() ?: return null
            val processStart = parseNonNegativeLong(start) ?: return null
            return when {
                processId == 0 && processStart == 0L -> ParsedProcessInstance(value = null)
                processId > 0 && processStart > 0L -> ParsedProcessInstance(
                    ProcessInstance(processId, processStart),
                )
                else -> null
            }
        }

        fun parsePositiveLong(value: String): Long? =
            value.toLongOrNull()?.takeIf { it > 0L }

        /**
         * The wrapper lets callers tell a field parsed as absent apart from a parse failure, since
         * both would otherwise be null.
         */
        data class ParsedProcessInstance(
            val value: ProcessInstance?,
        )
    }
}
