package app.tunnel

enum class QualificationLifecycleEvent {
    BACKGROUND,
    FOREGROUND,
    LOCK,
    UNLOCK,
}
