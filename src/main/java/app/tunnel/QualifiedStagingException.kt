package app.tunnel

/** Signals that qualified generation staging failed and its cleanup was not confirmed. */
internal class QualifiedStagingException(
    cause: Exception,
) : IllegalStateException(
    "qualified generation staging failed and cleanup was not confirmed",
    cause,
)
