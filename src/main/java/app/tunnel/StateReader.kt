package app.tunnel

import com.dalvovik.bratvpn.TunnelEngine

internal object StateReader {
    /**
     * Runs [block] and maps any failure to a MALFORMED_STATE transition.
     */
    internal fun runCatchingState(
        block: () -> NativeTunnelAuthorizationTransition,
    ): NativeTunnelAuthorizationTransition =
        runCatching { block() }.getOrElse {
            // runCatching catches any Throwable, so errors map to MALFORMED_STATE with a null
            // state.
            NativeTunnelAuthorizationTransition(
                state = null,
                decision = AuthorizationDecision.MALFORMED_STATE,
            )
        }

    /**
     * Returns the engine's positive fence generation from the state read by
     * [block], or [fallbackMs] when it is missing or the read fails.
     */
    internal fun resolveDeadline(
        engine: TunnelEngine,
        fallbackMs: Long,
        block: () -> NativeTunnelAuthorizationTransition,
    ): Long {
        // Each missing step yields fallbackMs: a failed read, a null state, or no attempt for this
        // engine.
        val state = runCatching { block() }.getOrNull() ?: return fallbackMs
        val attempt = state.state?.attempts?.get(engine) ?: return fallbackMs
        // Zero or negative generations count as missing.
        val expiresAt = attempt.fenceGeneration.takeIf { it > 0L } ?: return fallbackMs
        return expiresAt
    }

}
