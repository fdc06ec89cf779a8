/*
 * Builds a flat witness map of a tunnel's observed network state, but only when a service snapshot
 * agrees with a request on identity, generation, revision and freshness. buildWitness forms a
 * WitnessRequest from the service's cell and route digest plus the observation request's fields,
 * then wraps the result under cellId. witnessFields does the matching and turns transport enums
 * into strings. It returns null on any mismatch, a missing environment, or a transport with no
 * string name.
 */
package app.tunnel

import com.dalvovik.bratvpn.DeviceLabQualificationWitness
import com.dalvovik.bratvpn.QualificationNetworkObservationRequest
import com.dalvovik.bratvpn.WitnessRequest

object WitnessFactory {
  /**
   * VPN and OTHER have no name, so a witness whose main transport is one of them is refused, and
   * mapNotNull drops them from enabled_transports.
   */
  fun transportName(value: NetworkType): String? = when (value) {
    NetworkType.WIFI -> "wifi"
    NetworkType.CELLULAR -> "cellular"
    NetworkType.NONE -> "unavailable"
    NetworkType.VPN, NetworkType.OTHER -> null
  }

  fun buildWitness(
    service: DeviceLabQualificationWitness,
    request: QualificationNetworkObservationRequest,
    observedAtMs: Long,
    nextRevision: Long,
  ): Map<String, Any>? {
    // A null environment returns null before witnessFields runs. cellId and routeIdentityDigest
    // are taken from the service itself, so their checks in witnessFields compare the service's
    // own values.
    val witness = witnessFields(
      service = service,
      request = WitnessRequest(
        service.cellId,
        request.engine,
        request.environment ?: return null,
        request.generation,
        request.accountBoundaryRevision,
        request.networkEpoch,
        service.routeIdentityDigest,
      ),
      observedAtMs = observedAtMs,
      nextRevision = nextRevision,
    ) ?: return null

    return mapOf("cellId" to service.cellId, "witness" to witness)
  }

  /**
   * Returns null instead of throwing on any mismatch. The two owner fields are fixed strings and
   * are not read from the service.
   */
  fun witnessFields(
    service: DeviceLabQualificationWitness,
    request: WitnessRequest,
    observedAtMs: Long,
    nextRevision: Long,
  ): Map<String, Any>? {
    // Every request field must match the service, the sequence must equal nextRevision, and the
    // witness and network observation times must each lie 0 to 30,000 ms before observedAtMs, so a
    // future timestamp fails.
    val matches =
      service.engine == request.engine &&
        service.cellId == request.cellId &&
        service.environment == request.environment &&
        service.routeIdentityDigest == request.routeIdentityDigest &&
        service.generation == request.generation &&
        service.accountBoundaryRevision == request.accountBoundaryRevision &&
        service.sequence == nextRevision &&
        observedAtMs >= service.witnessedAt &&
        observedAtMs - service.witnessedAt <= 30_000L &&
        observedAtMs >= service.networkObservedAt &&
        observedAtMs - service.networkObservedAt <= 30_000L &&
        service.networkEpoch == request.networkEpoch
    // Example: witnessedAt 100,000 with observedAtMs 130,000 passes because the difference is
    // exactly 30,000. An observedAtMs of 130,001 or 99,999 fails.
    if (!matches) return null
    val transport = transportName(service.transport) ?: return null

    // Some keys repeat one value: os_transport and underlying_transport share transport, and three
    // epoch keys all read networkEpoch.
    return mapOf(
      "account_boundary_revision" to service.accountBoundaryRevision,
      "app_transport_validated" to service.transportValidated,
      "dns_passed" to service.dnsPassed,
      "dns_residue_detected" to service.dnsResidueDetected,
      "degraded_connectivity_observed" to service.degradedConnectivityObserved,
      "enabled_transports" to service.enabledTransports.mapNotNull { transportName(it) }.sorted(),
      "engine" to service.engine,
      "environment_binding" to request.environment,
      "exit_identity_matched" to service.exitIdentityMatched,
      "generation" to service.generation,
      "native_state" to service.nativeState,
      "native_tunnel_witness" to service.nativeTunnelWitness,
      "native_witness_owner" to "android_vpn_service",
      "network_epoch" to service.networkEpoch,
      "os_transport" to transport,
      "os_transport_validated" to service.transportValidated,
      "outage_observed" to service.outageObserved,
      "package_vpn_owned" to service.packageVpnOwned,
      "payload_passed" to service.payloadPassed,
      "payload_witness_owner" to "android_vpn_service",
      "reconnect_armed" to service.reconnectArmed,
      "route_identity_digest" to service.routeIdentityDigest,
      "route_residue_detected" to service.routeResidueDetected,
      "source_network_epoch" to service.networkEpoch,
      "stability_passed" to service.stabilityPassed,
      "traffic_rx_bytes" to service.trafficRxBytes,
      "traffic_tx_bytes" to service.trafficTxBytes,
      "underlying_transport" to transport,
      "witness_generation" to service.generation,
      "witness_network_epoch" to service.networkEpoch,
    )
  }
}
