package app.tunnel

import com.dalvovik.bratvpn.DeviceLabQualificationWitness
import com.dalvovik.bratvpn.WitnessInput
import com.dalvovik.bratvpn.WitnessRequest

object WitnessFactory {
  fun transportName(value: NetworkType): String? = when (value) {
    NetworkType.WIFI -> "wifi"
    NetworkType.CELLULAR -> "cellular"
    NetworkType.NONE -> "unavailable"
    // VPN and OTHER have no name, so witnessFields rejects them as the primary transport and drops
    // them from enabled_transports.
    NetworkType.VPN, NetworkType.OTHER -> null
  }

  fun buildWitness(
    service: DeviceLabQualificationWitness,
    request: WitnessInput,
    observedAtMs: Long,
    nextRevision: Long,
  ): Map<String, Any>? {
    val witness = witnessFields(
      service = service,
      request = WitnessRequest(
        service.v(),
        request.c(),
        request.e(),
        request.b(),
        request.f(),
        request.d(),
        service.y(),
      ),
      observedAtMs = observedAtMs,
      nextRevision = nextRevision,
    ) ?: return null

    // Returns null whenever witnessFields rejects the snapshot.
    return mapOf("cellId" to service.v(), "witness" to witness)
  }

  fun witnessFields(
    service: DeviceLabQualificationWitness,
    request: WitnessRequest,
    observedAtMs: Long,
    nextRevision: Long,
  ): Map<String, Any>? {
    // Every request field must match the service, the revision must equal nextRevision, and r()
    // and o() must each lie 0 to 30,000 ms before observedAtMs, so a future timestamp fails.
    val matches =
      service.i() == request.f() &&
        service.v() == request.e() &&
        service.w() == request.g() &&
        service.y() == request.j() &&
        service.k() == request.h() &&
        service.c() == request.d() &&
        service.d() == nextRevision &&
        observedAtMs >= service.r() &&
        observedAtMs - service.r() <= 30_000L &&
        observedAtMs >= service.o() &&
        observedAtMs - service.o() <= 30_000L &&
        service.n() == request.i()
    if (!matches) return null
    val transport = transportName(service.p()) ?: return null

    // Some keys repeat one value: os_transport and underlying_transport share transport, and three
    // epoch keys all read n().
    return mapOf(
      "account_boundary_revision" to service.c(),
      "app_transport_validated" to service.q(),
      "dns_passed" to service.f(),
      "dns_residue_detected" to service.g(),
      "degraded_connectivity_observed" to service.e(),
      "enabled_transports" to service.h().mapNotNull { transportName(it) }.sorted(),
      "engine" to service.i(),
      "environment_binding" to request.g(),
      "exit_identity_matched" to service.j(),
      "generation" to service.k(),
      "native_state" to service.l(),
      "native_tunnel_witness" to service.m(),
      "native_witness_owner" to "android_vpn_service",
      "network_epoch" to service.n(),
      "os_transport" to transport,
      "os_transport_validated" to service.q(),
      "outage_observed" to service.s(),
      "package_vpn_owned" to service.t(),
      "payload_passed" to service.u(),
      "payload_witness_owner" to "android_vpn_service",
      "reconnect_armed" to service.x(),
      "route_identity_digest" to service.y(),
      "route_residue_detected" to service.z(),
      "source_network_epoch" to service.n(),
      "stability_passed" to service.A(),
      "traffic_rx_bytes" to service.B(),
      "traffic_tx_bytes" to service.C(),
      "underlying_transport" to transport,
      "witness_generation" to service.k(),
      "witness_network_epoch" to service.n(),
    )
  }
}
