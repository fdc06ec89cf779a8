/*
 * Wraps a device-lab generation identity as the authority that a Dart map describes, and exposes
 * its action id, its generation and a digest tied to a scope. The companion parsers accept only
 * maps whose actionId is a String and whose actionGeneration is an Int or a Long. fromValue and
 * fromMap return null for any malformed map. parse is the only one that turns a non-null invalid
 * argument into an IllegalArgumentException.
 */
package com.dalvovik.bratvpn

import app.tunnel.DeviceLabGenerationIdentity
import app.tunnel.QualifiedIdCodec

/**
 * The device lab's authority over one qualified generation: the action `{actionId,
 * actionGeneration}` that Dart hands to allocateAttemptGeneration and that telemetry carries. The
 * action generation is the generation that the allocator reserves and then hands out.
 */
internal data class GenerationAuthority(
    val identity: DeviceLabGenerationIdentity,
) {
    val actionId: String get() = identity.actionId

    val generation: Long get() = identity.generation

    /**
     * The scope string and the identity's qualified id are joined with a NUL character before
     * encoding, so the digest covers the scope as well as the identity.
     */
    val digest: String
        get() = QualifiedIdCodec.encode(listOf(AUTHORITY_SCOPE, identity.toQualifiedId()).joinToString("\u0000"))

    companion object {
        private const val AUTHORITY_SCOPE = "generationAuthority"
        // fromValue compares the whole key set with this set. A map with any extra or missing key
        // is therefore not an authority, even if both values are valid.
        private val AUTHORITY_KEYS = setOf("actionId", "actionGeneration")

        /** Null arguments ask for an unqualified generation; anything else must be an authority. */
        fun parse(arguments: Any?): GenerationAuthority? =
            if (arguments == null) {
                null
            } else {
                // requireNotNull throws IllegalArgumentException, so a map with extra keys or a
                // wrongly typed value fails here instead of being read as unqualified.
                requireNotNull(fromValue(arguments)) { "generation authority is invalid" }
            }

        /** Exactly the authority map, or null. */
        fun fromValue(value: Any?): GenerationAuthority? =
            (value as? Map<*, *>)?.takeIf { it.keys == AUTHORITY_KEYS }?.let(::fromMap)

        /** The authority of an action map that holds it among its other keys, or null. */
        fun fromMap(action: Map<*, *>): GenerationAuthority? {
            val actionId = action["actionId"] as? String ?: return null
            // Both Int and Long are widened to Long, because a number from Dart may arrive as
            // either. Any other type, including a Double or a String, makes this return null.
            val generation = when (val raw = action["actionGeneration"]) {
                is Int -> raw.toLong()
                is Long -> raw
                else -> return null
            }
            // runCatching turns any exception thrown while building the identity into null, which
            // keeps fromMap free of exceptions.
            return runCatching { GenerationAuthority(DeviceLabGenerationIdentity(actionId, generation)) }.getOrNull()
        }
    }
}
