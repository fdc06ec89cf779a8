/*
 * Builds the fixed readiness state reported for a process: only separateProcess depends on the
 * process name, and every other field is a constant.
 */
package app.tunnel

object WhitelistRelayScaffold {
    private const val HEADLESS_JOINER_NOT_INTEGRATED = "headless-joiner-not-integrated"
    private const val WHITELIST_RELAY_UPSTREAM_COMMIT = "99e5630f1978597fc469ac06057fe0ed95415c63"

    /**
     * A name such as pkg:whitelist_relay marks a separate process; a plain package name does not.
     */
    fun scaffoldStateFor(processName: String): WhitelistRelayScaffoldState =
        WhitelistRelayScaffoldState(
            separateProcess = processName.contains(":whitelist_relay"),
            dataPathAvailable = false,
            ownsTun = false,
            serviceProcess = processName,
            reason = HEADLESS_JOINER_NOT_INTEGRATED,
            upstreamCommit = WHITELIST_RELAY_UPSTREAM_COMMIT,
        )
}
