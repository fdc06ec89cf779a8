/*
 * Models the live tunnel session, advances it from engine status reports through withStatus, and
 * saves and restores it as JSON. withStatus decides whether a report replaces, keeps or ends the
 * session, and it counts reconnects in recoveryEpoch. withStats and withBridgeState attach bridge
 * stats, and serialize and parse round-trip everything, including the stats.
 */
package com.dalvovik.bratvpn

import org.json.JSONObject

/**
 * The live tunnel of the :vpnlib process as ProcessStateStore keeps it: its engine, its last
 * status, the command generation it runs under ([generation]), the process instance that
 * owns it, how often it became connected ([recoveryEpoch]) and the latest bridge stats.
 */
data class TunnelSession(
    val engine: TunnelEngine,
    val state: ConnectionState,
    val generation: Long,
    val processInstance: ProcessInstance,
    val recoveryEpoch: Long,
    val bridgeStats: Map<String, Any?>? = null,
) {
    /** The bridge stats of a connected session, for its own generation only. */
    fun stats(generation: Long): Map<String, Any?>? =
        bridgeStats?.takeIf { generation == this.generation && state == ConnectionState.CONNECTED }

    /**
     * Replaces the engine and generation along with the stats, while keeping the state, process
     * instance and recovery epoch.
     */
    fun withStats(engine: TunnelEngine, generation: Long, stats: Map<String, Any?>): TunnelSession =
        copy(engine = engine, generation = generation, bridgeStats = stats)

    /** Takes the stats of [bridge] when they belong to this very session. */
    fun withBridgeState(bridge: TunnelSession?): TunnelSession =
        if (bridge != null && bridge.engine == engine && bridge.generation == generation &&
            bridge.processInstance == processInstance
        ) copy(bridgeStats = bridge.bridgeStats) else this

    fun serialize(): String = JSONObject()
        .put("engine", engine.wireName)
        .put("state", state.name)
        .put("generation", generation)
        .put("process", processInstance.encode())
        .put("recoveryEpoch", recoveryEpoch)
        .apply { bridgeStats?.let { put("stats", JSONObject(it)) } }
        .toString()

    companion object {
        // Malformed JSON, an unknown state name or a missing key gives null, and so do an unknown
        // engine wire name and an unparsable process instance.
        fun parse(text: String): TunnelSession? = runCatching {
            val json = JSONObject(text)
            // Numbers in the saved stats come back as Long, so a stat saved as the Int 3 reads
            // back as 3L; other values keep their JSON types.
            val stats = json.optJSONObject("stats")?.let { saved ->
                saved.keys().asSequence().associateWith { key -> saved.get(key).let { if (it is Number) it.toLong() else it } }
            }
            TunnelSession(
                engine = TunnelEngine.fromWireName(json.getString("engine")) ?: return null,
                state = ConnectionState.valueOf(json.getString("state")),
                generation = json.getLong("generation"),
                processInstance = ProcessInstance.parse(json.getString("process")) ?: return null,
                recoveryEpoch = json.getLong("recoveryEpoch"),
                bridgeStats = stats,
            )
        }.getOrNull()
    }
}

/**
 * The session after [engine] reported [status] for [generation] from process [token]. A terminal
 * status ends the engine's session (another engine's stays); an older generation of the same
 * engine changes nothing; each time a run becomes connected the recovery epoch goes up.
 */
fun TunnelSession?.withStatus(engine: TunnelEngine, status: String, generation: Long, token: ProcessInstance): TunnelSession? {
    val terminal = status == "disconnected" || status == "error"
    val own = this?.takeIf { it.engine == engine }
    // A terminal report for an engine that owns no session leaves whatever session exists, whether
    // null or another engine's.
    if (own == null && terminal) return this
    // A report for a generation older than the owned one, terminal or not, keeps the session
    // unchanged.
    if (own != null && generation < own.generation) return own
    if (terminal) return null
    // The status must uppercase to a ConnectionState name, otherwise valueOf throws.
    val state = ConnectionState.valueOf(status.uppercase())
    val sameRun = own != null && own.generation == generation && own.processInstance == token
    // Example: a connected report for generation 5 from the same process while already connected
    // keeps recovery epoch 2; the same report from a new process token gives 3.
    val reconnected = state == ConnectionState.CONNECTED && !(sameRun && own?.state == state)
    return TunnelSession(engine, state, generation, token, (own?.recoveryEpoch ?: 0L) + if (reconnected) 1 else 0)
}
