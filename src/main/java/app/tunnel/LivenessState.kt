package app.tunnel

/** Whether a recorded process instance still runs; UNKNOWN when the platform can't tell. */
enum class LivenessState {
    ALIVE,
    UNKNOWN,
    DEAD,
}
