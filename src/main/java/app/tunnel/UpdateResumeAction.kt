package app.tunnel

/** What handleResume does with the update state it finds. */
internal enum class UpdateResumeAction {
    RESUME_IMMEDIATE,
    EMIT_DOWNLOADED,
    NONE,
}
