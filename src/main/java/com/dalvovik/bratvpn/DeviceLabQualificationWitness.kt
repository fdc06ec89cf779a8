package com.dalvovik.bratvpn

import app.tunnel.NetworkType
import app.tunnel.QualificationStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * The engine service's evidence for one qualification attempt, journaled through
 * DeviceLabQualificationWitnessStore: the route projection, the attempt, the physical network it
 * ran on, what the native tunnel proved and when (elapsed realtime on boot bootCount). Witnesses
 * of one network epoch are ordered by generation, revision, then sequence, the observation time.
 */
data class DeviceLabQualificationWitness(
    val campaignId: String,
    val roundId: String,
    val cellId: String,
    val candidateManifestDigest: String,
    val routeIdentityDigest: String,
    val environment: String,
    val engine: String,
    val generation: Long,
    val accountBoundaryRevision: Long,
    val networkEpoch: Long,
    val sequence: Long,
    /** "connected" while the tunnel runs, else the terminal status that ended it. */
    val nativeState: String,
    val transport: NetworkType,
    val transportValidated: Boolean,
    val enabledTransports: Set<NetworkType>,
    val networkObservedAt: Long,
    val witnessedAt: Long,
    val bootCount: Long,
    val packageVpnOwned: Boolean,
    val nativeTunnelWitness: Boolean,
    val dnsPassed: Boolean,
    val payloadPassed: Boolean,
    val exitIdentityMatched: Boolean,
    val stabilityPassed: Boolean,
    val reconnectArmed: Boolean,
    val trafficRxBytes: Long,
    val trafficTxBytes: Long,
) {
    init {
        // The projection's own rules cover ids, environment, digests and engine.
        DeviceLabNativeQualification(
            campaignId, roundId, cellId, environment, candidateManifestDigest, routeIdentityDigest, listOf(engine),
        )
        require(generation > 0L && accountBoundaryRevision > 0L && networkEpoch > 0L && sequence > 0L)
        require(nativeState.isNotBlank())
        require(transport in QualificationPhysicalNetwork.ALLOWED_TRANSPORTS)
        require(QualificationPhysicalNetwork.AVAILABLE_TRANSPORTS.containsAll(enabledTransports))
        require(networkObservedAt > 0L && witnessedAt >= networkObservedAt && bootCount >= 0L)
        require(trafficRxBytes >= 0L && trafficTxBytes >= 0L)
    }

    /** The network epoch this witness was journaled on. */
    val witnessEpoch: Long get() = networkEpoch

    val outageObserved: Boolean get() = transport == NetworkType.NONE

    val degradedConnectivityObserved: Boolean get() = !outageObserved && !transportValidated

    /** After the tunnel ended, a still-owned VPN or a still-running bridge is residue. */
    val routeResidueDetected: Boolean get() = nativeState != CONNECTED && packageVpnOwned

    val dnsResidueDetected: Boolean get() = nativeState != CONNECTED && nativeTunnelWitness

    /** The boundary this witness answers, as observation and lifecycle requests name it. */
    val boundary: QualificationNetworkObservationRequest
        get() = QualificationNetworkObservationRequest(engine, generation, accountBoundaryRevision, networkEpoch, environment)

    /** The schema a lifecycle state bound to this witness was written under. */
    val requiredKeys: List<String> get() = KEYS

    fun toJson(): String =
        JSONObject().apply {
            put("schema_version", 1)
            put("campaign_id", campaignId)
            put("round_id", roundId)
            put("cell_id", cellId)
            put("candidate_manifest_digest", candidateManifestDigest)
            put("route_identity_digest", routeIdentityDigest)
            put("environment", environment)
            put("engine", engine)
            put("generation", generation)
            put("account_boundary_revision", accountBoundaryRevision)
            put("network_epoch", networkEpoch)
            put("sequence", sequence)
            put("native_state", nativeState)
            put("transport", QualificationStore.transportName(transport))
            put("transport_validated", transportValidated)
            put("enabled_transports", JSONArray(enabledTransports.map(QualificationStore::transportName).sorted()))
            put("network_observed_at", networkObservedAt)
            put("witnessed_at", witnessedAt)
            put("boot_count", bootCount)
            put("package_vpn_owned", packageVpnOwned)
            put("native_tunnel_witness", nativeTunnelWitness)
            put("dns_passed", dnsPassed)
            put("payload_passed", payloadPassed)
            put("exit_identity_matched", exitIdentityMatched)
            put("stability_passed", stabilityPassed)
            put("reconnect_armed", reconnectArmed)
            put("traffic_rx_bytes", trafficRxBytes)
            put("traffic_tx_bytes", trafficTxBytes)
        }.toString()

    companion object {
        private const val CONNECTED = "connected"
        private val KEYS = listOf(
            "schema_version", "campaign_id", "round_id", "cell_id", "candidate_manifest_digest",
            "route_identity_digest", "environment", "engine", "generation", "account_boundary_revision",
            "network_epoch", "sequence", "native_state", "transport", "transport_validated",
            "enabled_transports", "network_observed_at", "witnessed_at", "boot_count", "package_vpn_owned",
            "native_tunnel_witness", "dns_passed", "payload_passed", "exit_identity_matched",
            "stability_passed", "reconnect_armed", "traffic_rx_bytes", "traffic_tx_bytes",
        )

        /** Throws on anything but exactly this schema with values of the right types. */
        fun parse(json: String): DeviceLabQualificationWitness {
            val root = JSONObject(json)
            require(root.keys().asSequence().toSet() == KEYS.toSet() && root.get("schema_version") == 1) {
                "witness schema is invalid"
            }
            fun text(key: String) = root.get(key) as? String ?: throw IllegalArgumentException("$key is invalid")
            fun flag(key: String) = root.get(key) as? Boolean ?: throw IllegalArgumentException("$key is invalid")
            fun number(key: String) = when (val value = root.get(key)) {
                is Int -> value.toLong()
                is Long -> value
                else -> throw IllegalArgumentException("$key is invalid")
            }
            fun transport(value: Any?) = QualificationStore.parseTransport(value) ?: throw IllegalArgumentException("transport is invalid")
            val enabled = root.getJSONArray("enabled_transports")
            return DeviceLabQualificationWitness(
                campaignId = text("campaign_id"),
                roundId = text("round_id"),
                cellId = text("cell_id"),
                candidateManifestDigest = text("candidate_manifest_digest"),
                routeIdentityDigest = text("route_identity_digest"),
                environment = text("environment"),
                engine = text("engine"),
                generation = number("generation"),
                accountBoundaryRevision = number("account_boundary_revision"),
                networkEpoch = number("network_epoch"),
                sequence = number("sequence"),
                nativeState = text("native_state"),
                transport = transport(root.get("transport")),
                transportValidated = flag("transport_validated"),
                enabledTransports = (0 until enabled.length()).map { transport(enabled.get(it)) }.toSet()
                    .also { require(it.size == enabled.length()) { "enabled_transports is invalid" } },
                networkObservedAt = number("network_observed_at"),
                witnessedAt = number("witnessed_at"),
                bootCount = number("boot_count"),
                packageVpnOwned = flag("package_vpn_owned"),
                nativeTunnelWitness = flag("native_tunnel_witness"),
                dnsPassed = flag("dns_passed"),
                payloadPassed = flag("payload_passed"),
                exitIdentityMatched = flag("exit_identity_matched"),
                stabilityPassed = flag("stability_passed"),
                reconnectArmed = flag("reconnect_armed"),
                trafficRxBytes = number("traffic_rx_bytes"),
                trafficTxBytes = number("traffic_tx_bytes"),
            )
        }

        /**
         * A running tunnel's witness: the VPN owner and bridge, and the evidence a current probe
         * proof bound (HTTPS answered, from a public host, through the expected exit, on a stable
         * control path).
         */
        fun journalConnected(
            qualification: DeviceLabNativeQualification,
            physicalNetwork: QualificationPhysicalNetwork,
            engine: String,
            authorizationGeneration: Long,
            authorizationRevision: Long,
            ownerProofPresent: Boolean,
            bridgeReady: Boolean,
            protocolProbeSucceeded: Boolean,
            controlPathEvidenceBound: Boolean,
            protocolEvidenceBound: Boolean,
            payloadEvidenceBound: Boolean,
            nativeRxBytes: Long,
            nativeTxBytes: Long,
            observedElapsedRealtimeMs: Long,
            bootCount: Long,
        ): DeviceLabQualificationWitness? = journal(
            qualification, physicalNetwork, engine, authorizationGeneration, authorizationRevision, CONNECTED,
            ownerProofPresent, bridgeReady, protocolProbeSucceeded, protocolEvidenceBound, payloadEvidenceBound,
            controlPathEvidenceBound, false, nativeRxBytes, nativeTxBytes, observedElapsedRealtimeMs, bootCount,
        )

        /** A running tunnel observed on a new network: owner, bridge and whether it can recover. */
        fun journalObservation(
            qualification: DeviceLabNativeQualification,
            physicalNetwork: QualificationPhysicalNetwork,
            engine: String,
            authorizationGeneration: Long,
            authorizationRevision: Long,
            recoveryEligible: Boolean,
            ownerProofPresent: Boolean,
            nativeRxBytes: Long,
            nativeTxBytes: Long,
            observedElapsedRealtimeMs: Long,
            bootCount: Long,
        ): DeviceLabQualificationWitness? = journal(
            qualification, physicalNetwork, engine, authorizationGeneration, authorizationRevision, CONNECTED,
            ownerProofPresent, ownerProofPresent, false, false, false, false, recoveryEligible,
            nativeRxBytes, nativeTxBytes, observedElapsedRealtimeMs, bootCount,
        )

        /** The end of a tunnel: its terminal status and any owner or bridge still left running. */
        fun journalTerminal(
            qualification: DeviceLabNativeQualification,
            physicalNetwork: QualificationPhysicalNetwork,
            engine: String,
            authorizationGeneration: Long,
            authorizationRevision: Long,
            status: String,
            ownerProofPresent: Boolean,
            bridgeReady: Boolean,
            nativeRxBytes: Long,
            nativeTxBytes: Long,
            observedElapsedRealtimeMs: Long,
            bootCount: Long,
        ): DeviceLabQualificationWitness? = journal(
            qualification, physicalNetwork, engine, authorizationGeneration, authorizationRevision, status,
            ownerProofPresent, bridgeReady, false, false, false, false, false,
            nativeRxBytes, nativeTxBytes, observedElapsedRealtimeMs, bootCount,
        )

        /**
         * Null when the projection does not cover the engine, the network was seen on another boot
         * or after the observation, or any value breaks the witness's rules.
         */
        private fun journal(
            qualification: DeviceLabNativeQualification,
            physicalNetwork: QualificationPhysicalNetwork,
            engine: String,
            generation: Long,
            revision: Long,
            nativeState: String,
            packageVpnOwned: Boolean,
            nativeTunnelWitness: Boolean,
            dnsPassed: Boolean,
            payloadPassed: Boolean,
            exitIdentityMatched: Boolean,
            stabilityPassed: Boolean,
            reconnectArmed: Boolean,
            rxBytes: Long,
            txBytes: Long,
            observedElapsedRealtimeMs: Long,
            bootCount: Long,
        ): DeviceLabQualificationWitness? {
            if (!qualification.supportsEngine(engine) || physicalNetwork.bootCount != bootCount) return null
            return runCatching {
                DeviceLabQualificationWitness(
                    campaignId = qualification.campaignId,
                    roundId = qualification.roundId,
                    cellId = qualification.cellId,
                    candidateManifestDigest = qualification.candidateManifestDigest,
                    routeIdentityDigest = qualification.routeIdentityDigest,
                    environment = qualification.environment,
                    engine = engine,
                    generation = generation,
                    accountBoundaryRevision = revision,
                    networkEpoch = physicalNetwork.snapshot.epoch,
                    sequence = observedElapsedRealtimeMs,
                    nativeState = nativeState,
                    transport = physicalNetwork.snapshot.transport,
                    transportValidated = physicalNetwork.snapshot.validated,
                    enabledTransports = physicalNetwork.enabledTransports,
                    networkObservedAt = physicalNetwork.observedElapsedRealtimeMs,
                    witnessedAt = observedElapsedRealtimeMs,
                    bootCount = bootCount,
                    packageVpnOwned = packageVpnOwned,
                    nativeTunnelWitness = nativeTunnelWitness,
                    dnsPassed = dnsPassed,
                    payloadPassed = payloadPassed,
                    exitIdentityMatched = exitIdentityMatched,
                    stabilityPassed = stabilityPassed,
                    reconnectArmed = reconnectArmed,
                    trafficRxBytes = rxBytes,
                    trafficTxBytes = txBytes,
                )
            }.getOrNull()
        }
    }
}
