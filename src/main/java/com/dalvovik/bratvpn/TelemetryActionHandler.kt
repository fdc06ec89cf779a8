/*
 * Ties telemetry about a finished action to the generation authority held by one owner in a
 * DeviceLabAllocator. storeAction parses an authority from a map and releases it. applyTelemetry
 * tries to acquire the authority only after the telemetry matches it.
 */
package com.dalvovik.bratvpn

import app.tunnel.DeviceLabGenerationOwner
import app.tunnel.DeviceLabAllocator
import org.json.JSONObject

internal class TelemetryActionHandler(
    private val store: DeviceLabAllocator,
    private val owner: DeviceLabGenerationOwner,
) {
    fun storeAction(action: Map<*, *>): Boolean {
        val authority = GenerationAuthority.fromMap(action) ?: return false
        store.release(owner, authority)
        return true
    }

    fun applyTelemetry(
        validatedTelemetry: String,
        authority: GenerationAuthority?,
    ): Boolean =
        matchesAction(validatedTelemetry, authority) &&
            store.tryAcquire(owner, authority!!)

    fun isAuthorized(authority: GenerationAuthority) =
        store.tryAcquire(owner, authority)

    fun hasOwnership() = store.holds(owner)

    private fun matchesAction(
        validatedTelemetry: String,
        authority: GenerationAuthority?,
    ): Boolean {
        if (authority == null) {
            return false
        }
        // Malformed JSON makes JSONObject throw, and that exception is not caught here.
        val telemetry = JSONObject(validatedTelemetry)
        val status = telemetry.opt("action_status") as? String ?: return false
        if (status !in setOf("failed", "rejected", "succeeded")) {
            return false
        }
        val actionId = telemetry.opt("action_id") as? String ?: return false
        // The generation must parse as Int or Long, so a fractional value such as 3.5 fails the
        // match.
        val generation = when (val value = telemetry.opt("action_generation")) {
            is Int -> value.toLong()
            is Long -> value
            else -> return false
        }
        return authority.actionId == actionId &&
            authority.generation == generation
    }
}
