/*
 * Builds the map the engine channel reports for the active tunnel, from a TunnelSession or,
 * lacking one, from the running service's kind with a fixed connected status.
 */
package com.dalvovik.bratvpn

/** The engine channel's view of the active tunnel: its type, status and, when known, generation. */
object StatusMapper {
    /**
     * The status is the lowercased state name, e.g. CONNECTED becomes "connected", and the
     * generation goes out as a string.
     */
    fun fromSession(session: TunnelSession): Map<String, Any?> = mapOf(
        "tunnelType" to session.engine.wireName,
        "status" to session.state.name.lowercase(),
        "generation" to session.generation.toString(),
    )

    /** An app-owned VPN: its session when there is one, else the running service's kind ("owned" when unknown). */
    fun forService(session: TunnelSession?, serviceKind: String?): Map<String, Any?> =
        session?.let(::fromSession) ?: mapOf("tunnelType" to (serviceKind ?: "owned"), "status" to "connected")
}
