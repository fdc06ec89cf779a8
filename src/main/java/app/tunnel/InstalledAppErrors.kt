/*
 * Builds fixed, user-facing installed-app error texts; neither method puts the package name or the
 * throwable into its result.
 */
package app.tunnel

internal object InstalledAppErrors {
    fun renderIconFailureMessage(packageName: String, failure: Throwable): String =
        "Failed to render installed app icon"

    fun queryFailure(failure: Throwable): InstalledAppError =
        InstalledAppError(
            "QUERY_FAILED",
            "Unable to load installed apps",
            "Failed to query installed apps",
        )
}
