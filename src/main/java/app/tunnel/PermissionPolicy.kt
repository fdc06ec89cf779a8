package app.tunnel

/** What to do with a VPN consent result; [reason] is the status emitted for a denial. */
enum class PermissionAction(val reason: String? = null) {
    LAUNCH,
    PERMISSION_DENIED("permission_denied"),
    IGNORE,
}

internal object PermissionPolicy {
    /** A result for no parked start, or for a generation no longer current, is ignored. */
    fun evaluate(
        hasPendingConfig: Boolean,
        hasStartGeneration: Boolean,
        generationIsCurrent: Boolean,
        permissionGranted: Boolean,
    ): PermissionAction = when {
        !hasPendingConfig || !hasStartGeneration || !generationIsCurrent -> PermissionAction.IGNORE
        permissionGranted -> PermissionAction.LAUNCH
        else -> PermissionAction.PERMISSION_DENIED
    }
}
