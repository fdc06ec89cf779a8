package app.tunnel

import com.dalvovik.bratvpn.NativeTunnelAuthorization

/**
 * Returns the revision of a revoked authorization when it is newer than the
 * requested revision, otherwise the requested revision.
 */
internal object RevocationDeadlineResolver {

    /**
     * Never returns less than requestedRevision. A revoked state whose revision is equal or older
     * leaves the request unchanged.
     */
    fun resolveDeadline(
        requestedRevision: Long,
        transition: NativeTunnelAuthorizationTransition,
    ): Long {
        val revoked: NativeTunnelAuthorization? = transition.state?.authorization
        return if (revoked != null &&
            transition.decision == AuthorizationDecision.REVOKED &&
            !revoked.authorized &&
            revoked.revision > requestedRevision
        ) {
            revoked.revision
        } else {
            requestedRevision
        }
    }
}
