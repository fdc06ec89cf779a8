/*
 * Pairs an optional authorization state with its decision and optional timing and fence values;
 * isAuthorized reads only the decision.
 */
package app.tunnel

import com.dalvovik.bratvpn.NativeTunnelAuthorizationState

data class NativeTunnelAuthorizationTransition(
    val state: NativeTunnelAuthorizationState?,
    val decision: AuthorizationDecision,
    val remainingMillis: Long? = null,
    val fenceGeneration: Long? = null,
) {
    val isAuthorized: Boolean
        get() = decision == AuthorizationDecision.AUTHORIZED
}
