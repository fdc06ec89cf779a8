package app.tunnel

// Pure functions mapping Play in-app update values to string names.

internal fun installStatusName(installStatus: Int): String =
    when (installStatus) {
        // Code 11 lies outside the 1..6 range used by the other statuses, so it is listed on its
        // own.
        11 -> "downloaded"
        1 -> "pending"
        2 -> "downloading"
        3 -> "installing"
        4 -> "installed"
        5 -> "failed"
        6 -> "canceled"
        else -> "unknown"
    }

/** True for installed, failed and canceled install statuses. */
internal fun isTerminalInstallStatus(installStatus: Int): Boolean =
    installStatus == 4 || installStatus == 5 || installStatus == 6

/**
 * Exact, case-sensitive comparison; null never matches.
 */
internal fun isPlayStore(packageName: String?): Boolean =
    packageName == "com.android.vending"

internal fun availabilityName(value: Int): String =
    when (value) {
        2 -> "available"
        1 -> "not_available"
        3 -> "in_progress"
        else -> "unknown"
    }

/**
 * Any other value, including null or different casing, gives null rather than a default type.
 */
internal fun parseUpdateType(value: String?): Int? =
    when (value) {
        "immediate" -> 1
        "flexible" -> 0
        else -> null
    }

@Suppress("ReturnCount")
internal fun errorName(code: Int): String? =
    when (code) {
        -3 -> "api_not_available"
        -10 -> "app_not_owned"
        -9 -> "play_store_not_found"
        else -> null
    }

/**
 * Every code other than -1 and 0 is treated as a failure.
 */
internal fun toFlowResult(resultCode: Int): FlowResult =
    when (resultCode) {
        -1 -> FlowResult.ACCEPTED // RESULT_OK
        0 -> FlowResult.CANCELED // RESULT_CANCELED
        else -> FlowResult.FAILED
    }

/**
 * Resuming an immediate update wins over reporting a finished download when both conditions hold.
 */
internal fun resumeAction(
    availability: Int,
    installStatus: Int,
    updateType: Int?,
): UpdateResumeAction =
    when {
        // Update already in progress with the immediate update type
        availability == 3 &&
            updateType == 1 ->
            UpdateResumeAction.RESUME_IMMEDIATE
        installStatus == 11 ->
            UpdateResumeAction.EMIT_DOWNLOADED
        else -> UpdateResumeAction.NONE
    }

/**
 * Pure installer identity classification.
 * Returns "play" for Play Store, "browser_or_installer" for known installer packages,
 * "unknown" for an empty identity, or "other:<package>" / "other:invalid" for other identities.
 */
internal fun installerSource(installerPackageName: String?): String {
    // Null and blank names both become empty here, so they end up as "unknown".
    val package_ = installerPackageName?.trim() ?: ""
    if (isPlayStore(package_)) return "play"
    if (package_ in INSTALLER_PACKAGES) return "browser_or_installer"
    if (package_.isEmpty()) return "unknown"
    // For other packages, return "other:<package>" if it looks like a real package
    if (package_.length <= 100 && package_.matches(PACKAGE_PATTERN)) {
        return "other:$package_"
    }
    // Reached for names over 100 characters or without two dot-separated segments, e.g. "foo" or
    // "1app.x".
    return "other:invalid"
}

internal fun invert(boolean: Boolean): Boolean = !boolean

private val INSTALLER_PACKAGES = setOf(
    "com.android.packageinstaller",
    "com.google.android.packageinstaller",
    "com.samsung.android.packageinstaller",
    "com.miui.packageinstaller",
)

/**
 * The first segment must start with a letter; later segments may start with a digit or underscore.
 */
private val PACKAGE_PATTERN = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$")
