package app.tunnel

enum class StopVerdict {
    CLEAN,
    FATAL,
    IGNORE,
}
