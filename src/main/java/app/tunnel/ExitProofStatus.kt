package app.tunnel

/** Result of comparing the observed exit address with the expected ones. */
enum class ExitProofStatus(val wireValue: String) {
    MATCHED("matched"),
    MISMATCH("mismatch"),
    UNAVAILABLE("unavailable"),
}
