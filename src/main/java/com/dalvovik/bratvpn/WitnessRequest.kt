package com.dalvovik.bratvpn

/** What WitnessFactory checks a stored witness against: the cell, the boundary and the route. */
data class WitnessRequest(
    val cellId: String,
    val engine: String,
    val environment: String,
    val generation: Long,
    val accountBoundaryRevision: Long,
    val networkEpoch: Long,
    val routeIdentityDigest: String,
)
