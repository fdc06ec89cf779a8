package app.tunnel

/** An installed-apps failure: the code and message for Dart, and the line that is logged. */
internal data class InstalledAppError(
    val code: String,
    val message: String,
    val logMessage: String,
)
