package app.tunnel

/** Outcome of an update flow's activity result; resultValue is what Dart receives. */
internal enum class FlowResult(val resultValue: String) {
    ACCEPTED("accepted"),
    CANCELED("canceled"),
    FAILED("failed"),
}
