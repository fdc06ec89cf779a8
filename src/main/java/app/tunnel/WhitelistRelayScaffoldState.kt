/*
 * Plain holder for the six readiness values built by WhitelistRelayScaffold.
 */
package app.tunnel

data class WhitelistRelayScaffoldState(
    val separateProcess: Boolean,
    val dataPathAvailable: Boolean,
    val ownsTun: Boolean,
    val serviceProcess: String,
    val reason: String,
    val upstreamCommit: String,
)
