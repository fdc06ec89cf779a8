package app.tunnel

/** Outcome of a native tunnel authorization check; [reason] is the text reported to Dart. */
enum class AuthorizationDecision {
    AUTHORIZED,
    MALFORMED_STATE,
    PROCESS_CONFLICT,
    STALE_GENERATION,
    STALE_AUTHORIZATION,
    CONTRADICTORY_AUTHORIZATION,
    REVOKED,
    ATTEMPT_CONFLICT,
    MISSING_ATTEMPT,
    CLOCK_UNAVAILABLE,
    BOOT_CHANGED,
    EXPIRED,
    FENCED,
    ;

    /** Kebab case, like the literal reasons beside it: MISSING_ATTEMPT gives "missing-attempt". */
    val reason: String
        get() = name.lowercase().replace('_', '-')
}
