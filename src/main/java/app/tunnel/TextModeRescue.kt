package app.tunnel

internal object TextModeRescue {
    /**
     * Names the first reason, in the order of the parameters, why text mode can't run; the caller
     * upper-cases it into the error code. With every condition met, the fallback itself is
     * unavailable.
     */
    fun build(
        platformsTextModeReady: Boolean,
        userOptIn: Boolean,
        fasterTiersFailed: Boolean,
        manifestBootstrapFailed: Boolean,
    ): String = when {
        !platformsTextModeReady -> "platform_unavailable"
        !userOptIn -> "opt_in_required"
        !fasterTiersFailed -> "faster_tiers_available"
        !manifestBootstrapFailed -> "manifest_bootstrap_available"
        else -> "rescue_unavailable"
    }
}
